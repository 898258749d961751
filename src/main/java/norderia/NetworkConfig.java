/*
 * Static helpers that read and change the host's network and DNS settings by running system
 * commands and parsing their text output. On macOS they use networksetup and /etc/resolv.conf; on
 * Windows they use nslookup, ipconfig, reg and tasklist. getResolverIp and readSavedDns fall back
 * to Constants.GOOGLE_DNS_IP when no usable address is found, and readSavedDns persists that
 * fallback through saveDns.
 */
package norderia;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;
import com.jahastech.jahaslib.LibNet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norderia.win.Registry;

import org.buildobjects.process.ExternalProcessFailureException;
import org.buildobjects.process.ProcBuilder;
import org.buildobjects.process.StartupException;
import org.buildobjects.process.TimeoutException;

public class NetworkConfig {
	private static AppLog log=null;
	
	static {
		log=AppLog.getInstance();
	}
	
	/**
	 * Lists macOS network service names from the service order, skipping entries that mention
	 * Bluetooth, FireWire or Thunder. If that yields nothing, it falls back to Hardware Port names
	 * filtered the same way.
	 */
	public static List<String> getNetworkServices() {
		List<String> list=new ArrayList<String>();
		String result=Lib.systemOutput(new String[]{networkSetupPath, "-listnetworkserviceorder"});
		if(Lib.isNotEmpty(result)) {
			String[] arr=result.split("\n");
			for(String s : arr) {
				s=s.trim();
				
				if(s.contains("Bluetooth")) continue;
				if(s.contains("FireWire")) continue;
				if(s.contains("Thunder")) continue;
				
				// Keeps only lines starting with "(n)", then drops that first whitespace-terminated
				// token. Lines like "(1) Wi-Fi" become "Wi-Fi".
				if(s.matches("^\\(\\d+\\).*")==false) continue;
				s=s.replaceFirst("[^\\s]+\\s", "").trim();
				
				s=s.replaceFirst("\\(\\d+\\)", "");
				
				if(Lib.isNotEmpty(s)) list.add(s);
			}
			if(list.isEmpty()==false) {
				log.debug("NxLib.getNetworkServiceList, " + Arrays.toString(list.toArray()));
			    return list;
			}
		}
		
		// Reached only when the service order gave no usable name, so list is still empty here.
		result=Lib.systemOutput(new String[]{networkSetupPath, "-listallhardwareports"});
		if(Lib.isNotEmpty(result)) {
			String[] arr=result.split("\n");
			for(String s : arr) {
				s=s.trim();
				if(s.contains("Hardware Port:")==false) continue;
				s=s.replaceFirst("Hardware Port:", "").trim();
				
				if(s.contains("Bluetooth")) continue;
				if(s.contains("FireWire")) continue;
				if(s.contains("Thunder")) continue;
				
				if(Lib.isNotEmpty(s)) list.add(s);
			}
		}
		
		log.debug("NxLib.getNetworkServiceList, " + Arrays.toString(list.toArray()));
		return list;
	}
	
	public static String extractIp(String s) {
		String val="0.0.0.0";
	    Pattern p=Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
	    Matcher m=p.matcher(s);
	    if(m.find()) val=m.group();
        return val==null ? "" : val.trim();	
	}
	
	/**
	 * Runs nslookup for localhost and returns a valid address extracted from its output. On other
	 * platforms, or with empty output, it returns an empty string.
	 */
	private static String queryLocalhostIp() {
		String result="";
		if(Lib.isWindows()) {
			result=Lib.systemOutput(new String[]{"nslookup", "localhost"});
		} else if(Lib.isMacOs()) {
			result=Lib.systemOutput(new String[]{"/usr/bin/nslookup", "localhost"});
		}
		if(Lib.isEmpty(result)) return "";

		String[] arr=result.split("\n");
		for(String s : arr) {
			s=s.trim();
			if(s.contains("in-addr")) continue;
			
			s=extractIp(result);
			if(LibNet.isValidIp(s)) return s;
		}
		
		return "";
	}
	
	private static final String networkSetupPath="/usr/sbin/networksetup";

	// Returns set of DNS servers listed in "ipconfig /all" output
	public static List<String> getDnsServers() {
		Set<String> set=new HashSet<>();
		String s=Lib.systemOutput(new String[]{"ipconfig", "/all"});
		if(Lib.isNotEmpty(s)) {
			String[] arr=s.split("\n");			
			for(String line : arr) {
				line=line.trim();
				if(line.contains("DNS")==false) continue;
				String[] arr2=line.split(":");
				for(String s2 : arr2) {
					s2=s2.trim();
					if(LibNet.isValidIp(s2)) set.add(s2);					
				}
			}
		}
		
		// The set removes duplicates across adapters, so the order of the returned list is not
		// defined.
		return new ArrayList<>(set);
	}
	
