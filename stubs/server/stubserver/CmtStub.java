package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Comments server as the comments client library calls it: REST under
 * /api on https, kept in memory and seeded from comments.json, and a socket.io server that joins
 * rooms and broadcasts "comment created" for every comment added.
 */
public final class CmtStub {

    static final String HOST = "chat-service.example";
    static final String DEV_HOST = "chat-service-dev.example";
    private static final String[] SIZES = {"150x150", "640x480", "1024x768"};
    private static final Pattern IMAGE_URL = Pattern.compile("/images/([^/]+)/(\\d+)\\.jpg");

    public static final class Profile {
        public int id;
        @SerializedName("user_id") public int userId;
        @SerializedName("display_name") public String displayName;
        @SerializedName("avatar_100") public String avatar;
        public String carNumber;
        public String regionId;
        transient long latestCommentDateTime;
    }

    public static final class Image {
        public int id;
        public String origin;
        @SerializedName("150x150") public String preview;
        @SerializedName("640x480") public String middle;
        @SerializedName("1024x768") public String high;
        transient String type;
        transient final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    /** A comment as stored and served; the new-comment body has the same fields plus spy_key. */
    public static class Comment {
        public int id;
        public String name;
        public String text;
        public long dateTime;
        public String appName;
        public String os;
        public String threadType;
        public String threadName;
        public String replyNames;
        public String replyProfileIds;
        public List<Image> images = new ArrayList<>();
        public Profile profile;
        public String carNumber;
        public String regionId;
        public Integer isBot;
    }

    static final class NewComment extends Comment {
        @SerializedName("spy_key") String spy;
        String email;
        String accessToken;
        List<Integer> imageIds;
    }

    private final StubServer server;
    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<Integer, Image> images = new LinkedHashMap<>();
    private SocketIOServer socket;
    private InetSocketAddress socketAddress;
    private boolean loaded;
    private volatile boolean failComments;
    private volatile CountDownLatch uploadHold;

    CmtStub(StubServer server) {
        this.server = server;
    }

    // ---- accessors for tests

    public synchronized Profile profile(String spyKey) {
        load();
        return profiles.get(spyKey);
    }

    public synchronized List<Comment> comments() {
        load();
        return new ArrayList<>(comments);
    }

    /** Drops everything the app and the tests added: back to the seed of comments.json. */
    public synchronized void reset() {
        profiles.clear();
        comments.clear();
        images.clear();
        loaded = false;
        failComments = false;
    }

    /** While on, comment pages (GET /api/comments) answer HTTP 503. */
    public CmtStub failComments(boolean on) {
        failComments = on;
        return this;
    }

    /** While on, an image upload gets no reply until it is turned off again. */
    public CmtStub holdUploads(boolean on) {
        CountDownLatch hold = uploadHold;
        uploadHold = on ? new CountDownLatch(1) : null;
        if (hold != null) {
            hold.countDown();
        }
        return this;
    }

    /** Stops the socket.io server (its clients lose the connection) or starts it again. */
    public synchronized void socketOnline(boolean on) {
        if (on && socket == null) {
            startSocket(socketAddress);
        } else if (!on) {
            stopSocket();
        }
    }

    // ---- socket.io

    void startSocket(InetSocketAddress address) {
        socketAddress = address;
        Configuration config = new Configuration();
        config.setHostname(address.getAddress().getHostAddress());
        config.setPort(address.getPort());
        // rebinding right after a stop (or a previous run) must not wait for TIME_WAIT
        config.getSocketConfig().setReuseAddress(true);
        socket = new SocketIOServer(config);
        socket.addEventListener("join room", String.class, (client, room, ack) -> {
            client.joinRoom(room);
            client.sendEvent("joined room", StubServer.map("room", room));
        });
        socket.addEventListener("leave room", String.class, (client, room, ack) -> {
            client.leaveRoom(room);
            client.sendEvent("left room", StubServer.map("room", room));
        });
        socket.start();
    }

