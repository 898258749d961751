/*
 * Program entry point. "-t" runs a self-test and exits with its code, and "-up" on macOS without a
 * valid local DNS restores DNS and exits. Any other arguments start the proxy. runProxy validates
 * the config, starts the helper threads, checks that UDP 53 on loopback is free, and then creates
 * the request queue shared by the handler threads and UdpServer. It then polls a stop file every
 * second and exits when the file appears.
 */
package norderia;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;
import com.jahastech.jahaslib.LibNet;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import lombok.SneakyThrows;

import norderia.dispatch.LocalResolver;
import norderia.server.UdpServer;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    /**
     * Stays null when constructed with logging off, so runProxy, which logs without a null check,
     * is only reached through Main(true).
     */
    Logger logger = null;
    RequestQueue requestQueue = null;
    /**
     * Pre-incremented per handler, so handler ids start at 1 and keep growing across calls.
     */
    int threadCounter = 0;
    Account config = null;

    /**
     * Default files are copied before log4j's properties are read from them, and the rolling file
     * appender's path is overridden with AppPaths.logFile. The xhcpFile marker exists exactly when
     * the local DNS setting is a valid IP.
     */
    public Main(boolean logEnabled) {
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
        AppPaths.copyDefaultFiles();
        if (logEnabled) {
            // Load Log4j.properties
            Properties props = LibFile.readProperties(AppPaths.log4jFile);
            props.setProperty("log4j.appender.rollingfile.File", AppPaths.logFile);
            PropertyConfigurator.configure(props);
            logger = LoggerFactory.getLogger(getClass());
        }
        config = Account.getInstance();
        if (config.isLocalDnsValid()) {
            LibFile.writeTextFile(AppPaths.xhcpFile, "");
        } else {
            LibFile.unlink(AppPaths.xhcpFile);
        }
    }

    private long maxHeapMb() {
        // Converts bytes to MiB by integer division, so 536870912 bytes gives 512.
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    /**
     * Replaces the process-wide default socket factory and hostname verifier for
     * HttpsURLConnection, which affects every HTTPS connection opened afterward. SneakyThrows lets
     * checked exceptions from SSLContext escape undeclared, so callers catch Exception.
     */
    @SneakyThrows
    public static void trustAllSsl() {
        Security.addProvider(new Provider());
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {new TrustAllCertsManager()};
        // Install the all-trusting trust manager
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(new HostVerifier());
    }

    public static boolean isLocalDnsPortFree() {
        try {
            // Binding and then releasing the socket tests availability; any failure, such as the
            // port already being held or the bind being refused, returns false.
            DatagramSocket socket = new DatagramSocket(Constants.DNS_PORT, InetAddress.getByName("127.0.0.1"));
            socket.close();
            return true;
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }

    public void runProxy() {
        // Exits with -1 before any thread starts if the server list or token fails validation.
        if (!config.isConfigValid()) {
            logger.error("Main.doWork, Invalid config value!");
            System.exit(-1);
        }
        System.out.println("*********************************************************************");
        System.out.println(Constants.PRODUCT_NAME + " v" + Constants.PRODUCT_VERSION);
        System.out.println("  Company : " + Constants.COMPANY_NAME);
        System.out.println("  Homepage : " + Constants.HOMEPAGE_URL);
        System.out.println("  Email : " + Constants.SUPPORT_EMAIL);
        System.out.println("*********************************************************************");
        logger.info("Main.doWork, Starting {} v{}", Constants.PRODUCT_NAME, Constants.PRODUCT_VERSION);
        MyServer myServer = new MyServer();
        myServer.start();
        // Delete stop file
        File fStop = new File(AppPaths.stopFile);
        if (fStop.exists()) {
            logger.info("Main.doWork, Stop file found at startup. We delete the file.");
            fStop.delete();
        }
        logger.debug("Main.doWork, {}", config.toString());
        // Trust all certificates
        try {
            trustAllSsl();
        } catch (Exception e) {
            logger.error("Main.doWork, {}.", e);
        }
        SignalClient signal = SignalClient.getInstance();
        // Fetch server version
        int version = signal.fetchServerVersion();
        // Version 0 means the fetch failed or the reply was not an IP, and that does not block
        // startup. Only a positive version below the minimum aborts.
        if (version > 0 && version < Constants.MIN_SERVER_VERSION) {
            logger.error("Main.doWork, Server version, {} too low!.", version);
            System.exit(-1);
        }
        config.serverVersion = version;
        // Ping servers from start up
        String[] ips = config.getServers();
        for (String ip : ips) {
            signal.pingDomain(ip, Constants.START_HOST);
        }
        // Start PingThread
        logger.info("Main.doWork, Starting NxPing.");
        new PingThread().start();
        // Start PolicyThread
        logger.info("Main.doWork, Starting NxPolicy.");
        PolicyThread.getInstance().start();
        // Start ReaperThread
        new ReaperThread().start();
        logger.info("Main.doWork, NxReaper started.");
        // Start LocalResolver
        LocalResolver.getInstance().start();
        logger.info("Main.doWork, LocalResolver started.");
        // Start HandyMan
        new HandyMan(this).start();
        logger.info("Main.doWork, HandyMan started.");
        logger.info("Main.doWork, Starting DNS.");
        // Validate local DNS port
        if (!isLocalDnsPortFree()) {
            logger.error("Main.doWork, Local UDP/53 is already occupied!");
            System.exit(-1);
        }
        // Must exist before startDnsThreads and UdpServer because both receive this same queue
        // object.
        requestQueue = new RequestQueue(config.requestQueueSize);
        // Start DnsWorker threads
        startDnsThreads();
        logger.info("Main.doWork, RequestHandler started.");
        // Start UdpServer
        new UdpServer(requestQueue).start();
        logger.info("Main.doWork, UdpServer started.");
        // Polls once per second; System.exit(0) lets the registered ShutdownHook run.
        while (true) {
            Lib.sleep(1000);
            if (fStop.exists()) {
                logger.info("Main.doWork, Stop file found. We are closing.");
                fStop.delete();
                System.exit(0);
            }
        }
    }

    /**
     * Starts dnsHandlerCount handlers, each with a restarter that holds this Main. With a count of
     * 2 the first call creates ids 1 and 2.
     */
    private void startDnsThreads() {
        for (int i = 0; i < config.dnsHandlerCount; i++) {
            RequestHandler worker = new RequestHandler(++threadCounter, requestQueue);
            worker.setUncaughtExceptionHandler(new RequestHandlerRestarter(this));
            worker.start();
        }
    }

    /**
     * quietMode suppresses user-name logging. Returns -1 for bad config, -2 for a connection
     * error, -3 for a login error and -4 when TCP 443 is closed, stopping at the first failing
     * server; 0 means every server passed.
     */
    public int runSelfTest() {
        config.quietMode = true;
        if (!config.isConfigValid()) {
            System.out.println("Invalid config values!");
            return -1;
        }
        try {
            trustAllSsl();
        } catch (Exception e) {
            System.out.println("Main.doTest, " + e.toString());
        }
        // Whichever of getInstance or getTestInstance runs first decides whether SignalClient
        // logs, and here the test path creates it with logging on.
        SignalClient signal = SignalClient.getTestInstance();
        String[] ips = config.getServers();
        for (String ip : ips) {
            int result = signal.pingDomain(ip, Constants.PING_HOST);
            if (result == SignalClient.RESULT_CONNECTION_ERROR) {
                System.out.println("Connection error! IP = " + ip);
                return -2;
            }
            if (result == SignalClient.RESULT_LOGIN_ERROR) {
                System.out.println("Login error! IP = " + ip);
                return -3;
            }
            // Test TCP/443
            if (!LibNet.isPortOpen(ip, 443, 2000)) {
                System.out.println("TCP/443 port not open! IP = " + ip);
                return -4;
            }
        }
        System.out.println("Test succeed!");
        return 0;
    }

    public static void main(String[] args) {
        // Flags are found with contains, so their position among the arguments does not matter and
        // "-t" takes priority over "-up".
        if (Arrays.asList(args).contains("-t")) {
            int exitCode = new Main(false).runSelfTest();
            System.exit(exitCode);
        } else if (Arrays.asList(args).contains("-up") && Lib.isMacOs() && !Account.getInstance().isLocalDnsValid()) {
            NetworkConfig.restoreDns();
            System.exit(0);
        }
        new Main(true).runProxy();
    }
}
