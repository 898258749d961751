/*
 * Runs a background loop that, every 15 seconds on Windows or macOS, removes the network.trr.mode
 * lines from the current user's Firefox default-profile prefs.js files and kills processes whose
 * command line mentions dns-over-https. Each change is reported to the current filtering server as
 * a signal ping of a domain built from the app name and the event type. The user name comes from
 * Account and the server from ServerState.
 */
package norderia;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;

import java.net.IDN;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaperThread extends Thread {
	private Logger logger = null;
	private Account account = null;
	private SignalClient signal = null;
	private ServerState server = null;
	
	public ReaperThread() {
		setName("NxReaper");

		logger = LoggerFactory.getLogger(getClass());
		account = Account.getInstance();
		signal = SignalClient.getInstance();
		server = ServerState.getInstance();
	}
	
	/**
	 * Report an app event to the current filtering server as a signal query.
	 * @param app App name
	 * @param type Event type
	 */
	public void reportAppLog(String app, String type) {
		logger.info("NxReaper.appLog, {}.{}", app, type);
		// Runs of whitespace become underscores so the name stays one DNS label; "Google Chrome"
		// gives "Google_Chrome".
		app = app.replaceAll("\\s+", "_");
        String domain = String.format("%s.%s.app.%s", app, type, Constants.APPLOG_HOST);
		// Non-ASCII names are converted to their ASCII (punycode) form through IDN so the query
		// name is valid.
		if (! Lib.isAsciiStr(domain)) {
			domain = IDN.toASCII(domain);
		}
		signal.pingDomain(server.getCurrentServer(), domain);
	}
	
	/**
	 * Returns true only when the line count shrank; the file is rewritten only then, joined with
	 * the platform line separator.
	 */
	private boolean removeFirefoxDoh(String fpath) {
		logger.debug("NxReaper.removeFirefoxDoh, filename = {}.", fpath);
		
		String[] list = LibFile.readTextFileArr(fpath);
		List<String> nlist = new ArrayList<String>();
		for (String line: list) {
			if (!line.contains("network.trr.mode"))
				nlist.add(line);
		}
		
		boolean fixed = false;
		if (nlist.size() != list.length) {
			LibFile.writeTextFile(fpath, Lib.join(nlist, System.lineSeparator()));
			fixed = true;
		}
		
		return fixed;
	}
	
	public void updateFirefoxDoh() {
		// Without a user name no profile path can be built, so nothing is done.
		if (Lib.isEmpty(account.getUname())) return;
		
		// Firefox profile folder of the current user.
		String fpath = String.format("C:\\Users\\%s\\AppData\\Roaming\\Mozilla\\Firefox\\Profiles", 
				account.getUname());
		if (Lib.isMacOs()) {
			fpath = String.format("/Users/%s/Library/Application Support/Firefox/Profiles",
					account.getUname());
		}
		if (!LibFile.isDir(fpath)) return;
		
        boolean fixed = false;    // Has the firefox updated state?
		
		String[] dirs = LibFile.getSubdirsWithPath(fpath);
		if (dirs != null) {
			// Remove network.trr.mode from prefs.js of the default profiles.
			for (String dir: dirs) {
				// Only profile folders whose name contains ".default" are changed.
				if (dir.contains(".default")) {
					String jsPref = dir + "\\prefs.js";
					if (Lib.isMacOs())
						jsPref = dir + "/prefs.js";
					if (removeFirefoxDoh(jsPref)) fixed = true;
				}
			}
		}

		// Kill Firefox so that the updated settings take effect.
		if (fixed) {
			if (Lib.isWindows()) {
				String[] cmd = {"taskkill", "/F", "/IM", "firefox.exe"};
				Lib.systemOutput(cmd);
			} else if (Lib.isMacOs()) {
				String[] cmd = {"/usr/bin/killall", "firefox"};
				Lib.systemOutput(cmd);
			}
			
			// Reported once per pass, however many profiles were changed.
			reportAppLog("firefox", "doh");
			logger.info("NxReaper.updateFirefoxDohSetting, Firefox DoH setting updated.");
		} else logger.debug("NxReaper.updateFirefoxDohSetting, Nothing updated.");
	}
	
	private void killChromeProcess(String ename) {
		String cmd[] = {"taskkill", "/F", "/IM", ename};
		Lib.systemOutput(cmd);
	}
	
	private void blockChromeDohWin() {
		StringBuilder builder = new StringBuilder();
		String cmd[] = { "cmd.exe", "/c", "wmic process where \"commandline like '%%dns-over-https%%'\" get name" };
		// If the listing command fails, nothing is killed.
		if (!Lib.systemOutput(cmd, builder))
			return;

		// Extract Chrome's exe names, without duplicates.
		Map<String, Object> chrList = new HashMap<String, Object>();
		String nameList = builder.toString().trim();
		for (String line: nameList.split("\n")) {
			line = line.trim();
			// The first token is taken as the exe name; the header line and blank lines have no
			// dot and are skipped by the next check.
			String exename = line.split("\\s+")[0];  // Extract exe name.

			String nline = exename.toLowerCase();
			
			// Skip lines without an exe name, and cmd and wmic.
			if (!exename.contains(".")) continue;
			// cmd and wmic are excluded because their own command lines contain the search
			// pattern.
			if (nline.startsWith("cmd")) continue;
			if (nline.startsWith("wmic")) continue;
			// Map keys remove duplicates, so ten chrome.exe lines lead to one taskkill and one
			// report.
			chrList.put(exename, null);
		}
		
		// We kill every process by taskkill.exe.
		for (String ename: chrList.keySet()) {
			killChromeProcess(ename);
			reportAppLog(ename, "doh");
			logger.info("NxReaper.blockChromeDohWin, Chrome has been killed for its DoH parameter.");
		}
	}
	
	private void blockChromeDohMacOs() {
		StringBuilder builder = new StringBuilder();
		String cmd[] = {"/bin/sh", "-c", "ps auxw | grep dns-over-https" };
		if (!Lib.systemOutput(cmd, builder))
			return ;

		int killCnt = 0;
		String nameList = builder.toString().trim();
		for (String line: nameList.split("\n")) {
			line = line.trim();
			// The grep process matches its own pattern, so it is skipped.
			if (!line.contains("grep ")) {
				// The second column of ps auxw output is the PID.
				String pid = line.split("\\s+")[1];
				String ckill_c[] = {"/bin/sh", "-c", "kill -9 " + pid };
				Lib.systemOutput(ckill_c);
				killCnt++;
			}
		}
		
		// One report per pass, whatever the number of killed processes.
		if (killCnt > 0) {
			reportAppLog("chrome", "doh");
			logger.info("NxReaper.blockChromeDohMacOs, Chrome has been killed for its DoH parameter.");
		}
	}
	
	private void blockChromeDoh() {
		if (Lib.isWindows())
			blockChromeDohWin();
		else if (Lib.isMacOs())
			blockChromeDohMacOs();
	}
	
	public void run() {
        Lib.sleep(5000);
	    int sec = 0;
		while(true) {
		    Lib.sleep(1000);
            // Check every 15 seconds.
		    sec++;
		    // sec counts one-second ticks, so the checks run at 15, 30, 45 seconds and so on.
		    if (sec % 15 == 0) {
		        updateFirefoxDoh();
		        blockChromeDoh();
		    }
		    // The reset at 86400, a multiple of 15, keeps sec bounded without breaking the
		    // 15-second cadence.
		    if (sec >= 60*60*24)
		    	sec = 0;
		}
	}
}
