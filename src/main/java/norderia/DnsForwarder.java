/*
 * Counts kinds of DNS events through one shared instance: callers bump individual counters, and
 * flush writes all six values in one log line and then zeroes them.
 */
package norderia;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnsForwarder extends Thread {

    private static DnsForwarder instance = null;
    private Logger logger = null;
    private int udpCount = 0;
    private int aclDropCount = 0;
    private int queryCount = 0;
    private int customCount = 0;
    private int authRedirectCount = 0;
    private int authDropCount = 0;

    private DnsForwarder() {
        logger = LoggerFactory.getLogger(getClass());
    }

    public static DnsForwarder getInstance() {
        if (instance == null) {
            instance = new DnsForwarder();
        }
        return instance;
    }

    public void incUdp() {
        udpCount++;
    }

    public void incAclDrop() {
        aclDropCount++;
    }

    public void incQuery() {
        queryCount++;
    }

    public void incCustom() {
        customCount++;
    }

    public void incAuthRedirect() {
        authRedirectCount++;
    }

    public void incAuthDrop() {
        authDropCount++;
    }

    /**
     * Zeroes all six counters together, so each window starts from the same point.
     */
    private void reset() {
        udpCount = 0;
        aclDropCount = 0;
        queryCount = 0;
        customCount = 0;
        authRedirectCount = 0;
        authDropCount = 0;
    }

    /**
     * Logs before resetting, so each line covers exactly the events counted since the previous
     * flush.
     */
    public void flush() {
        logger.info("DnsStats.flush, udpCnt = {}, aclDropCnt = {}, queryCnt = {}, customCnt = {}, authRediCnt = {}, authDropCnt = {}", udpCount, aclDropCount, queryCount, customCount, authRedirectCount, authDropCount);
        reset();
    }
}
