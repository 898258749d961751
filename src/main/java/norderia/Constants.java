/*
 * Collects fixed values shared across the program: product text, service ports, and loopback-range
 * answer addresses that stand for OK, login-error and blocked results. It also builds signal host
 * names from one common suffix and holds numeric limits used by config validation and startup
 * checks.
 */
package norderia;

public class Constants {

    public static final String PRODUCT_NAME = "NordeRia";
    public static final String PRODUCT_VERSION = "1.1.7";
    public static final String COMPANY_NAME = "Examplesoft";
    public static final String HOMEPAGE_URL = "http://www.vendor.example";
    public static final String SUPPORT_EMAIL = "support@vendor.example";

    // Service Ports
    public static final int DNS_PORT = 53;
    public static final int SERVICE_PORT_1 = 19001;
    public static final int SERVICE_PORT_2 = 19002;
    // Static Response IP
    public static final String LOGIN_ERROR_IP = "127.100.100.1";
    /**
     * SignalClient compares reply bodies against these addresses as exact strings, so the text
     * must match character for character.
     */
    public static final String BLOCKED_IP = "127.100.100.3";
    public static final String IPV6_PREFIX = "ffff:7f64:6403";
    /**
     * Has the same value as Account.defaultAnswerIp; SignalClient.pingDomain maps this reply to
     * RESULT_OK.
     */
    public static final String OK_IP = "127.100.100.100";
    // HX Addresses
    public static final String ALT_IP_101 = "127.100.100.101";
    public static final String ALT_IP_102 = "127.100.100.102";
    public static final String SIGNAL_DOMAIN_SUFFIX = ".signal.vendor.example";
    /**
     * Every signal host is the suffix with a prefix in front, for example "ping" +
     * SIGNAL_DOMAIN_SUFFIX.
     */
    public static final String NXF_SIGNAL_HOST = "nxf" + SIGNAL_DOMAIN_SUFFIX;
    public static final String PING_HOST = "ping" + SIGNAL_DOMAIN_SUFFIX;
    public static final String START_HOST = "start" + SIGNAL_DOMAIN_SUFFIX;
    public static final String STOP_HOST = "stop" + SIGNAL_DOMAIN_SUFFIX;
    public static final String RELAY_HOST = "relay" + SIGNAL_DOMAIN_SUFFIX;
    public static final String VERSION_HOST = "version" + SIGNAL_DOMAIN_SUFFIX;
    public static final String MYSELF_HOST = "myself" + SIGNAL_DOMAIN_SUFFIX;
    public static final String APPLOG_HOST = "applog" + SIGNAL_DOMAIN_SUFFIX;
    public static final String DEFAULT_LAN_IP = "192.168.0.100";
    // Others
    public static final int MIN_HANDLER_COUNT = 2;
    /**
     * Exact token length required by Account.isValidToken.
     */
    public static final int TOKEN_LENGTH = 8;
    public static final int MIN_SERVER_VERSION = 0x1101;
    public static final int ONE_MINUTE_SECONDS = 60;
    public static final int LOCAL_PROXY_PORT = 19097;
    public static final String LOCALHOST_NAME = "localhost";
    public static final String LOWJACK_HOST = "lowjack.probe-domain.example";
    public static final String HOME_HOST = "home.probe-domain.example";
    public static final String GOOGLE_DNS_IP = "8.8.8.8";
}
