/*
 * Resolves every application file and directory path against one home directory, chosen once when
 * the class is first loaded. The static block takes NX_HOME if it names an existing directory;
 * otherwise it uses "c:" on Windows, and on other systems it leaves home empty so paths stay
 * rooted at "/". On Windows it then turns backslashes into forward slashes and prefixes home to
 * each relative path. copyDefaultFiles fills in missing config files from their defaults, and
 * readAppName reads the name file.
 */
package norderia;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;

import java.io.File;

public class AppPaths {
	// Application home directory.
	public static String home 		= "";
	
	/**
	 * Each path begins with "/" so the static block can prepend home directly; with home "c:",
	 * this becomes "c:/conf/cfg.properties".
	 */
	public static String cfgFile	= "/conf/cfg.properties";
	public static String log4jFile	= "/conf/log4j.properties";
	public static String logDir		= "/log";
	public static String logFile	= "/log/norderia.log";
	public static String cfgDefault	= "/conf/cfg.default";
	public static String log4jDefault	= "/conf/log4j.default";
	public static String appNameFile = "/conf/appname";
	public static String iconFile = "/nxd16.png";
	public static String stopFile = "/stop.tmp";
	public static String xhcpFile = "/xhcp.tmp";
	public static String chgDnsScript = "/bin/chgdns.vbs";
	public static String unDnsScript = "/bin/undns.vbs";
	public static String lastDnsFile = "/conf/lastdns.txt";
	public static String lastUserFile = "/conf/lastuser.txt";
	public static String lastPolicyFile = "/conf/lastpolicy.txt";
	/**
	 * The static block never prefixes this one, so it stays a fixed absolute system path.
	 */
	public static String plistFile = "/Library/LaunchDaemons/org.example.norderia.plist";
	public static String plistDefault = "/conf/plist.default"; 
	public static String binDir = "/bin"; 
	public static String tplDir = "/conf/tpl";
	public static String resolvTpl = "/conf/resolv.conf.tpl";
	public static String resolvOld = "/conf/resolv.conf.old";
	
	// All paths are rooted to this path. You can change the root path using
	// the environment variable called NX_HOME.
	static {
		String envHome = System.getenv().get("NX_HOME");
		// An NX_HOME that is empty or names no existing directory is ignored, and the platform
		// default applies.
		if (envHome != null && envHome.length() > 0 && new File(envHome).isDirectory()) {
			home = envHome;
		} else if (Lib.isWindows()){
			// home is still "" here, so the result is the drive root "c:".
			home = "c:" + home;
		}
		
		// Use forward slashes on Windows.
		if (Lib.isWindows()) {
			// This also applies to NX_HOME values; for example "D:\nx" becomes "D:/nx".
			home = home.replace('\\', '/');
		}
		
		log4jFile	= home + log4jFile;
		cfgFile 	= home + cfgFile;
		logDir		= home + logDir;
	    logFile 	= home + logFile;
	    cfgDefault 	= home + cfgDefault;
	    log4jDefault = home + log4jDefault;
	    appNameFile = home + appNameFile;
	    iconFile	= home + iconFile;
	    stopFile	= home + stopFile;
	    xhcpFile	= home + xhcpFile;
	    chgDnsScript = home + chgDnsScript;
	    unDnsScript = home + unDnsScript;
	    lastDnsFile = home + lastDnsFile;
	    lastUserFile = home + lastUserFile;
	    lastPolicyFile = home + lastPolicyFile;
	    plistDefault = home + plistDefault;
	    binDir 	= home + binDir;
	    tplDir = home + tplDir;
	    resolvTpl = home + resolvTpl;
	    resolvOld = home + resolvOld;
	}
	
	/**
	 * A copy happens only when the target file is missing, so an existing edited file is never
	 * overwritten; the plist is handled only on macOS.
	 */
	public static void copyDefaultFiles() {
		if (!new File(AppPaths.cfgFile).exists())
			LibFile.cp(AppPaths.cfgDefault, AppPaths.cfgFile);
		if (!new File(AppPaths.log4jFile).exists())
			LibFile.cp(AppPaths.log4jDefault, AppPaths.log4jFile);
		if (Lib.isMacOs()) {
			if (!new File(AppPaths.plistFile).exists())
				LibFile.cp(AppPaths.plistDefault, AppPaths.plistFile);
		}
	}
	public static String readAppName() {
		String t = LibFile.readTextFile(AppPaths.appNameFile);
		// All whitespace is removed, inner spaces included, so "My App\n" gives "MyApp".
		return t.replaceAll("\\s+", "");
	}
}
