package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * In-process stand-in for every server the app talks to, for tests and local runs. It listens on
 * the addresses stubs/hosts gives the app's host names (run the JVM with -Djdk.net.hosts.file),
 * http on 80 and https on 443 with the key of javax.net.ssl.trustStore, and routes by Host header.
 * Content comes from the data folder, from the setters below and from what the app sends.
 */
public final class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** JVM-wide key of the running server's closer (java.lang types are shared by all sandboxes). */
    private static final String RUNNING = "stubserver.running";
    private static StubServer instance;
    private final AutoCloseable closer = this::stop;

    final File dataDir;
    private final Map<String, String> overrides = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService pool;

    final PushStub push = new PushStub();
    final DromStub drom = new DromStub(this);
    final MapStub map = new MapStub(this);
    final CmtStub cmt = new CmtStub(this);

    private volatile String updateRule;
    private volatile String updateText;
    private final List<String> versionChecks = new CopyOnWriteArrayList<>();

    interface Route {
        void handle(Req r) throws Exception;
    }

    private StubServer(File dataDir) {
        this.dataDir = dataDir;
        routes.put("push.example", push::handle);
        routes.put("devpush.example", push::handle);
        routes.put("updateservice.example", this::version);
        routes.put("updateservice.dev.example", this::version);
        routes.put("api.service.example", drom::api);
        routes.put("feedback.service.example", drom::feedback);
        routes.put("schedule.example", drom::schedule);
        routes.put("api.map.example", map::api);
        routes.put("tracker.example", map::tracker);
        routes.put("www.portal.example", map::gas);
        routes.put("wms.map.example", map::tiles);
        routes.put("mobiledb.map.provider.example", map::offlineMap);
        routes.put(CmtStub.HOST, cmt::handle);
        routes.put(CmtStub.DEV_HOST, cmt::handle);
    }

    /** Starts the servers once (later calls return the running one) with content from dataDir. */
    public static synchronized StubServer start(File dataDir) {
        if (instance == null) {
            // each Robolectric sandbox (test config) loads its own copy of this class: the server
            // an earlier sandbox left running gives up the ports first
            Object other = System.getProperties().get(RUNNING);
            if (other instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) other).close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            StubServer s = new StubServer(dataDir);
            try {
                s.open();
            } catch (Exception e) {
                s.stop();
                throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
            }
            instance = s;
            System.getProperties().put(RUNNING, s.closer);
        }
        return instance;
    }

    /** Starts with the default data folder stubs/data. */
    public static StubServer start() {
        return start(new File("stubs/data"));
    }

    public static synchronized StubServer get() {
        return instance;
    }

    public void stop() {
        synchronized (StubServer.class) {
            for (HttpServer s : servers) {
                s.stop(0);
            }
            servers.clear();
            cmt.stopSocket();
            if (pool != null) {
                pool.shutdownNow();
            }
            if (instance == this) {
                instance = null;
            }
            System.getProperties().remove(RUNNING, closer);
        }
    }

    private void open() throws Exception {
        System.setProperty("java.awt.headless", "true");
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // one http and one https server per address the hosts file gives; port 80 of the
        // comments host is its socket.io server
        InetAddress socketAddress = InetAddress.getByName(CmtStub.HOST);
        Set<InetAddress> addresses = new LinkedHashSet<>();
        for (String host : routes.keySet()) {
            addresses.add(InetAddress.getByName(host));
        }
        for (InetAddress a : addresses) {
            if (!a.equals(socketAddress)) {
                serve(HttpServer.create(new InetSocketAddress(a, 80), 0));
            }
            HttpsServer https = HttpsServer.create(new InetSocketAddress(a, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            serve(https);
        }
        cmt.startSocket(new InetSocketAddress(socketAddress, 80));
    }

    private void serve(HttpServer s) {
        s.createContext("/", this::dispatch);
        s.setExecutor(pool);
        s.start();
        servers.add(s);
    }

    private void dispatch(HttpExchange ex) {
        Req r = new Req(ex);
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Route route = routes.get(host.toLowerCase());
            if (route == null) {
                r.send(404, "text/plain", "unknown host " + host);
            } else {
                route.handle(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                r.send(500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    // ---- data folder, with per-run replacements

    /** The text of a data file, or what a run put in its place. */
    String data(String name) throws IOException {
        String o = overrides.get(name);
        return o != null ? o : new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    JsonElement json(String name) throws IOException {
        return new JsonParser().parse(data(name));
    }

    /** Replaces the content of data file {@code name} (e.g. "ports.json") for this run. */
    public StubServer data(String name, String content) {
        overrides.put(name, content);
        return this;
    }

    /** The target/ folder (where the key store lives), for generated files. */
    static File targetDir() {
        return new File(System.getProperty("javax.net.ssl.trustStore", "target/stub.p12")).getAbsoluteFile().getParentFile();
    }

    // ---- version server (VersionInfoMethod)

    private static final Pattern VERSION = Pattern.compile("/api/v1/([^/]+)/android/version/([^/]+)/updaterule");

    private void version(Req r) throws IOException {
        Matcher m = VERSION.matcher(r.path);
        if (!"GET".equals(r.method) || !m.matches()) {
            r.send(404, "text/plain", "not found");
            return;
        }
        versionChecks.add(m.group(1) + "/" + m.group(2));
        String rule = updateRule;
        Map<String, Object> data = map("update_available", rule != null);
        if (rule != null) {
            String text = updateText != null ? updateText : data("update.txt").trim();
            data.put("rule", map("update_mode", rule, "last_version", map("update_text", text)));
        }
        r.json(map("status", "success", "data", data));
    }

    /** The update rule answered from now on: null (no update), "U" (soft) or "F" (forced); the
     * text comes from data file update.txt. */
    public StubServer setUpdateRule(String mode) {
        return setUpdateRule(mode, null);
    }

    public StubServer setUpdateRule(String mode, String text) {
        updateRule = mode;
        updateText = text;
        return this;
    }

    /** "appName/version" of every update rule request so far. */
    public List<String> versionChecks() {
        return versionChecks;
    }

    // ---- push server

    /** Registered devices by device token. */
    public Map<String, PushStub.Device> pushDevices() {
        return push.devices;
    }

    /** The path of every push server call so far, e.g. "/register" or "/subscribe/a,b". */
    public List<String> pushCalls() {
        return push.calls;
    }

    /** Channels of a registered device; empty when it is not registered. */
    public Set<String> channels(String deviceToken) {
        PushStub.Device d = push.devices.get(deviceToken);
        return d == null ? Collections.<String>emptySet() : d.channels;
    }

    // ---- drom api, feedback

    /** Replaces the news items (a JSON array of News). */
    public StubServer news(String json) {
        return data("news.json", json);
    }

    /** Replaces the port states (a JSON array of Port, [0] Crimea, [1] Caucasus). */
    public StubServer ports(String json) {
        return data("ports.json", json);
    }

    /** When on, the news call answers with the non-JSON page non_json.html. */
    public StubServer nonJsonNews(boolean on) {
        drom.nonJsonNews = on;
        return this;
    }

    /** Form fields of every feedback posted with a valid signature. */
    public List<Map<String, String>> feedback() {
        return drom.feedback;
    }

    // ---- map

    /** Every location the tracker received (VlUserLocation JSON objects). */
    public List<com.google.gson.JsonObject> trackerPosts() {
        return map.posts;
    }

    /** The offline map zip served for download (generated on first use). */
    public File offlineMapFile() throws Exception {
        return map.offlineMapZip();
    }

    /** Offline map downloads stop after {@code bytes} bytes of the file until releaseOfflineMap() or the next hold. */
    public StubServer holdOfflineMap(long bytes) {
        map.hold(bytes);
        return this;
    }

    public StubServer releaseOfflineMap() {
        map.release();
        return this;
    }

    /** Offline map downloads answer the whole file whatever Range asks for (on), or honour it (off, the default). */
    public StubServer ignoreOfflineMapRange(boolean on) {
        map.ignoreRange = on;
        return this;
    }

    // ---- comments

    public CmtStub comments() {
        return cmt;
    }

    // ---- helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Parses k=v&... (url-encoded), keeping repeated keys. */
    static Map<String, List<String>> params(String s) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (s == null) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i));
            String v = i < 0 ? "" : decode(pair.substring(i + 1));
            List<String> list = m.get(k);
            if (list == null) {
                m.put(k, list = new ArrayList<>());
            }
            list.add(v);
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String first(Map<String, List<String>> p, String key) {
        List<String> v = p.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** One request and its reply. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, List<String>> query;
        private byte[] body;

        Req(HttpExchange ex) {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = params(ex.getRequestURI().getRawQuery());
        }

        String queryParam(String key) {
            return first(query, key);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        byte[] body() throws IOException {
            if (body == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                InputStream in = ex.getRequestBody();
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                body = out.toByteArray();
            }
            return body;
        }

        Map<String, List<String>> form() throws IOException {
            return params(new String(body(), StandardCharsets.UTF_8));
        }

        void send(int code, String type, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            ex.getResponseBody().write(data);
        }

        void send(int code, String type, String text) throws IOException {
            send(code, type, text.getBytes(StandardCharsets.UTF_8));
        }

        void json(Object reply) throws IOException {
            send(200, "application/json; charset=utf-8", reply instanceof String ? (String) reply : GSON.toJson(reply));
        }
    }

    /** Runs the servers until Enter is pressed (manual checks with curl or the app). */
    public static void main(String[] args) throws Exception {
        StubServer s = start(new File(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("stub server running, Enter stops it");
        System.in.read();
        s.stop();
    }
}
