/*
 * Background thread that chooses and maintains the upstream DNS server used to answer queries.
 * resolveAsync sends each request either to the plain resolver or, after maxErrCnt reported errors
 * and only when no local DNS is configured, to a DNS-over-HTTPS resolver. run looks for a local
 * DNS server from policy, the system setting, a probe program or a system DNS rerun, then repeats
 * the search every 60 seconds, rechecks auto-switch, and clears the error count once the plain
 * resolver answers again. Resolver swaps and sends share the instance lock, so a send never sees a
 * half-changed resolver.
 */
package norderia.dispatch;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import java.util.HashMap;
import java.util.Map;

import norderia.Account;
import norderia.AppPaths;
import norderia.Constants;
import norderia.NetworkConfig;
import norderia.PolicyThread;
import norderia.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;

public class LocalResolver extends Thread {
    private static LocalResolver instance = null;
    private Logger logger = null;

    private Account config = null;

    PolicyThread policy = null;

    private Resolver resolver = null;
    private final int timeoutSec = 6;

    /**
     * True only for the duration of a findLocalDns search.
     */
    public boolean searching = false;
    /**
     * Address the plain resolver points at, after setResolver has replaced any loopback or invalid
     * address.
     */
    private String localDnsIp = "";

    /**
     * True when the current local DNS answered the policy's auto-switch domain with
     * Constants.OK_IP, meaning filtering is left to that server.
     */
    public boolean autoSwitchOn = false;
    /**
     * Public DNS addresses that checkAutoSwitch has ruled out; only the keys matter, and this
     * class never removes them.
     */
    public Map<String, String> ignoredDnsIps = null;

    /**
     * Errors reported through incErrCnt; at maxErrCnt (5) resolveAsync turns to DoH, and run
     * resets the count once the plain resolver works.
     */
    private int errCnt = 0;
    private final int maxErrCnt = 5;

    private DohResolver dohResolver = null;
    private final String dohUrl = "https://dns.google/dns-query";

    private LocalResolver() {
        logger = LoggerFactory.getLogger(this.getClass());
        config = Account.getInstance();
        policy = PolicyThread.getInstance();
        ignoredDnsIps = new HashMap<>();

        // With a configured local DNS, the DoH resolver is never created, and resolveAsync keeps
        // to the local resolver.
        if (config.isLocalDnsValid()) {
            logger.info("LocalResolver.LocalResolver, We have a local DNS from cfg.properties.");
            setResolver(config.localDns);

            return;
        }

        // Without a configured local DNS, start on Google DNS and prepare a DoH resolver, sending
        // by POST with the same 6-second timeout, for fallback.
        setResolver(Constants.GOOGLE_DNS_IP);

        dohResolver = new DohResolver(dohUrl);
        dohResolver.setTimeout(timeoutSec);
        dohResolver.setUsePost(true);
    }

    public static LocalResolver getInstance() {
        if (instance == null) instance = new LocalResolver();

        return instance;
    }

    private synchronized void setResolver(String ip) {
        // The check uses the requested address before substitution, so a loopback or invalid
        // request rebuilds a Google DNS resolver even when one is already set.
        if (ip.equals(localDnsIp)) {
            logger.info("LocalResolver.setResolver, It's already {}.", ip);
            return;
        }

        try {
            // if it's a localhost or invalid ip, we use GoogleDNS as a local resolver.
            if (ip.startsWith("127.") || !LibNet.isValidIp(ip)) ip = Constants.GOOGLE_DNS_IP;

            resolver = new SimpleResolver(ip);
            localDnsIp = ip;

            if (!config.quietMode)
                logger.info("LocalResolver.setResolver, Local resolver IP = {}.", ip);

            resolver.setTimeout(timeoutSec);
        }
        catch (Exception e1) {
            // A resolver that cannot be built ends the whole process with status -1.
            logger.error("LocalResolver.sendResolver, {}", e1.toString());
            System.exit(-1);
        }
    }

    public synchronized void incErrCnt() {
        // Logs the count as it was before this increment.
        logger.debug("LocalResolver.incErrCnt, errCnt = {}.", errCnt);

        errCnt++;
    }

    private synchronized void resetErrCnt() {
        logger.debug("LocalResolver.resetErrCnt, errCnt = {}.", errCnt);
        errCnt = 0;
    }

    public synchronized boolean isFallbackToDoh() {
        return errCnt >= maxErrCnt;
    }

