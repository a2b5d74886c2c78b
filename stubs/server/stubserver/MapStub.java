package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import ru.mibevia.parom.util.Downloader;

/**
 * Map servers: the map API (ferries, POI, devices), the tracker, gas stations, generated online
 * tiles and the offline MBTiles download.
 */
final class MapStub {

    private static final Pattern TILE = Pattern.compile("/tiles/crimea/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final String MAP_FILE = "/crimea_20160316.db.zip";

    private final StubServer server;
    final List<JsonObject> posts = new CopyOnWriteArrayList<>();
    /** Last location per udid, as posted to the tracker. */
    private final Map<String, JsonObject> tracked = new ConcurrentHashMap<>();
    /** While set, an offline map download stops after holdAt bytes until it is released. */
    private volatile CountDownLatch hold;
    private volatile long holdAt;
    /** While set, an offline map download sends the whole file whatever Range asks for. */
    volatile boolean ignoreRange;

    MapStub(StubServer server) {
        this.server = server;
    }

    void api(StubServer.Req r) throws Exception {
        if (!"GET".equals(r.method)) {
            r.send(405, "text/plain", "method not allowed");
        } else if (r.path.equals("/crimea/ferries")) {
            r.json(StubServer.map("ferries", server.json("ferries.json")));
        } else if (r.path.equals("/crimea/poi")) {
            r.json(server.json("poi.json"));
        } else if (r.path.equals("/crimea/devices")) {
            JsonArray devices = server.json("devices.json").getAsJsonArray();
            long now = System.currentTimeMillis() / 1000;
            for (JsonObject loc : tracked.values()) {
                JsonArray point = loc.getAsJsonArray("points").get(loc.getAsJsonArray("points").size() - 1).getAsJsonArray();
                JsonObject user = new JsonObject();
                user.add("udid", loc.get("udid"));
                user.addProperty("status", 0);
                user.addProperty("age", now - point.get(7).getAsLong());
                user.add("name", loc.get("name"));
                user.add("car_number", loc.get("carNumber"));
                user.add("id_profile", loc.get("profileId"));
                user.add("lat", point.get(1));
                user.add("lon", point.get(2));
                devices.add(user);
            }
            r.json(devices);
        } else {
            r.send(404, "text/plain", "not found");
        }
    }

    /** POST /api/mobile/track/save with form field json = VlUserLocation. */
    void tracker(StubServer.Req r) throws Exception {
        String json = StubServer.first(r.form(), "json");
        if (!"POST".equals(r.method) || !r.path.equals("/api/mobile/track/save")) {
            r.send(404, "text/plain", "not found");
            return;
        }
        JsonElement e = json == null ? null : new JsonParser().parse(json);
        if (e == null || !e.isJsonObject() || !e.getAsJsonObject().has("udid") || !e.getAsJsonObject().has("points")
                || e.getAsJsonObject().getAsJsonArray("points").size() == 0) {
            r.send(400, "text/plain", "");
            return;
        }
        posts.add(e.getAsJsonObject());
        tracked.put(e.getAsJsonObject().get("udid").getAsString(), e.getAsJsonObject());
        r.send(200, "application/json", "");
    }

    /** GET /transport/api/gas/stations?partner_id=P, stations of P from gas_stations.json. */
    void gas(StubServer.Req r) throws Exception {
        if (!"GET".equals(r.method) || !r.path.equals("/transport/api/gas/stations")) {
            r.send(404, "text/plain", "not found");
            return;
        }
        String partner = r.queryParam("partner_id");
        JsonObject all = server.json("gas_stations.json").getAsJsonObject();
        if (partner == null || !all.has(partner)) {
            r.json(StubServer.map("success", false, "code", 404, "message", "Неизвестный партнёр", "data", null));
        } else {
            r.json(StubServer.map("success", true, "code", 0, "message", "",
                    "data", StubServer.map("stations", all.get(partner))));
        }
    }

    /** GET /tiles/crimea/{z}/{x}/{row}.png, row in TMS order: a generated tile. */
    void tiles(StubServer.Req r) throws Exception {
        Matcher m = TILE.matcher(r.path);
        int z = m.matches() ? Integer.parseInt(m.group(1)) : -1;
        if (z < 0 || z > 22 || Long.parseLong(m.group(2)) >= 1L << z || Long.parseLong(m.group(3)) >= 1L << z) {
            r.send(404, "text/plain", "no such tile");
            return;
        }
        r.send(200, "image/png", tile(z, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), false));
    }

