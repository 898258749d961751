// Stand-in for the filtering server, which can't be had here. Serves what the client calls, over
// HTTPS on 127.0.0.1 with a self-signed certificate, from the settings and data files in the
// folder given as its argument (server.properties, blocklist.txt, policy.json), re-read on each
// request:
//   /hxlistener?action=HX&domain=D&token=T&uname=U   signals: one IPv4 address as text
//   /hxlistener?action=/NXP&token=T                  the policy JSON
//   /resolve?name=N&type=T&token=T                   DNS over HTTPS JSON; names not on the block
//                                                    list are resolved by asking the LAN DNS
// Each request is logged on standard output.
package filterserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class FilterServer {
    static final String LOGIN_ERROR_IP = "127.100.100.1";
    static final String OK_IP = "127.100.100.100";
    static final String BLOCKED_A = "127.100.100.3";
    static final String BLOCKED_AAAA = "::ffff:7f64:6403";

    private final File dir;

    FilterServer(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        FilterServer fs = new FilterServer(new File(args.length > 0 ? args[0] : "stubs/filterserver"));
        int port = Integer.parseInt(fs.settings().getProperty("port", "443"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/hxlistener", ex -> fs.reply(ex, fs.listener(params(ex))));
        server.createContext("/resolve", ex -> fs.reply(ex, fs.resolve(params(ex))));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        log("listening on https://127.0.0.1:" + port + " with data from " + fs.dir);
    }

    static synchronized void log(String line) {
        System.out.println("FilterServer: " + line);
        System.out.flush();
    }

    private static SSLContext selfSignedContext() throws Exception {
        File ks = new File(System.getProperty("java.io.tmpdir"), "filterserver-" + ProcessHandle.current().pid() + ".p12");
        ks.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "filter", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=filter.example", "-validity", "365", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    Properties settings() throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "server.properties"))) {
            props.load(in);
        }
        return props;
    }

    private static Map<String, String> params(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private void reply(HttpExchange ex, String body) {
        try (OutputStream out = ex.getResponseBody()) {
            byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 403 : 200, body == null ? -1 : data.length);
            out.write(data);
        } catch (Exception e) {
            log("error " + e);
        }
    }

    String listener(Map<String, String> p) {
        try {
            Properties s = settings();
            boolean tokenOk = s.getProperty("token", "").equals(p.get("token"));
            if ("/NXP".equals(p.get("action"))) {
                log("policy token " + (tokenOk ? "ok" : "refused"));
                return tokenOk ? Files.readString(new File(dir, "policy.json").toPath()) : null;
            }
            String domain = p.getOrDefault("domain", "");
            log("signal domain=" + domain + " uname=" + p.getOrDefault("uname", ""));
            if (!tokenOk) {
                return LOGIN_ERROR_IP;
            }
            return domain.equals(s.getProperty("version_domain")) ? s.getProperty("version") : OK_IP;
        } catch (Exception e) {
            log("error " + e);
            return null;
        }
    }

    private boolean isBlocked(String name) throws Exception {
        List<String> list = Files.readAllLines(new File(dir, "blocklist.txt").toPath());
        for (String entry : list) {
            entry = entry.trim();
            if (!entry.isEmpty() && !entry.startsWith("#") && (name.equals(entry) || name.endsWith("." + entry))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject record(String name, int type, long ttl, String data) {
        JSONObject r = new JSONObject();
        r.put("name", name);
        r.put("type", (long) type);
        r.put("TTL", ttl);
        r.put("data", data);
        return r;
    }

    @SuppressWarnings("unchecked")
    String resolve(Map<String, String> p) {
        try {
            Properties s = settings();
            String name = p.getOrDefault("name", "");
            name = name.endsWith(".") ? name : name + ".";
            int type = Integer.parseInt(p.getOrDefault("type", "1"));
            String bare = name.substring(0, name.length() - 1).toLowerCase();
            JSONObject json = new JSONObject();
            json.put("AD", false);
            json.put("CD", false);
            JSONArray answer = new JSONArray();
            json.put("Answer", answer);
            if (!s.getProperty("token", "").equals(p.get("token"))) {
                log("resolve name=" + bare + " type=" + type + " login error");
                json.put("Status", 0L);
                answer.add(record(name, Type.A, 60, LOGIN_ERROR_IP));
                return json.toJSONString();
            }
            if (isBlocked(bare)) {
                log("resolve name=" + bare + " type=" + type + " blocked");
                json.put("Status", 0L);
                answer.add(record(name, type, 60, type == Type.AAAA ? BLOCKED_AAAA : BLOCKED_A));
                return json.toJSONString();
            }
            log("resolve name=" + bare + " type=" + type + " via " + s.getProperty("lan_dns"));
            SimpleResolver lan = new SimpleResolver(s.getProperty("lan_dns"));
            Message response = lan.send(Message.newQuery(Record.newRecord(Name.fromString(name), type, 1)));
            json.put("Status", (long) response.getRcode());
            for (Record r : response.getSection(Section.ANSWER)) {
                answer.add(record(r.getName().toString(), r.getType(), r.getTTL(), r.rdataToString()));
            }
            return json.toJSONString();
        } catch (Exception e) {
            log("error " + e);
            return null;
        }
    }
}
