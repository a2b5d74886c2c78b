package stubserver;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Push server as NotificationApi calls it: POST /register, /unregister, /subscribe/{a,b,..},
 * /unsubscribe/{a,b,..}, all with device_token and auth_token in the query; keeps each device's
 * channels and answers {"result":"ok"}.
 */
public final class PushStub {

    /** A registered device as the app sent it. */
    public static final class Device {
        public final String deviceToken;
        public volatile String appToken;
        public volatile String userToken;
        public volatile String userProvider;
        public final Set<String> channels = Collections.synchronizedSet(new LinkedHashSet<String>());

        Device(String deviceToken) {
            this.deviceToken = deviceToken;
        }
    }

    final Map<String, Device> devices = new ConcurrentHashMap<>();
    final List<String> calls = new CopyOnWriteArrayList<>();

    void handle(StubServer.Req r) throws Exception {
        calls.add(r.path);
        String token = r.queryParam("device_token");
        String appToken = r.queryParam("auth_token");
        String[] path = r.path.substring(1).split("/", 2);
        if (!"POST".equals(r.method) || token == null || token.isEmpty() || appToken == null || appToken.isEmpty()) {
            r.json(StubServer.map("result", "error", "message", "device_token and auth_token required"));
            return;
        }
        if (path[0].equals("register")) {
            Device d = devices.computeIfAbsent(token, Device::new);
            d.appToken = appToken;
            d.userToken = r.queryParam("user_auth");
            d.userProvider = r.queryParam("user_provider");
        } else {
            Device d = devices.get(token);
            boolean list = path[0].equals("subscribe") || path[0].equals("unsubscribe");
            if (d == null || (list && (path.length < 2 || path[1].isEmpty()))) {
                r.json(StubServer.map("result", "error", "message", d == null ? "device not registered" : "no channels"));
                return;
            }
            if (path[0].equals("unregister")) {
                devices.remove(token);
            } else if (path[0].equals("subscribe")) {
                d.channels.addAll(Arrays.asList(path[1].split(",")));
            } else if (path[0].equals("unsubscribe")) {
                d.channels.removeAll(Arrays.asList(path[1].split(",")));
            } else {
                r.send(404, "text/plain", "not found");
                return;
            }
        }
        r.json(StubServer.map("result", "ok"));
    }
}
