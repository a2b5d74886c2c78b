package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drom API (news and ports, GET), feedback (POST form) and the schedule page. Drom calls are signed
 * as DromMethod signs them: secret = sha256 hex of the values in key order, then the salt; app id
 * and salt are drom_app_id and drom_token of the app's strings.xml.
 */
final class DromStub {

    private final StubServer server;
    private String appId;
    private String salt;
    volatile boolean nonJsonNews;
    final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();

    DromStub(StubServer server) {
        this.server = server;
    }

    void api(StubServer.Req r) throws Exception {
        boolean news = r.path.equals("/v1.1/ferry/news");
        if (!"GET".equals(r.method) || !news && !r.path.equals("/v1.1/ferry/ports")) {
            r.send(404, "text/plain", "not found");
        } else if (!signed(r.query)) {
            r.json(envelope(false, 401, "Неверная подпись запроса", null));
        } else if (news && nonJsonNews) {
            r.send(200, "text/html; charset=utf-8", server.data("non_json.html"));
        } else {
            r.json(envelope(true, 0, "", server.json(news ? "news.json" : "ports.json")));
        }
    }

    void feedback(StubServer.Req r) throws Exception {
        Map<String, List<String>> form = r.form();
        if (!"POST".equals(r.method) || !r.path.equals("/user")) {
            r.send(404, "text/plain", "not found");
        } else if (!signed(form)) {
            r.json(envelope(false, 401, "Неверная подпись запроса", null));
        } else {
            Map<String, String> fields = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : form.entrySet()) {
                fields.put(e.getKey(), String.join(",", e.getValue()));
            }
            feedback.add(fields);
            r.json(envelope(true, 0, "", null));
        }
    }

    void schedule(StubServer.Req r) throws Exception {
        if (r.path.equals("/schedule-mobile-app-js-links/")) {
            r.send(200, "text/html; charset=utf-8", server.data("schedule.html"));
        } else {
            r.send(404, "text/plain", "not found");
        }
    }

    private static Map<String, Object> envelope(boolean success, int code, String message, Object data) {
        return StubServer.map("success", success, "code", code, "message", message, "data", data);
    }

    private synchronized boolean signed(Map<String, List<String>> params) throws Exception {
        if (appId == null) {
            String xml = new String(Files.readAllBytes(new File(System.getProperty("stub.strings",
                    "src/main/res/values/strings.xml")).toPath()), StandardCharsets.UTF_8);
            appId = resString(xml, "drom_app_id");
            salt = resString(xml, "drom_token");
        }
        String secret = StubServer.first(params, "secret");
        if (secret == null || !appId.equals(StubServer.first(params, "app_id"))) {
            return false;
        }
        // multi-valued keys come as key[]=v; they sort and sign under their bare key
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            if (!e.getKey().equals("secret")) {
                sorted.put(e.getKey().replaceFirst("\\[]$", ""), String.join(",", e.getValue()));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String v : sorted.values()) {
            sb.append(v);
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(sb.append(salt).toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(secret);
    }

    private static String resString(String xml, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\"[^>]*>([^<]*)</string>").matcher(xml);
        if (!m.find()) {
            throw new IllegalStateException("no string " + name + " in strings.xml");
        }
        return m.group(1);
    }
}
