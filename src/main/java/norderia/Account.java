/*
 * Holds the program's settings in one lazily created instance whose constructor reads the
 * properties file once. That read parses the handler count, queue and cache sizes, a
 * comma-separated server list, the token, a local DNS address and local-domain suffixes. Other
 * classes read the public fields directly and call pickServer, buildResolveUrl and isLocalDomain
 * to route lookups. The user name and Windows domain come from OS commands on the first get call
 * and are kept until a reload finds a different value.
 */
package norderia;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;
import com.jahastech.jahaslib.LibNet;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Account {

    /**
     * Created on the first getInstance call; every later call returns the same object.
     */
    private static Account instance = null;
    private Logger logger = null;
    private final int maxAttempts = 6;
    public boolean debugFlag = false;
    public boolean startTomcat = false;
    /**
     * Default of 2, which a lower rh_num value is raised back up to.
     */
    public int dnsHandlerCount = 2;
    public int requestQueueSize = 1000;
    public int responseCacheSize = 200000;
    public String serverList = "";
    /**
     * Built from serverList by splitting on commas. It stays null only when the properties file
     * could not be read, and pickServer and getServers both handle that case.
     */
    private String[] serverIps = null;
    public String token = "";
    public String localDns = "";
    private String localDomainRaw = "";
    private List<String> localDomainList = null;
    /**
     * Arguments in order: server host, URL-encoded query name, numeric record type, token, user
     * name.
     */
    private final String resolveUrlFormat = "https://%s/resolve?name=%s&type=%s&token=%s&uname=%s";
    public String defaultAnswerIp = "127.100.100.100";
    /**
     * Filled lazily by getUname; loadUname has already replaced any whitespace with %20.
     */
    private String uname = "";
    private String winLocalDomain = "";
    public int serverVersion = 0;
    public boolean quietMode = false;
    public boolean removePseudoSection = true;

    /**
     * The list is created before loadProperties because loadProperties appends parsed local
     * domains to it.
     */
    private Account() {
        logger = LoggerFactory.getLogger(getClass());
        localDomainList = new ArrayList<>();
        loadProperties();
    }

    public static Account getInstance() {
        if (instance == null) {
            instance = new Account();
        }
        return instance;
    }

    /**
     * Final because the constructor calls it. A second call appends the local domains again,
     * because localDomainList is never cleared.
     */
    public final void loadProperties() {
        Properties props = LibFile.readProperties(AppPaths.cfgFile);
        // When the file is unreadable, every field keeps its default and serverIps stays null.
        if (props == null) {
            logger.error("CrC, Couldn't read " + AppPaths.cfgFile);
            return;
        }
        // Debug Flag
        String str = (String) props.get("debug_flag");
        // A missing key is treated as an empty string before the boolean conversion.
        str = str == null ? "" : str;
        debugFlag = Lib.str2bool(str);
        // rh_num
        str = (String) props.get("rh_num");
        if (Lib.isNotEmpty(str)) {
            dnsHandlerCount = Lib.safeParseInt(str);
            // Clamps the value, so rh_num=1 still gives 2 handlers.
            if (dnsHandlerCount < Constants.MIN_HANDLER_COUNT) {
                dnsHandlerCount = Constants.MIN_HANDLER_COUNT;
            }
        }
        // rq_size
        str = (String) props.get("rq_size");
        if (Lib.isNotEmpty(str)) {
            requestQueueSize = Lib.safeParseInt(str);
        }
        // rc_size
        str = (String) props.get("rc_size");
        if (Lib.isNotEmpty(str)) {
            responseCacheSize = Lib.safeParseInt(str);
        }
        // server
        serverList = Lib.null2str((String) props.get("server")).trim();
        serverIps = serverList.split(",");
        for (int i = 0; i < serverIps.length; i++) {
            serverIps[i] = serverIps[i].trim();
        }
        // token
        token = Lib.null2str((String) props.get("token")).trim();
        // local_dns
        localDns = Lib.null2str((String) props.get("local_dns")).trim();
        // local_domain
        localDomainRaw = Lib.null2str((String) props.get("local_domain")).trim();
        String[] arr = localDomainRaw.split(",");
        for (String s : arr) {
            // Strips one leading "." or "*." so entries compare as plain suffixes. For example,
            // "*.corp.lan" becomes "corp.lan" and ".home" becomes "home"; entries left empty are
            // dropped.
            s = s.trim().replaceFirst("^\\.|^\\*\\.", "");
            if (Lib.isNotEmpty(s)) {
                localDomainList.add(s);
            }
        }
        // remove_pseudo_secion
        str = (String) props.get("remove_pseudo_secion");
        if (Lib.isNotEmpty(str)) {
            removePseudoSection = Lib.str2bool(str);
        }
    }

    public String pickServer() {
        if (serverIps == null) {
            return "127.0.0.1";
        }
        // Picks a random entry on every call, so successive resolve URLs can target different
        // servers.
        return serverIps[Lib.getRandomInt(0, serverIps.length - 1)];
    }

    public String[] getServers() {
        if (serverIps == null) {
            return new String[]{};
        }
        // Returns the internal array itself, so changes made by a caller affect later picks.
        return serverIps;
    }

    public static boolean isValidToken(String token) {
        // With TOKEN_LENGTH 8 the pattern is "[a-zA-Z0-9]{8}". String.matches needs the whole
        // token to match, so 9 characters or any punctuation fail.
        String strPattern = String.format("[a-zA-Z0-9]{%d}", Constants.TOKEN_LENGTH);
        return token.matches(strPattern);
    }

    public boolean isConfigValid() {
        if (serverIps == null || serverIps.length == 0) {
            return false;
        }
        for (String ip : serverIps) {
            if (Lib.isEmpty(ip)) {
                return false;
            }
            // Rejects entries with a slash, such as a URL path or CIDR notation, because each
            // entry is used as a bare host.
            if (ip.contains("/")) {
                return false;
            }
        }
        if (!isValidToken(token)) {
            return false;
        }
        return true;
    }

    public String buildResolveUrl(String name, int type) {
        // The trailing dot makes the name fully qualified before encoding, so "example.com" is
        // sent as "example.com.".
        name += ".";
        return String.format(resolveUrlFormat, pickServer(), URLEncoder.encode(name, StandardCharsets.UTF_8), type, token, uname);
    }

    /**
     * On Windows it tries the session user first and the Explorer owner second. On macOS it reads
     * the owner of the console, and on other systems s stays empty. A found name is saved to
     * lastUserFile; otherwise the last saved name is reused. The info log fires only when the
     * value changes.
     */
    public final void loadUname() {
        String s = "";
        if (Lib.isWindows()) {
            s = NetworkConfig.getWindowsUsername();
            if (Lib.isEmpty(s)) {
                s = NetworkConfig.getExplorerUser();
            }
        } else if (Lib.isMacOs()) {
            String[] shArray = {"/usr/bin/stat", "-f", "%Su", "/dev/console"};
            s = Lib.systemOutput(shArray).trim();
        }
        // Spaces become %20 because the value goes unencoded into query strings, so "a b" becomes
        // "a%20b".
        s = s.replaceAll("\\s", "%20");
        if (Lib.isNotEmpty(s)) {
            LibFile.writeTextFile(AppPaths.lastUserFile, s);
        } else {
            if (!quietMode) {
                logger.info("Config.setUname, Nobody logged in! Trying to get uname from lastuser.txt.");
            }
            s = LibFile.readTextFile(AppPaths.lastUserFile).trim();
        }
        if (!s.equals(uname)) {
            uname = s;
            if (!quietMode) {
                logger.info("Config.setUname, " + uname);
            }
        }
    }

    public final void loadWinLocalDomain() {
        // This local shadows the field, which is only overwritten (and logged) when the newly read
        // value differs.
        String winLocalDomain = "";
        String[] CMD = {"wmic", "computersystem", "get", "domain"};
        String wmicOut = Lib.systemOutput(CMD).trim();
        // wmic prints a header line first, so the domain value is taken from the second line and
        // lowercased.
        String[] lines = wmicOut.split("\n");
        if (lines.length >= 2) {
            winLocalDomain = lines[1].trim().toLowerCase();
        }
        if (!winLocalDomain.equals(this.winLocalDomain)) {
            this.winLocalDomain = winLocalDomain;
            logger.info("Config.setWinLocalDomain, " + this.winLocalDomain);
        }
    }

    public String getUname() {
        // An empty result triggers the OS lookup again on every call until a name is found.
        if (Lib.isEmpty(uname)) {
            loadUname();
        }
        return uname;
    }

    public String getWinLocalDomain() {
        if (Lib.isEmpty(winLocalDomain)) {
            loadWinLocalDomain();
        }
        return winLocalDomain;
    }

    public boolean isLocalDomain(String domain) {
        for (String localDomain : localDomainList) {
            // Matches the domain itself or any subdomain. "corp.lan" matches "corp.lan" and
            // "a.corp.lan" but not "xcorp.lan"; the comparison is case-sensitive.
            if (domain.equals(localDomain) || domain.endsWith("." + localDomain)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLocalDnsValid() {
        if (Lib.isNotEmpty(localDns) && LibNet.isValidIp(localDns)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Masks a non-empty token with asterisks so debug logs never show it.
        return "Config{" + "debugFlag=" + debugFlag + ", startTomcat=" + startTomcat + ", rhNum=" + dnsHandlerCount + ", rqSize=" + requestQueueSize + ", rcSize=" + responseCacheSize + ", server=" + serverList + ", token=" + (Lib.isEmpty(token) ? "" : "********") + ", winLocalDomain=" + winLocalDomain + ", localDns=" + localDns + ", localDomain=" + localDomainRaw + ", localDomainList=" + Lib.join(localDomainList, ",") + ", removePseudoSection=" + removePseudoSection + '}';
    }
}