    /** A tile labelled z/x/row: online ones cyan and violet (hue 165-330 degrees), offline ones orange (30-45). */
    static byte[] tile(int z, int x, int row, boolean offline) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(offline ? Color.getHSBColor((x + row) % 2 == 0 ? 0.08f : 0.12f, 0.35f, 0.97f)
                : Color.getHSBColor(((x + row) % 2 == 0 ? 0.30f : 0.55f) + z * 0.02f, 0.25f, 0.95f));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 255, 255);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString(z + "/" + x + "/" + row, 12, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** GET /crimea_20160316.db.zip, with Range support. */
    void offlineMap(StubServer.Req r) throws Exception {
        if (!"GET".equals(r.method) || !r.path.equals(MAP_FILE)) {
            r.send(404, "text/plain", "not found");
            return;
        }
        File f = offlineMapZip();
        long len = f.length();
        long from = 0;
        long to = len - 1;
        int code = 200;
        Matcher m = RANGE.matcher(ignoreRange ? "" : String.valueOf(r.header("Range")).trim());
        if (m.matches()) {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(m.group(2)));
            if (from > to) {
                r.ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                r.send(416, "text/plain", "");
                return;
            }
            r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            code = 206;
        }
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        r.ex.getResponseHeaders().set("Content-Type", "application/zip");
        r.ex.sendResponseHeaders(code, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(from);
            OutputStream out = r.ex.getResponseBody();
            byte[] buf = new byte[65536];
            for (long left = to - from + 1; left > 0; ) {
                CountDownLatch h = hold;
                if (h != null && in.getFilePointer() >= holdAt) {
                    out.flush();
                    h.await(30, TimeUnit.SECONDS);
                }
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // the client paused or went away
        }
    }

    /** Downloads stop after {@code bytes} bytes of the file from now on, until release() or the next hold. */
    void hold(long bytes) {
        CountDownLatch old = hold;
        holdAt = bytes;
        hold = new CountDownLatch(1);
        if (old != null) {
            old.countDown();
        }
    }

    void release() {
        CountDownLatch h = hold;
        hold = null;
        if (h != null) {
            h.countDown();
        }
    }

    /**
     * target/stub-map/v2/crimea_20160316.db.zip, made once: a zip whose first entry is an MBTiles
     * file with generated tiles around the ferry crossing, then a stored random padding entry so
     * that the file is at least Downloader.TOTAL_SIZE bytes.
     */
    synchronized File offlineMapZip() throws Exception {
        File dir = new File(StubServer.targetDir(), "stub-map/v2");
        File zip = new File(dir, MAP_FILE.substring(1));
        if (zip.exists()) {
            return zip;
        }
        dir.mkdirs();
        File db = new File(dir, "crimea.mbtiles");
        Files.deleteIfExists(db.toPath());
        double lat = 45.3532;
        double lon = 36.6516;
        int minZoom = 8;
        int maxZoom = 11;
        // the driver directly, not DriverManager, which refuses it across the test's class loaders
        try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getPath(), new Properties());
             Statement st = c.createStatement()) {
            st.execute("CREATE TABLE metadata (name TEXT, value TEXT)");
            st.execute("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            st.execute("CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)");
            Object[] meta = {"name", "Крым", "type", "baselayer", "version", "1", "format", "png",
                    "description", "Керченская переправа (тестовая карта)", "attribution", "stub",
                    "minzoom", minZoom, "maxzoom", maxZoom,
                    "bounds", "36.3,45.1,36.9,45.5", "center", lat + "," + lon + "," + 10};
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO metadata (name, value) VALUES (?, ?)")) {
                for (int i = 0; i < meta.length; i += 2) {
                    ps.setString(1, (String) meta[i]);
                    ps.setString(2, String.valueOf(meta[i + 1]));
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO tiles (zoom_level, tile_column, tile_row, tile_data) VALUES (?, ?, ?, ?)")) {
                for (int z = minZoom; z <= maxZoom; z++) {
                    int n = 1 << z;
                    int cx = (int) ((lon + 180) / 360 * n);
                    double rad = Math.toRadians(lat);
                    int cy = (int) ((1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * n);
                    for (int x = cx - 1; x <= cx + 1; x++) {
                        for (int y = cy - 1; y <= cy + 1; y++) {
                            ps.setInt(1, z);
                            ps.setInt(2, x);
                            ps.setInt(3, n - 1 - y);
                            ps.setBytes(4, tile(z, x, n - 1 - y, true));
                            ps.executeUpdate();
                        }
                    }
                }
            }
        }
        File tmp = new File(dir, "map.tmp");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            byte[] bytes = Files.readAllBytes(db.toPath());
            CRC32 crc = new CRC32();
            crc.update(bytes);
            out.putNextEntry(stored("crimea_20160316.db", bytes.length, crc.getValue()));
            out.write(bytes);
            long padding = Math.max(0, Downloader.TOTAL_SIZE - bytes.length);
            CRC32 paddingCrc = new CRC32();
            random(padding, (b, n) -> paddingCrc.update(b, 0, n));
            out.putNextEntry(stored("padding.bin", padding, paddingCrc.getValue()));
            random(padding, (b, n) -> out.write(b, 0, n));
        }
        Files.deleteIfExists(db.toPath());
        if (!tmp.renameTo(zip)) {
            throw new IOException("cannot create " + zip);
        }
        return zip;
    }

    private static ZipEntry stored(String name, long size, long crc) {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(size);
        e.setCompressedSize(size);
        e.setCrc(crc);
        return e;
    }

    interface Sink {
        void put(byte[] b, int n) throws IOException;
    }

    /** The same {@code size} random (incompressible) bytes on every call. */
    private static void random(long size, Sink sink) throws IOException {
        Random random = new Random(size);
        byte[] buf = new byte[65536];
        for (long left = size; left > 0; left -= buf.length) {
            random.nextBytes(buf);
            sink.put(buf, (int) Math.min(buf.length, left));
        }
    }
}
