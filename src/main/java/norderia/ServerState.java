/*
 * Keeps the process-wide list of filtering servers, which one is current, and a count of
 * connection errors since the last reset. Callers report failures through addConnErr, which also
 * rotates to the next server, and recovery through resetConnErr; isFilteringBypassed turns true
 * once the count reaches maxConnErrCnt. The list starts as the configured host names and holds
 * resolved addresses only after refreshServers runs. The listener URLs are built either from the
 * current server or from a host the caller names.
 */
package norderia;

import com.jahastech.jahaslib.LibNet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

public class ServerState {
    private static ServerState instance = null;

    private Logger logger = null;
    private Account config = null;

    private String[] servers  = null;
    private int serverIndex = 0;

    /**
     * Threshold for connErrCnt: at 12 or more counted errors, filtering is reported as bypassed
     * until resetConnErr runs.
     */
    private final int  maxConnErrCnt = 12;
    private int connErrCnt = 0;

    private ServerState() {
        logger = LoggerFactory.getLogger(this.getClass());
        config = Account.getInstance();

        servers = config.getServers();
    }

    public static ServerState getInstance() {
        if (instance == null) {
            instance = new ServerState();
        }

        return instance;
    }

    private String resolveHost(String host) {
        try {
            // Only the first A record of the answer is used, so a host with several addresses maps
            // to whichever is returned first.
            Record[] records = new Lookup(host, Type.A).run();
            if (records != null && records.length > 0)
                return records[0].rdataToString();
        }
        catch (Exception e1) {e1.printStackTrace();}

        return "";
    }

    /**
     * Rebuilds servers from configuration. An entry that is already an IP, or whose lookup fails,
     * keeps the host name as given. serverIndex is kept unless the shorter list ends before it.
     */
    public synchronized void refreshServers() {

        String[] hosts = config.getServers();
        servers = new String[hosts.length];
        // Example: an index of 3 with a new list of 2 hosts resets to 0, while an index of 1 stays
        // 1.
        if (serverIndex >= servers.length) serverIndex = 0;

        for (int i = 0; i < hosts.length; i++) {
            String host = hosts[i];
            servers[i] = host;

            if (LibNet.isValidIp(host)) continue;

            String ip = resolveHost(host);

            if (LibNet.isValidIp(ip)) {
                servers[i] = ip;

                if (!config.quietMode)
                logger.info("ServerState.serverHostToIp, host = {}, ip = {}.", host, ip);
            }
        }
    }

    public synchronized void switchServer(String server) {
        for (int i = 0; i < servers.length; i++) {
            // Moves to the entry after the match, wrapping at the end: with 3 servers and a match
            // at index 2, (2+1)%3 gives 0. A server not in the list leaves the index unchanged.
            if (servers[i].equals(server)) serverIndex = (i + 1) % servers.length;
        }

    }

    public synchronized void addConnErr(String server) {
        connErrCnt++;

        // The equality test logs the crossing once, on the 12th error; later errors keep counting
        // without logging.
        if (connErrCnt == maxConnErrCnt) {
            logger.info("ServerState.addConnErrCnt, Max error count reached. We bypass filtering.");
        }

        // With a single server there is nothing to rotate to, so only the count grows.
        if (servers.length > 1) {
            switchServer(server);
            logger.info("ServerState.addConnErrCnt, We go for the next server, {}.", servers[serverIndex]);
        }
    }

    public synchronized void resetConnErr() {
        // Logs only when this reset ends a bypass period.
        if (connErrCnt >= maxConnErrCnt) {
            logger.info("ServerState.resetConnErrCnt, Connection restored. We resume filtering.");
        }

        connErrCnt = 0;
    }

    public synchronized boolean isFilteringBypassed() {
        return connErrCnt>=maxConnErrCnt;
    }

    public synchronized String getCurrentServer() {
        return servers[serverIndex];
    }

    public synchronized String getListenerUrl() {

        return String.format("https://%s/hxlistener", getCurrentServer());
    }

    public synchronized String getListenerUrlFor(String host) {

        return String.format("https://%s/hxlistener", host);
    }

}
