package norderia;

import static norderia.TestStandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Type;

/**
 * The service as it starts, against the filtering server and LAN DNS stand-ins.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceTest {
    /**
     * The tests share one service and run in order. Test 2 counts on the resolve made in test 1,
     * and test 5 stops the service.
     */
    static Filter filter;
    static Path home;
    static Process service;

    @BeforeAll
    static void start() throws Exception {
        startLanDns();
        filter = new Filter().start();
        home = serviceHome();
        service = startService(home);
        waitForPolicy(home);
    }

    /**
     * Test 5 normally stops the service; this only kills it when an earlier failure left it
     * running.
     */
    @AfterAll
    static void stop() throws Exception {
        if (service.isAlive()) {
            service.destroyForcibly().waitFor();
        }
        filter.stop();
    }

    @Test
    @Order(1)
    void allowedAndBlockedNamesAreFilteredThroughTheServer() throws Exception {
        assertEquals("198.51.100.10", answer("allowed.example", Type.A));
        assertEquals(java.net.InetAddress.getByName("2001:db8::10").getHostAddress(), answer("allowed.example", Type.AAAA));
        // The AAAA query is type=28, so only the A query is counted here.
        assertEquals(1, filter.count("resolve name=allowed.example type=1 via"));
        // The block answer is the configured server address, and serviceHome sets that to
        // 127.0.0.1.
        assertEquals("127.0.0.1", answer("blocked.example", Type.A));
        assertEquals("127.0.0.1", answer("www.blocked.example", Type.A));
        assertEquals("127.0.0.1", answer("tom&jerry.blocked.example", Type.A));
        assertEquals("::ffff:127.0.0.1", answer("blocked.example", Type.AAAA));
    }

    @Test
    @Order(2)
    void aRepeatedQueryIsAnsweredFromTheCache() {
        assertEquals("198.51.100.10", answer("allowed.example", Type.A));
        assertEquals("198.51.100.10", answer("allowed.example", Type.A));
        // The count is still 1 from test 1, so both repeats came from the cache. The trailing
        // space keeps type=15 or type=16 lines from matching.
        assertEquals(1, filter.count("resolve name=allowed.example type=1 "));
    }

    @Test
    @Order(3)
    void localNamesAndOtherTypesGoToTheLanDns() {
        // Names in local_domain, single-label names, and MX or TXT queries all go to the LAN DNS.
        // Type 65 gets REFUSED.
        assertEquals("198.51.100.20", answer("printer.corp.example", Type.A));
        assertEquals("198.51.100.21", answer("nas", Type.A));
        assertEquals("198.51.100.22", answer("intranet.policy.example", Type.A));
        assertEquals("10 mail.allowed.example.", answer("allowed.example", Type.MX));
        assertEquals("\"v=spf1 -all\"", answer("allowed.example", Type.TXT));
        assertEquals("127.0.0.1", answer("localhost", Type.A));
        assertEquals(Rcode.REFUSED, query("allowed.example", 65).getRcode());
        // These are summed so that any one of them reaching the filter fails the test.
        assertEquals(0, filter.count("resolve name=printer") + filter.count("resolve name=nas")
                + filter.count("resolve name=intranet") + filter.count("type=15") + filter.count("type=16"));
    }

    @Test
    @Order(4)
    void theLanDnsServesAgainAfterFiveErrors() throws Exception {
        // Kills the LAN DNS by the pid its start script wrote.
        ProcessHandle.of(Long.parseLong(read(Paths.get("/run/nxlan-dnsmasq.pid")).trim())).ifPresent(ProcessHandle::destroy);
        for (int i = 0; i < 5; i++) {
            new Thread(() -> query("nas", Type.A)).start();
        }
        // Splitting gives n+1 pieces for n occurrences, so a length above 5 means at least five
        // logged errors.
        waitFor("five LAN DNS errors", 20, () -> read(home.resolve("out.log")).split("Request.handleException").length > 5);
        startLanDns();
        // After the restart, the LAN DNS must answer again; five errors must not leave it switched
        // off.
        assertEquals("198.51.100.21", answer("nas", Type.A));
    }

    @Test
    @Order(5)
    void startsWithASignalAndEndsOnTheStopFile() throws Exception {
        assertTrue(filter.output().contains("signal domain=start.signal.vendor.example"));
        // Reading -1 means the proxy port accepted the connection and closed it within the
        // 2-second timeout.
        try (Socket poll = new Socket("127.0.0.1", Constants.LOCAL_PROXY_PORT)) {
            poll.setSoTimeout(2000);
            assertEquals(-1, poll.getInputStream().read());
        }
        // Writing stop.tmp must end the service with exit 0, and the service removes the file.
        assertEquals(0, stopService(home, service));
        assertTrue(filter.output().contains("signal domain=stop."));
        assertFalse(Files.exists(home.resolve("stop.tmp")));
    }
}
