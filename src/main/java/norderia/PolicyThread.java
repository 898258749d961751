package norderia;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;
import com.jahastech.jahaslib.LibNet;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that refreshes the policy from the current server and keeps the parsed state used for
 * filtering decisions.
 */
public class PolicyThread extends Thread {
	private static PolicyThread instance = null;
	private Logger logger = null;
	private Account account = null;

	private final int defaultInterval = 60;
	public boolean filterEnabled = false;
	public boolean safeBrowsing = false;
	private int interval = defaultInterval;
	private String domainText = "";
	private String dnsServerList = "";
	private String[] dnsServers = new String[0];
	
	private Map<String, Boolean> bypassNames = null;
	private String adText = "";
	
	public boolean uaBlock = false;
	
	private ServerState server = null;
	
	private PolicyThread() {
		logger = LoggerFactory.getLogger(getClass());
		account = Account.getInstance();
		bypassNames = new HashMap<String, Boolean>();
		server = ServerState.getInstance();
	}
	
	/**
	 * Not synchronized, so concurrent first calls could create two instances.
	 */
	public static PolicyThread getInstance() {
		if (instance == null)
			instance = new PolicyThread();
		return instance;
	}
	
	/**
	 * A "*.x" entry also bypasses "x" itself, because isBypassed only tries wildcard keys for parent
	 * domains.
	 */
	private void addBypassName(String url) {
		bypassNames.put(url, true);
		if (url.startsWith("*."))
			bypassNames.put(url.substring(2), true);
	}
	
	private synchronized void parseText(String text) {
		if (Lib.isEmpty(text)) return;
		
		JSONObject poly = new JSONObject();
		try {
			poly = (JSONObject)new JSONParser().parse(text);

			// Parse filtering.
			Object jObj = poly.get("ef");
			// Each key is optional; a missing key keeps the previous value, except "ua", which
			// resets to false.
			if (jObj != null) filterEnabled = (boolean)jObj;
			
			// Parse Safe Browsing
			jObj = poly.get("sb");
			if (jObj != null) safeBrowsing = (boolean)jObj;
			
			// Parse interval.
			jObj = poly.get("up");
			if (jObj != null) {
				long lv = (long)jObj;
				// Intervals below 60 seconds are ignored and the previous interval is kept.
				if (lv >= 60)
					interval = (int)lv;
			}

			// The bypass list is rebuilt from "ld" and "tb" on every parse, so entries absent from
			// the new policy drop out.
			bypassNames.clear();

			// Parse bypass list.
			JSONArray jsArray = (JSONArray)poly.get("ld");
			if (jsArray != null)
				for (int i=0; i<jsArray.size(); i++) addBypassName((String)jsArray.get(i));

			// Parse temp bypass list.
			jsArray = (JSONArray)poly.get("tb");
			if (jsArray != null)
				for (int i=0; i<jsArray.size(); i++) addBypassName((String)jsArray.get(i));

			// Parse LAN DNS servers.
			jObj = poly.get("dn");
			if (jObj != null) dnsServerList = jObj.toString();
			// When "dn" is absent, the previous dnsServerList is split again; an empty string gives
			// one empty element.
			dnsServers = dnsServerList.split(",");
			for (int i=0; i<dnsServers.length; i++)
				dnsServers[i] = dnsServers[i].trim();

			// Parse ad text.
			jObj = poly.get("ad");
			if (jObj != null) adText = jObj.toString();
			
			// Parse User Agent Block.
			jObj = poly.get("ua");
			if (jObj != null) uaBlock = (boolean)jObj;
			else uaBlock = false;
			
		} catch (Exception e){
			// A parse failure part way through leaves the fields already assigned in their new
			// state.
			logger.error("NxPolicy.parseText, " + e.toString());
		}

		logger.debug(poly.toString());
    }
	
	/**
	 * Return if a domain bypasses filtering or not.
	 * @param domain Domain
	 * @return True if bypassed, false unless.
	 */
	public synchronized boolean isBypassed(String domain) {
		// Return true if it is listed in bypass domains (perfectly matched)
		if (bypassNames.containsKey(domain))
			return true;

		String subDomain = domain;
		int pos = -1;
		// Walks up one label at a time, e.g. "a.b.com" checks "*.b.com" then "*.com".
		while( (pos = subDomain.indexOf('.')) > -1) {
			subDomain = subDomain.substring(pos +1);
			if (bypassNames.containsKey("*." + subDomain))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Return the list of LAN DNS servers.
	 * @return String array of LAN DNS server IPs.
	 */
	public synchronized String[] getDnsServers() {
		// Returns the internal array, so callers see it replaced, not changed, on the next parse.
		return dnsServers;
	}
	
	public synchronized String getAdText() {
		return adText;
	}
	
	private String fetchPolicyText() {
		String svrIp = server.getCurrentServer();
		String url = String.format("https://%s/hxlistener?action=/NXP&token=%s",  
				svrIp, account.token);
		logger.info("NxPolicy.httpPolicyToken, url = " + String.format("https://%s/hxlistener?action=/NXP&token=%s",
				svrIp, "***"));
		
		// The text is stored BASE64 encoded.
		String text = LibNet.httpGetText(url, 6, 6, "UTF-8", 0);
		// The response is stored Base64 encoded, matching the lastpolicy.txt format, and is
		// decoded again just below.
		if (Lib.isNotEmpty(text))
			text = new String(Base64.encodeBase64(text.getBytes()));
		
		// If a policy fetched from the server, the text will be used.
		// Otherwise, we use the previously used policy.
		String act = "";
		if (Lib.isNotEmpty(text)) {
			act = new String(Base64.decodeBase64(text.getBytes()));
			LibFile.writeTextFile(AppPaths.lastPolicyFile, text);
		} else {
			// With no response, the last saved policy is reused; an empty result makes run() retry
			// after 5 seconds.
			text = LibFile.readTextFile(AppPaths.lastPolicyFile);
			if (Lib.isNotEmpty(text)) {
				logger.info("NxPolicy.httpPolicyToken, We use the policy from lastpolicy.txt.");
				act = new String(Base64.decodeBase64(text.getBytes()));
			}
		}
		
		return act;
	}
	
	public void run() {
		while (true) {
			String text = fetchPolicyText();
			if (Lib.isEmpty(text)) {
				logger.error("NPr, No text from httpPolicyToken! - ip = {}", server.getCurrentServer());
				Lib.sleep(5000);
				continue;
			}
			
			logger.debug("NPr, Run parseText.");
			parseText(text);

			// Sleep for the update interval, given in seconds.
			Lib.sleep(1000 * interval);
		}
	}
}