	/**
	 * Returns the last valid address on any nameserver line, or an empty string when the file is
	 * missing or lists none.
	 */
	private static String readResolvConfNameserver() {
		String path="/etc/resolv.conf";
		if((new File(path)).exists()==false) return "";
		
		String text=LibFile.readTextFile(path);
		String[] arr=text.split("\n");
		String nameserver="";
		for(String s : arr) {
			s=s.trim();
			if(s.contains("nameserver")==false) continue;
			String[] arr2=s.split("\\s+");
			for(String s2 : arr2) if(LibNet.isValidIp(s2)) nameserver=s2;
		}
		return nameserver;
	}
	
	public static String getResolverIp() {
		String ip="";	
		if(Lib.isWindows()) {
			ip=queryLocalhostIp();
		} else if(Lib.isMacOs()) {
			ip=readResolvConfNameserver();
		}
	    
		if(LibNet.isValidIp(ip)==false || ip.startsWith("0.")) return Constants.GOOGLE_DNS_IP;
	    return ip;
	}

	/**
	 * Changes only the Wi-Fi service. The current /etc/resolv.conf is copied to AppPaths.resolvOld
	 * before the AppPaths.resolvTpl template overwrites it; reversing the copies would lose the
	 * previous file.
	 */
	public static void setDnsServer(String ip) {
    	Lib.systemOutput(new String[]{networkSetupPath, "-setdnsservers", "Wi-Fi", ip});
    	Lib.systemOutput(new String[]{"/bin/cp", "/etc/resolv.conf", AppPaths.resolvOld});
    	Lib.systemOutput(new String[]{"/bin/cp", AppPaths.resolvTpl, "/etc/resolv.conf"});
	}

	/**
	 * Switches Wi-Fi back to DHCP and clears its manual DNS servers using networksetup's "empty"
	 * keyword.
	 */
	public static void restoreDns() {
		Lib.systemOutput(new String[]{networkSetupPath, "-setdhcp", "Wi-Fi"});
		Lib.systemOutput(new String[]{networkSetupPath, "-setdnsservers", "Wi-Fi", "empty"});
	}
	
	public static String readSavedDns() {
		String ip=LibFile.readTextFile(AppPaths.lastDnsFile);
	    // Loopback, 0.x and invalid contents become Constants.GOOGLE_DNS_IP, which is written back
	    // so later reads find a valid value.
	    if(LibNet.isValidIp(ip)==false || ip.startsWith("0.") || ip.startsWith("127.")) {
	    	ip=Constants.GOOGLE_DNS_IP;  // default google dns
	    	saveDns(ip);
	    }	    
		return ip;
	}
	
	public static void saveDns(String ip) {
    	LibFile.writeTextFile(AppPaths.lastDnsFile, ip);
	}
	
	/**
	 * Walks HKEY_USERS subkeys ending in _Classes and strips that suffix to get each user key. It
	 * reads USERNAME under that key's Volatile Environment and gives up with an empty string after
	 * the eleventh subkey without one.
	 */
	public static String getWindowsUsername() {
		String result=Lib.systemOutput(new String[]{"reg", "query", "HKEY_USERS"});
		if(Lib.isEmpty(result)) return "";
		
		int count=0;
		String[] arr=result.split("\n");
		for(String s : arr) {
			s=s.trim();
			if(s.endsWith("_Classes")==false) continue;
			s=s.replaceFirst("_Classes$", "");
			s=Registry.readValue(s + "\\Volatile Environment", "USERNAME");
			if(Lib.isNotEmpty(s)) return s;
			if(++count>10) return "";
		}
		
		return "";
	}
	
	public static String getExplorerUser() {
		String result=Lib.systemOutput(new String[]{"tasklist", "/V", "/FO", "CSV", "/FI", "IMAGENAME eq explorer.exe"});
		String[] arr=result.split("\n");
		for(String s : arr) {
			s=s.trim();
			if(s.contains("explorer.exe")==false) continue;
			
			String[] arr2=s.split(",");
			if(arr2.length>=8) {
				String username=arr2[7];
				username=username.replaceFirst("^.+\\\\", "");
				username=username.replace('"', ' ').trim();
				return username;
			}
		}
		
		return "";
	}
	
	/**
	 * Returns whatever the command wrote to standard output, even when startup fails, the exit
	 * code is nonzero or the timeout expires; other exceptions give an empty string.
	 */
	public static String runProcess(String commandPath, int timeoutMillis, String... params) {
		try {
		    String output="";
		    try(ByteArrayOutputStream stdout=new ByteArrayOutputStream()) {
		    	try {
		    		new ProcBuilder(commandPath).withArgs(params).withOutputStream(stdout).withTimeoutMillis(timeoutMillis).run();
		    	} catch(StartupException | ExternalProcessFailureException | TimeoutException ee) {}		
		        output=stdout.toString();
		    }
			return output;
		} catch(Exception e) {}
		return "";
	}
	
}