    public synchronized void resolveAsync(Request req) {

        // DoH is used only when the constructor created it and at least 5 errors were counted;
        // otherwise the request is flagged as fallback and goes to the plain resolver. Either way
        // the request object is also the listener that receives the answer.
        if (dohResolver != null && isFallbackToDoh()) {
            logger.debug("LocalResolver.sendAsync, We use DoH resolver as errCnt = {}.", errCnt);
            dohResolver.sendAsync(req.query, req);
            return;
        }

        req.fallback = true;

        resolver.sendAsync(req.query, req);
    }

    private boolean isNotOurDns(String dnsIp) {
        // get response from a DNS server
        try {
            Message query =  MessageUtil.buildQuery("check.service.example");

            SimpleResolver resolver = new SimpleResolver(dnsIp);
            resolver.setTimeout(timeoutSec);

            Message response = resolver.send(query);
            if (response.getRcode() == Rcode.NOERROR) {
                Record[] arr = response.getSectionArray(Section.ANSWER);
                if (arr != null && arr.length > 0) {
                    System.out.println(arr[0]);
                }
            }
        }
        catch (Exception e1) {}

        return false;

    }

    private void checkAutoSwitch() {
        // With uaBlock off in policy, auto-switch is forced off without sending any query.
        if (!policy.uaBlock) {
            logger.debug("LocalResolver.chkAutoSwitch, Auto-switch has been turned off.");
            autoSwitchOn = false;
            return;
        }

        // For an ignored address the method returns without touching autoSwitchOn, which keeps its
        // last value.
        if (ignoredDnsIps.containsKey(localDnsIp)) {
            return;
        }

        // We will trust the private DNS server.
        // But for a public DNS server, we will check if it's our DNS.
        if (!LibNet.isPrivateIp(localDnsIp) && !isNotOurDns(localDnsIp)) {
            logger.info("LocalResolver.chkAutoSwitch, Public DNS but it's not ours, dnsIp = {}.", localDnsIp);

            // Remembering the address makes later checks return early instead of querying it
            // again.
            ignoredDnsIps.put(localDnsIp, "");
            autoSwitchOn = false;
            return;
        }

        try {
            // Asks the current resolver for the policy's domain; only a first answer equal to
            // Constants.OK_IP turns auto-switch on, and any other answer, an empty result or an
            // exception falls through to off.
            Message query =  MessageUtil.buildQuery(policy.getAdText());

            Message response = resolver.send(query);

            if (response.getRcode() == Rcode.NOERROR) {
                Record[] arr = response.getSectionArray(Section.ANSWER);
                if (arr != null && arr.length > 0) {
                    String domain2ip = arr[0].rdataToString();

                    if (Lib.isNotEmpty(domain2ip) && domain2ip.equals(Constants.OK_IP)) {
                        logger.info("LocalResolver.chkAutoSwitch, Auto-switch domain has been found. We yield filtering to local server, dnsIp = {}.", localDnsIp);

                        autoSwitchOn = true;

                        return;
                    }
                }

            }
        }
        catch (Exception e1) {}

        logger.info("LocalResolver.chkAutoSwitch, There's no Auto-switch domain found. We do filtering by ourselves.");
        autoSwitchOn = false;
    }

    private boolean canResolveGoogle() {
        try {
            // Any response with at least one answer record counts, whatever its rcode; run uses
            // this to end the DoH fallback.
            Message query = MessageUtil.buildQuery("google.com");

            Message response = resolver.send(query);
            Record[] arr = response.getSectionArray(Section.ANSWER);
            if (arr == null || arr.length <= 0) return false;

            return true;
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }

        return false;
    }

    private boolean isResolverWorking(String ip) {
        try {
            SimpleResolver resolver = new SimpleResolver(ip);
            // Uses a 2-second timeout; any reply, even one with an error rcode, counts as working
            // because only an exception gives false.
            resolver.setTimeout(2);

            resolver.send(MessageUtil.buildQuery("localhost"));

            return true;
        }
        catch (Exception e1) {}

        return false;
    }

    private String findDnsByNxProbe(String probe) {

        String output = NetworkConfig.runProcess(probe, 6000, "123465", "--query", "--timeout", "6");
        String[] lines = output.split("\n");

        for (String line : lines) {
            line = line.trim();

            String keyword = "Domain Name Server Option";
            if (!line.contains(keyword)) continue;
            logger.info("LocalResolver.findLocalDnsByNxProbe, line = " + line);

            String seps[] = line.split(":");
            if (seps.length < 2) continue;

            String ip = seps[1].split(",")[0].trim();

            if (LibNet.isValidIp(ip)) return ip;
        }

        return "";
    }

