/*
 * Sends HX requests to the signal servers as HTTP GETs whose query carries action, URL-encoded
 * domain, token and user name, with URLs taken from ServerState. pingDomain turns the reply body,
 * an address string, into one of three result codes and updates ServerState's connection-error
 * count. One shared instance is kept, and whichever factory runs first decides whether it logs.
 * The log helpers do nothing when no logger was created.
 */
package norderia;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalClient {

    private static SignalClient instance = null;
    private Logger logger = null;
    private Account config = null;
    public static final int RESULT_OK = 0;
    public static final int RESULT_LOGIN_ERROR = -1;
    public static final int RESULT_CONNECTION_ERROR = -2;
    public static final int DEFAULT_RETRY_LIMIT = 6;
    private ServerState hxEndpoints = null;
    private final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:70.0) Gecko/20100101 Firefox/70.0";

    /**
     * The flag is inverted: true means no logger is created, so every log helper stays silent.
     */
    private SignalClient(boolean logDisabled) {
        if (!logDisabled) {
            logger = LoggerFactory.getLogger(getClass());
        }
        config = Account.getInstance();
        hxEndpoints = ServerState.getInstance();
    }

    public static SignalClient getInstance() {
        if (instance == null) {
            // Log is disabled
            instance = new SignalClient(true);
        }
        return instance;
    }

    public static SignalClient getTestInstance() {
        if (instance == null) {
            // Log is enabled
            instance = new SignalClient(false);
        }
        return instance;
    }

    public void logDebug(String msg) {
        if (logger != null) {
            logger.debug(msg);
        }
    }

    public void logInfo(String msg) {
        if (logger != null) {
            logger.info(msg);
        }
    }

    public void logError(String msg) {
        if (logger != null) {
            logger.error(msg);
        }
    }

    /**
     * Despite the name, the result is used as a GET query string. Only the domain is encoded;
     * token and user name are inserted as they are, with the user name already carrying %20 for
     * spaces.
     */
    private String buildPostBody(String domain) {
        return String.format("action=HX&domain=%s&token=%s&uname=%s", URLEncoder.encode(domain, StandardCharsets.UTF_8), config.token, config.getUname());
    }
    
    /**
     * Uses 2000 ms connect and read timeouts. A non-200 status or any exception returns an empty
     * string, which callers treat as a connection failure. Lines are joined with no separator, so
     * a multi-line body becomes one string.
     */
    private String httpGet(String strUrl) {
        StringBuilder response = new StringBuilder();
        try {
            URL obj = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                return "";
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String inputLine = null;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }
        } catch (Exception ex) {
            this.logError("HxTalkie.httpGet, " + ex.toString());
            return "";
        }
        return response.toString();
    }
    
    /**
     * Targets the listener URL for one given server, unlike callHxService, which uses
     * ServerState's current choice.
     */
    private String callHxWithDomain(String ip, String domain) {
        String strUrl = hxEndpoints.getListenerUrlFor(ip) + "?" + buildPostBody(domain);
        return httpGet(strUrl);
    }

    private String callHxService(String domain) {
        String strUrl = hxEndpoints.getListenerUrl() + "?" + buildPostBody(domain);
        return httpGet(strUrl);
    }
    
    public int pingDomain(String ip, String domain) {
        String respIp = callHxWithDomain(ip, domain);
        // An empty reply counts as a connection error against this server address.
        if (Lib.isEmpty(respIp)) {
            hxEndpoints.addConnErr(ip);
            return RESULT_CONNECTION_ERROR;
        }
        // Any non-empty reply clears the error count, even one that matches neither known address
        // and still returns RESULT_CONNECTION_ERROR.
        hxEndpoints.resetConnErr();
        if (respIp.equals(Constants.OK_IP)) {
            return RESULT_OK;
        }
        if (respIp.equals(Constants.LOGIN_ERROR_IP)) {
            return RESULT_LOGIN_ERROR;
        }
        return RESULT_CONNECTION_ERROR;
    }

    public int fetchServerVersion() {
        String ip = callHxService(Constants.VERSION_HOST);
        if (Lib.isNotEmpty(ip) && LibNet.isValidIp(ip)) {
            ip = ip.replaceAll("\\.", "");
            return Lib.safeParseInt(ip);
        }
        return 0;
    }
}