    void stopSocket() {
        if (socket != null) {
            socket.stop();
            socket = null;
        }
    }

    private void broadcast(Comment c) {
        String room = "/threads/" + c.threadType + "/" + c.threadName;
        List<Object> attachments = new ArrayList<>();
        for (Image i : c.images) {
            attachments.add(StubServer.map("150x150", i.preview, "640x480", i.middle, "1024x768", i.high,
                    "origin", i.origin, "id", i.id));
        }
        List<Object> attributes = new ArrayList<>();
        Object[] values = {"regionId", c.regionId, "carNumber", c.carNumber, "replyProfileIds", c.replyProfileIds,
                "replyNames", c.replyNames, "isBot", c.isBot};
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] != null) {
                attributes.add(StubServer.map("key", values[i], "value", String.valueOf(values[i + 1])));
            }
        }
        Map<String, Object> payload = StubServer.map("id", c.id, "dateTime", c.dateTime, "body", c.text,
                "name", c.name, "room", room, "profile_id", c.profile.id, "user_id", c.profile.userId,
                "provider_user_id", 0, "attachments", attachments, "attributes", attributes,
                "profileAttributes", new ArrayList<>());
        if (socket != null) {
            socket.getRoomOperations(room).sendEvent("comment created",
                    StubServer.map("comments", Collections.singletonList(payload)));
        }
    }

    // ---- REST

    void handle(StubServer.Req r) throws Exception {
        CountDownLatch hold = uploadHold;
        if (hold != null && r.path.equals("/api/images")) {
            hold.await();
        }
        if (failComments && r.path.equals("/api/comments") && r.method.equals("GET")) {
            r.send(503, "text/plain", "unavailable");
            return;
        }
        serve(r);
    }

    private synchronized void serve(StubServer.Req r) throws Exception {
        load();
        Matcher file = IMAGE_URL.matcher(r.path);
        if (file.matches() && images.containsKey(Integer.valueOf(file.group(2)))) {
            Image i = images.get(Integer.valueOf(file.group(2)));
            byte[] data = i.files.get(file.group(1));
            if (data != null) {
                r.send(200, file.group(1).equals("origin") ? i.type : "image/jpeg", data);
                return;
            }
        }
        String spy = r.queryParam("spy_key");
        String route = r.method + " " + r.path;
        if (route.equals("GET /api/profile")) {
            r.json(ok("profile", profiles.get(spy)));
        } else if (route.equals("POST /api/profile")) {
            Profile body = StubServer.GSON.fromJson(new String(r.body(), StandardCharsets.UTF_8), Profile.class);
            Profile p = profileOf(spy);
            p.displayName = body.displayName;
            p.carNumber = body.carNumber;
            p.regionId = body.regionId;
            r.json(ok("profile", p));
        } else if (route.equals("GET /api/profiles")) {
            List<Profile> list = new ArrayList<>();
            for (Profile p : profiles.values()) {
                if (matches(p, r.queryParam("where"))) {
                    list.add(p);
                }
            }
            if ("latestCommentDateTime".equals(r.queryParam("sort"))) {
                boolean desc = !"asc".equals(r.queryParam("order"));
                // profiles without comments last in either order
                list.sort(Comparator.comparing((Profile p) -> p.latestCommentDateTime == 0)
                        .thenComparing(p -> desc ? -p.latestCommentDateTime : p.latestCommentDateTime));
            }
            r.json(ok("profiles", new ArrayList<>(list.subList(0, Math.min(list.size(), limit(r, list.size()))))));
        } else if (route.equals("GET /api/comments") || route.equals("GET /api/comments/count")) {
            boolean count = r.path.endsWith("count");
            String from = r.queryParam(count ? "afterId" : "fromId");
            List<Comment> list = new ArrayList<>();
            for (Comment c : comments) {
                if (matches(c, r.queryParam("where")) && (from == null
                        || (count ? c.id > Integer.parseInt(from) : c.id <= Integer.parseInt(from)))) {
                    list.add(c);
                }
            }
            list.sort((a, b) -> b.id - a.id);
            int limit = limit(r, list.size());
            if (count) {
                r.json(ok("count", list.size()));
            } else {
                r.json(ok("comments", new ArrayList<>(list.subList(0, Math.min(limit, list.size()))),
                        "nextCommentId", list.size() > limit ? list.get(limit).id : null));
            }
        } else if (route.equals("POST /api/comments")) {
            NewComment body = StubServer.GSON.fromJson(new String(r.body(), StandardCharsets.UTF_8), NewComment.class);
            body.spy = spy != null ? spy : body.spy;
            Object result = add(body, false);
            r.json(result instanceof Comment ? ok("comment", result) : result);
        } else if (route.equals("POST /api/images")) {
            r.json(upload(r));
        } else if (route.equals("GET /api/images/nearby")) {
            r.json(nearby(Integer.parseInt(r.queryParam("imageId")), Integer.parseInt(r.queryParam("left")), Integer.parseInt(r.queryParam("right"))));
        } else {
            r.send(404, "text/plain", "not found");
        }
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = StubServer.map("success", true, "error", new ArrayList<>());
        m.putAll(StubServer.map(kv));
        return m;
    }

    private static Map<String, Object> error(int code, String msg) {
        return StubServer.map("success", false, "error",
                new ArrayList<>(Collections.singletonList(StubServer.map("msg", msg, "code", code))));
    }

    private static int limit(StubServer.Req r, int all) {
        return r.queryParam("limit") == null ? all : Integer.parseInt(r.queryParam("limit"));
    }

    /** All fields of where (a JSON object) equal the entity's fields, compared as strings. */
    private static boolean matches(Object entity, String where) {
        if (where == null) {
            return true;
        }
        JsonObject fields = StubServer.GSON.toJsonTree(entity).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : new JsonParser().parse(where).getAsJsonObject().entrySet()) {
            JsonElement v = fields.get(e.getKey());
            String value = v == null || v.isJsonNull() ? null : v.getAsString();
            if (!Objects.equals(value, e.getValue().isJsonNull() ? null : e.getValue().getAsString())) {
                return false;
            }
        }
        return true;
    }

    private Profile profileOf(String spy) {
        Profile p = profiles.get(spy);
        if (p == null) {
            p = new Profile();
            p.id = profiles.size() + 1;
            profiles.put(spy, p);
        }
        return p;
    }

    /** Stores a new comment and broadcasts it; returns the comment or an error reply. A seeded
     * comment keeps its dateTime and isBot and is not broadcast. */
    private Object add(NewComment body, boolean seed) {
        Profile p = profiles.get(body.spy);
        String name = body.name != null && !body.name.isEmpty() ? body.name : p != null ? p.displayName : null;
        if (name == null || name.isEmpty()) {
            return error(19, "Укажите имя");
        }
        List<Image> attached = new ArrayList<>();
        if (body.imageIds != null) {
            for (Integer id : body.imageIds) {
                if (!images.containsKey(id)) {
                    return error(1001, "Не удалось прочитать изображение");
                }
                attached.add(images.get(id));
            }
        }
        if ((body.text == null || body.text.trim().isEmpty()) && attached.isEmpty()) {
            return error(26, "Пустое сообщение");
        }
        Comment c = new Comment();
        c.id = comments.size() + 1;
        c.name = name;
        c.text = body.text == null ? "" : body.text;
        c.dateTime = seed ? body.dateTime : System.currentTimeMillis() / 1000;
        c.isBot = seed ? body.isBot : null;
        c.appName = body.appName;
        c.os = body.os;
        c.threadType = body.threadType;
        c.threadName = body.threadName;
        c.replyNames = body.replyNames;
        c.replyProfileIds = body.replyProfileIds;
        c.images = attached;
        c.profile = profileOf(body.spy);
        c.carNumber = body.carNumber;
        c.regionId = body.regionId;
        c.profile.latestCommentDateTime = Math.max(c.profile.latestCommentDateTime, c.dateTime);
        comments.add(c);
        if (!seed) {
            broadcast(c);
        }
        return c;
    }

    /** Multipart part "file": stored with the three sizes scaled to fit, served under /images. */
    private Object upload(StubServer.Req r) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(r.header("Content-Type")));
        if (boundary.find()) {
            for (String part : new String(r.body(), StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                String head = split < 0 ? "" : part.substring(0, split);
                if (!Pattern.compile("content-disposition:[^\r\n]*name=\"file\"", Pattern.CASE_INSENSITIVE).matcher(head).find()) {
                    continue;
                }
                byte[] data = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
                if (src == null) {
                    break;
                }
                Matcher type = Pattern.compile("content-type:\\s*([^\r\n]+)", Pattern.CASE_INSENSITIVE).matcher(head);
                Image i = new Image();
                i.id = images.size() + 1;
                i.type = type.find() ? type.group(1).trim() : "image/jpeg";
                i.files.put("origin", data);
                for (String size : SIZES) {
                    String[] wh = size.split("x");
                    i.files.put(size, scaled(src, Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
                }
                String base = "https://" + String.valueOf(r.header("Host")).replaceFirst(":\\d+$", "") + "/images/";
                i.origin = base + "origin/" + i.id + ".jpg";
                i.preview = base + SIZES[0] + "/" + i.id + ".jpg";
                i.middle = base + SIZES[1] + "/" + i.id + ".jpg";
                i.high = base + SIZES[2] + "/" + i.id + ".jpg";
                images.put(i.id, i);
                return ok("image", i);
            }
        }
        return error(1001, "Не удалось прочитать изображение");
    }

    private static byte[] scaled(BufferedImage src, int w, int h) throws IOException {
        double k = Math.min(1, Math.min((double) w / src.getWidth(), (double) h / src.getHeight()));
        BufferedImage out = new BufferedImage(Math.max(1, (int) (src.getWidth() * k)),
                Math.max(1, (int) (src.getHeight() * k)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    /** Images of the thread of image {@code id}'s comment, by comment dateTime then image id. */
    private Object nearby(int id, int left, int right) {
        Comment owner = null;
        for (Comment c : comments) {
            for (Image i : c.images) {
                owner = i.id == id ? c : owner;
            }
        }
        if (owner == null) {
            return error(31, "Фотография не найдена");
        }
        List<Comment> thread = new ArrayList<>();
        for (Comment c : comments) {
            if (c.threadType.equals(owner.threadType) && c.threadName.equals(owner.threadName)) {
                thread.add(c);
            }
        }
        thread.sort(Comparator.comparingLong(c -> c.dateTime));
        List<Object> all = new ArrayList<>();
        int start = 0;
        for (Comment c : thread) {
            List<Image> sorted = new ArrayList<>(c.images);
            sorted.sort(Comparator.comparingInt(i -> i.id));
            for (Image i : sorted) {
                start = i.id == id ? all.size() : start;
                all.add(StubServer.map("image", i, "comment", c));
            }
        }
        return ok("startImage", all.get(start),
                "left", new ArrayList<>(all.subList(Math.max(0, start - left), start)),
                "right", new ArrayList<>(all.subList(start + 1, Math.min(all.size(), start + 1 + right))));
    }

    /** Seeds profiles and comments from comments.json once. */
    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            JsonObject seed = server.json("comments.json").getAsJsonObject();
            Map<String, Profile> seeded = StubServer.GSON.fromJson(seed.get("profiles"),
                    new TypeToken<LinkedHashMap<String, Profile>>() { }.getType());
            for (Map.Entry<String, Profile> e : seeded.entrySet()) {
                Profile p = profileOf(e.getKey());
                p.displayName = e.getValue().displayName;
                p.carNumber = e.getValue().carNumber;
                p.regionId = e.getValue().regionId;
            }
            List<NewComment> list = StubServer.GSON.fromJson(seed.get("comments"),
                    new TypeToken<List<NewComment>>() { }.getType());
            for (NewComment c : list) {
                add(c, true);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