    private void findDnsByDhcp(boolean once) {
        // Tries three sources in order: the system's current resolver, the probe program on
        // Windows or macOS, and, only when once is true, a rerun of the system DNS setup followed
        // by a second read.
        String curIp = NetworkConfig.getResolverIp();

        logger.info("LocalResolver.findLocalDnsIpByDhcp, Current system DNS IP = {}.", curIp);

        // check if current IP is available
        if (!curIp.startsWith("127.")) {
            logger.info("LocalResolver.findLocalDnsIpByDhcp, It's not started with '127.'. We try to use it, curIp = {}.", curIp);
            if (isResolverWorking(curIp)) {
                logger.info("LocalResolver.findLocalDnsIpByDhcp, New local DNS server = {}.", curIp);
                setResolver(curIp);

                return;
            }

            logger.info("LocalResolver.findLocalDnsIpByDhcp, But it doesn't work for us.");
        }

        logger.debug("LocalResolver.findLocalDnsIpByDhcp, We will try to find it by NxProbe.");
        String ipByNxProbe = "";
        if (Lib.isWindows()) {
            ipByNxProbe = findDnsByNxProbe(AppPaths.binDir + "/nxprobe.exe");
        }
        else if (Lib.isMacOs()) {
            ipByNxProbe = findDnsByNxProbe(AppPaths.binDir + "/nxprobe");
        }

        // The probe result is taken without a working check, and an address equal to the current
        // one counts as not found.
        if (LibNet.isValidIp(ipByNxProbe) && !ipByNxProbe.equals(localDnsIp)) {
            setResolver(ipByNxProbe);
            logger.info("LocalResolver.findLocalDnsIpByDhcp, We found a DNS server by NxProbe. New local DNS server = {}.", ipByNxProbe);

            if (!Lib.isWindows()) config.loadWinLocalDomain();

            return;
        }

        // Periodic calls pass once = false, so the system DNS setup is rerun only by the first
        // search in run.
        if (!once) return;

        logger.debug("LocalResolver.findLocalDnsIpByDhcp, We will try to find it by doing system DHCP process.");

        if (Lib.isWindows())
            Lib.systemOutput(new String[] {"cmd", "/c", AppPaths.unDnsScript});
        else if (Lib.isMacOs()) {
            NetworkConfig.restoreDns();
        }

        // Gives the system time to apply the new setting before it is read again.
        Lib.sleep(2000); // wait for '2' seconds

        String ipByDhcp = NetworkConfig.getResolverIp();
        logger.info("LocalResolver.findLocalDnsIpByDhcp, Current system DNS IP by DHCP = {}.", ipByDhcp);
        if (LibNet.isValidIp(ipByDhcp) && !ipByDhcp.equals(localDnsIp)) {
            setResolver(ipByDhcp);
            logger.info("LocalResolver.findLocalDnsIpByDhcp, DHCP process has been finished. New local DNS server = {}.", ipByDhcp);
        }
    }

    private boolean findDnsByPolicy() {
        String[] dnsArr = policy.getDnsServers();
        if (dnsArr == null || dnsArr.length == 0) return false;

        for (String dnsIp : dnsArr) {

            // The first policy server that is a valid IP and replies wins; already being on it
            // still returns true, so the DHCP path is skipped.
            if (LibNet.isValidIp(dnsIp) && isResolverWorking(dnsIp)) {
                if (dnsIp.equals(localDnsIp)) {
                    logger.debug("LocalResolver.findLocalDnsIpByPolicy, Local DNS server is already {}.", dnsIp);
                    return true;
                }

                setResolver(dnsIp);
                logger.info("LocalResolver.findLocalDnsIpByPolicy, New local DNS server = {}.", dnsIp);

                return true;
            }

        }

        return false;
    }

    private void findLocalDns(boolean once) {
        if (config.isLocalDnsValid()) {
            logger.debug("LocalResolver.findLocalDnsIp, We don't need to find a local DNS. We already have it from cfg.properties.");
            return;
        }

        searching = true;

        // Policy servers take precedence; the system, probe and DHCP sources are tried only when
        // none of them replies.
        if (!findDnsByPolicy()) findDnsByDhcp(once);

        searching = false;
    }

    @Override
    public void run() {
        // The first search may rerun the system DNS setup; the second, after 10 seconds, cannot,
        // and auto-switch is checked only after both.
        findLocalDns(true);

        Lib.sleep(10000);

        findLocalDns(false);

        checkAutoSwitch();

        while (true) {
            Lib.sleep(60000); // every 60 seconds

            findLocalDns(false);

            checkAutoSwitch();

            // DoH stays in use until the plain resolver answers google.com again, which resets the
            // count to zero.
            if (isFallbackToDoh() && canResolveGoogle()) {
                resetErrCnt();
            }
        }
    }

}
