package norderia;

import static norderia.TestStandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.Type;

/**
 * The service with filtering off, with auto-switch, with the filtering server down, and its
 * self-test.
 */
class ServiceModesTest {

    @BeforeAll
    static void lanDns() throws Exception {
        startLanDns();
    }

    @Test
    void filteringOffSendsEveryQueryToTheLanDns() throws Exception {
        Filter filter = new Filter().policy("{\"ef\": false, \"ld\": [], \"ad\": \"autoswitch.lan.example\"}").start();
        Path home = serviceHome();
        Process service = startService(home);
        try {
            waitForPolicy(home);
            assertEquals("198.51.100.30", answer("blocked.example", Type.A));
            assertEquals("198.51.100.10", answer("allowed.example", Type.A));
            assertEquals(0, filter.count("resolve name="));
        } finally {
            stopService(home, service);
            filter.stop();
        }
    }

    @Test
    void autoSwitchYieldsFilteringToTheLanDns() throws Exception {
        Filter filter = new Filter().policy("{\"ef\": true, \"ua\": true, \"ad\": \"autoswitch.lan.example\"}").start();
        Path home = serviceHome();
        Process service = startService(home);
        try {
            waitForPolicy(home);
            // This is polled rather than asserted once, since the LAN DNS answer only appears
            // after the service acts on the fetched policy.
            waitFor("auto-switch", 40, () -> answer("blocked.example", Type.A).equals("198.51.100.30"));
            assertTrue(read(home.resolve("log/norderia.log")).contains("Auto-switch domain has been found"));
        } finally {
            stopService(home, service);
            filter.stop();
        }
    }

    @Test
    void withTheServerDownTheLastPolicyAndTheLanDnsServe() throws Exception {
        Path home = serviceHome();
        String last = "{\"ef\": true, \"sb\": true, \"up\": 600, \"ld\": []}";
        // lastpolicy.txt holds the policy Base64-encoded. No filter is running yet, so the service
        // has to fall back to this file.
        Files.writeString(home.resolve("conf/lastpolicy.txt"), Base64.getEncoder().encodeToString(last.getBytes()));
        Process service = startService(home);
        Filter filter = new Filter();
        try {
            waitFor("the saved policy", 20,
                    () -> read(home.resolve("log/norderia.log")).contains("We use the policy from lastpolicy.txt"));
            // While the filter is still down, allowed names are answered through the LAN DNS.
            assertEquals("198.51.100.10", answer("allowed.example", Type.A));
            filter.start();
            assertEquals("0.0.0.0", answer("blocked.example", Type.A));
        } finally {
            stopService(home, service);
            filter.stop();
        }
    }

    /**
     * Runs "Main -t" in the given home and returns its combined output; the exit code tells which
     * check failed.
     */
    private static String selfTest(Path home, int exitCode) throws Exception {
        File out = home.resolve("test.out").toFile();
        assertEquals(exitCode, java(home, out, "norderia.Main", "-t").waitFor());
        return read(out.toPath());
    }

    @Test
    void selfTestReportsInvalidConfigSuccessLoginAndConnectionErrors() throws Exception {
        // The exit codes checked are 255 for invalid config, 254 for connection error, 253 for
        // login error and 0 for success. The 254 case runs before any filter is started.
        assertTrue(selfTest(home(""), 255).contains("Invalid config values!"));
        Path good = serviceHome();
        assertTrue(selfTest(good, 254).contains("Connection error! IP = 127.0.0.1"));
        Filter filter = new Filter().start();
        try {
            assertTrue(selfTest(good, 0).contains("Test succeed!"));
            // wrong123 passes the token format check, so it is the login itself that fails.
            Path wrong = home("server=127.0.0.1\ntoken=wrong123\nlocal_dns=10.53.0.53\n");
            assertTrue(selfTest(wrong, 253).contains("Login error! IP = 127.0.0.1"));
        } finally {
            filter.stop();
        }
    }
}
