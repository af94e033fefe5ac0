/*
 * Stands in for the business's own API (app.company.example), which tests cannot reach. A small
 * HTTPS server on 127.0.0.1:443 that answers only from data the test adds: the device message feed
 * (GET /api/device_feed.php?after=N, Bearer token) and the contact events
 * (GET /wp-json/bazmara/v1/contacts?since=S&limit=L, X-Bazmara-Key); anything else is 404. The TLS
 * key comes from the PKCS12 file named by system property stub.tls.keystore (password changeit).
 * One shared instance per JVM; start() is idempotent and reset() clears data between tests.
 */
package companyapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CompanyApiServer {
    private static CompanyApiServer shared;

    /** Path (with query) of every request received, oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> tokens = new HashSet<>();
    private final TreeMap<Long, String[]> messages = new TreeMap<>();
    private final List<Object[]> events = new ArrayList<>();
    private String key;

    private CompanyApiServer() { }

    public static synchronized CompanyApiServer start() {
        if (shared != null) return shared;
        CompanyApiServer s = new CompanyApiServer();
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("stub.tls.keystore"))) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            // Not pinned to SunJSSE: with Conscrypt first (Robolectric), SunJSSE fails in NamedGroup.<clinit>.
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(tls));
            http.createContext("/", s::handle);
            Thread t = new Thread(http::start); // the dispatcher inherits daemon, so the JVM can exit
            t.setDaemon(true);
            t.start();
            t.join();
        } catch (Exception e) {
            throw new IllegalStateException("stub API server did not start", e);
        }
        return shared = s;
    }

    public synchronized void addToken(String token) { tokens.add(token); }
    public synchronized void addMessage(long id, String title, String body) { messages.put(id, new String[]{title, body}); }
    public synchronized void setKey(String k) { key = k; }
    public synchronized void addEvent(String id, long ts, String event, String page) { events.add(new Object[]{id, ts, event, page}); }

    public synchronized void reset() {
        tokens.clear();
        messages.clear();
        events.clear();
        key = null;
        requests.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestURI().toString());
        int code = 404;
        String body = "{\"ok\":false,\"error\":\"not_found\"}";
        try {
            synchronized (this) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                if (ex.getRequestMethod().equals("GET") && path.equals("/api/device_feed.php")) {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                        code = 401;
                        body = "{\"ok\":false,\"error\":\"unauthorized\"}";
                    } else {
                        long after = Long.parseLong(q.getOrDefault("after", "0"));
                        StringBuilder sb = new StringBuilder("{\"ok\":true,\"items\":[");
                        for (Map.Entry<Long, String[]> m : messages.tailMap(after, false).entrySet()) {
                            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                            sb.append("{\"id\":").append(m.getKey()).append(",\"title\":").append(str(m.getValue()[0]))
                              .append(",\"body\":").append(str(m.getValue()[1])).append('}');
                        }
                        code = 200;
                        body = sb.append("],\"last\":").append(messages.isEmpty() ? after : messages.lastKey()).append('}').toString();
                    }
                } else if (ex.getRequestMethod().equals("GET") && path.equals("/wp-json/bazmara/v1/contacts")) {
                    String k = ex.getRequestHeaders().getFirst("X-Bazmara-Key");
                    if (k == null) {
                        code = 401;
                        body = "{\"code\":\"no_key\"}";
                    } else if (!k.equals(key)) {
                        code = 403;
                        body = "{\"code\":\"bad_key\"}";
                    } else {
                        long since = Long.parseLong(q.getOrDefault("since", "0"));
                        long limit = Long.parseLong(q.getOrDefault("limit", "500"));
                        List<Object[]> sorted = new ArrayList<>(events);
                        sorted.sort((a, b) -> Long.compare((Long) a[1], (Long) b[1]));
                        StringBuilder sb = new StringBuilder("{\"items\":[");
                        for (Object[] e : sorted) {
                            if ((Long) e[1] <= since || limit-- <= 0) continue;
                            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                            sb.append("{\"id\":").append(str((String) e[0])).append(",\"ts\":").append(e[1])
                              .append(",\"event\":").append(str((String) e[2])).append(",\"page\":").append(str((String) e[3])).append('}');
                        }
                        code = 200;
                        body = sb.append("]}").toString();
                    }
                }
            }
        } catch (RuntimeException e) {
            code = 400;
            body = "{\"ok\":false,\"error\":\"bad_request\"}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String str(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
