package norderia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.jahastech.jahaslib.LibFile;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;

/**
 * Starts the stand-ins and the programs in child processes, as the README starts them.
 */
public class TestStandIns {
    /**
     * The relative paths below, such as stubs/ and home/, assume the tests run from the project
     * root.
     */
    static final Path ROOT = Paths.get("").toAbsolutePath();
    static final String TOKEN = "demo1234";

    /**
     * Runs with the same JVM and classpath as the tests, with stderr merged into the out file. A
     * null home leaves NX_HOME as inherited.
     */
    static Process java(Path home, File out, String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
        if (home != null) {
            pb.environment().put("NX_HOME", home.toString());
        }
        return pb.start();
    }

    /**
     * Polls every 200 ms and fails, naming what it waited for, after the deadline. A supplier that
     * throws ends the wait at once.
     */
    static void waitFor(String what, long seconds, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(200);
        }
    }

    static String read(Path file) {
        return LibFile.readTextFile(file.toString());
    }

    static void startLanDns() throws Exception {
        // waitFor means the script must return; a non-zero exit fails the test.
        Process p = new ProcessBuilder("bash", "stubs/landns/start.sh").inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    /** The filtering server stand-in, on a copy of its data folder. */
    static class Filter {
        final Path dir;
        final Path log;
        Process process;

        /**
         * Each Filter works on its own temporary copy, so policy() can rewrite policy.json without
         * touching the stubs folder.
         */
        Filter() throws Exception {
            dir = Files.createTempDirectory("filter");
            log = dir.resolve("out.log");
            for (String f : new String[]{"server.properties", "blocklist.txt", "policy.json"}) {
                Files.copy(ROOT.resolve("stubs/filterserver/" + f), dir.resolve(f));
            }
        }

        Filter policy(String json) throws Exception {
            Files.writeString(dir.resolve("policy.json"), json);
            return this;
        }

        Filter start() throws Exception {
            process = java(null, log.toFile(), "filterserver.FilterServer", dir.toString());
            // The filter counts as ready once its log contains "listening".
            waitFor("filter stand-in", 30, () -> output().contains("listening"));
            return this;
        }

        String output() {
            return read(log);
        }

        int count(String text) {
            // Pattern.quote makes "." and "=" literal. With limit -1, n occurrences give n+1
            // pieces even at the end: "a x b x" split on "x" gives 3 pieces, so the count is 2.
            return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
        }

        /**
         * Calling stop() before start() does nothing.
         */
        void stop() throws Exception {
            if (process != null) {
                process.destroy();
                process.waitFor(10, TimeUnit.SECONDS);
            }
        }
    }

    /** A home for the program with its own cfg.properties. */
    static Path home(String cfg) throws Exception {
        Path home = Files.createTempDirectory("nxhome");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[]{"conf/cfg.default", "conf/log4j.default", "conf/appname", "nxd16.png"}) {
            Files.copy(ROOT.resolve("home/" + f), home.resolve(f));
        }
        // Written after the defaults are copied, so cfg.properties always holds exactly the given
        // text.
        Files.writeString(home.resolve("conf/cfg.properties"), cfg);
        return home;
    }

    static Path serviceHome() throws Exception {
        return home("server=127.0.0.1\ntoken=" + TOKEN + "\nlocal_dns=10.53.0.53\nlocal_domain=corp.example\n");
    }

    /** Starts the service and waits until it answers on 127.0.0.1:53. */
    static Process startService(Path home) throws Exception {
        Process p = java(home, home.resolve("out.log").toFile(), "norderia.Main");
        waitFor("the service on port 53", 30, () -> {
            // If the service dies early, this fails at once with its output instead of waiting the
            // full 30 seconds.
            assertTrue(p.isAlive(), () -> "service ended: " + read(home.resolve("out.log")));
            // query gives null only on a timeout or error, so any reply, even an error code,
            // counts as up.
            return query("localhost", 1) != null;
        });
        return p;
    }

    /** Waits until the service has fetched the policy; it saves it just before reading it. */
    static void waitForPolicy(Path home) throws Exception {
        waitFor("the policy", 20, () -> Files.exists(home.resolve("conf/lastpolicy.txt")));
        // This pause covers the gap between the file being saved and the policy being read.
        Thread.sleep(300);
    }

    static int stopService(Path home, Process p) throws Exception {
        Files.writeString(home.resolve("stop.tmp"), "");
        // The service gets 15 seconds to exit on its own and is then killed; exitValue then
        // reports the kill's code.
        if (!p.waitFor(15, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        return p.exitValue();
    }

    static Message query(String name, int type) {
        try {
            SimpleResolver r = new SimpleResolver("127.0.0.1");
            r.setTimeout(java.time.Duration.ofSeconds(3));
            return r.send(Message.newQuery(Record.newRecord(Name.fromString(name + "."), type, DClass.IN)));
        } catch (Exception e) {
            return null;
        }
    }

    /** The first answer's data, "" when there is none. */
    static String answer(String name, int type) {
        Message m = query(name, type);
        Record[] rs = m == null ? new Record[0] : m.getSectionArray(Section.ANSWER);
        return rs.length == 0 ? "" : rs[0].rdataToString();
    }
}
