package ru.mibevia.parom;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlavia.android.comments.chat.CmtChat;
import com.norlavia.android.comments.chat.CmtCounter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.manager.TutorialManager;
import ru.mibevia.parom.ui.activity.MainActivity;
import stubserver.StubServer;

/**
 * The chat tests' part of the host: a clean comments server and chat state, the chat opened as a
 * user opens it, and other users of the comments server (the seeded profiles of comments.json).
 */
public final class ChatRun {

    /** Seeded users: Ольга (profile 2, region 23) and Сергей (profile 3, region 82). */
    public static final String OLGA = "8b2e6d0f1a9c4b7d8e9f0a1b2c3d4e5f";
    public static final String SERGEY = "1d4c7b0a9e8f4c3b2a1d0e9f8c7b6a5d";

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    private ChatRun() {
    }

    /**
     * The comments server back on its seed, and no chat profile, region tutorial or unread
     * counters left over in the app's singletons (they outlive the App of an earlier test).
     */
    public static StubServer fresh() {
        final StubServer stub = AppRun.stub();
        stub.comments().reset();
        ReflectionHelpers.setField(SettingsManager.getInstance(), "profile", null);
        TutorialManager.getInstance().setNeverShowRegionTutorial(true);
        ReflectionHelpers.setStaticField(CmtCounter.class, "storage", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(CmtCounter.class, "instances")).clear();
        return stub;
    }

    /** Ends what the test started, as the end of the process would: its activities (whose chat
     * screens would otherwise keep getting the next test's results), this App's socket and the
     * chat profile. */
    public static void close() {
        for (ActivityController<?> controller : STARTED) {
            controller.pause().stop().destroy();
        }
        STARTED.clear();
        CmtChat.socket().disconnect();
        ReflectionHelpers.setField(SettingsManager.getInstance(), "profile", null);
    }

    /** An activity started as Android starts it, ended by close(). */
    public static <A extends Activity> ActivityController<A> start(Class<A> type, Intent intent) {
        final ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        STARTED.add(controller);
        return controller;
    }

    /** MainActivity opened on the chat section (?s=2), with the first page shown. */
    public static MainActivity openChat() throws Exception {
        final MainActivity main = start(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://ru.mibevia.parom?s=2"))).get();
        AppRun.settleUntil(() -> list(main).getAdapter().getItemCount() > 0);
        return main;
    }

    public static RecyclerView list(MainActivity main) {
        return (RecyclerView) main.findViewById(android.R.id.list);
    }

    /** The texts of every row of the chat, newest first, each row's texts joined by " | ". */
    public static List<String> rows(MainActivity main) {
        final RecyclerView list = list(main);
        final RecyclerView.Adapter adapter = list.getAdapter();
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(TextUtils.join(" | ", AppRun.texts(holder.itemView)));
        }
        return rows;
    }

    /** What the chat's content provider answers for path (the filter last read, its last comment read). */
    public static String provider(String path) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://ru.mibevia.parom.cmtprovider/" + path), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** A 400x320 JPEG photo written to file. */
    public static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        final BufferedImage image = new BufferedImage(400, 320, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 400, 160);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The profile of this install's or another user's spy key, saved on the comments server. */
    public static JsonObject profile(String spy, String name, String carNumber, String regionId) throws Exception {
        final JsonObject body = new JsonObject();
        body.addProperty("display_name", name);
        body.addProperty("carNumber", carNumber);
        body.addProperty("regionId", regionId);
        return call("profile", spy, body).getAsJsonObject("profile");
    }

    /** A comment of another user in the app's thread; extra fields (regionId, replyNames, ...) in pairs. */
    public static JsonObject post(String spy, String text, String... fields) throws Exception {
        final JsonObject body = new JsonObject();
        body.addProperty("threadType", "drom-static");
        body.addProperty("threadName", "parom");
        body.addProperty("os", "web");
        body.addProperty("text", text);
        for (int i = 0; i < fields.length; i += 2) {
            body.addProperty(fields[i], fields[i + 1]);
        }
        return call("comments", spy, body).getAsJsonObject("comment");
    }

    /** A comment of another user with a photo (file) attached, uploaded first. */
    public static JsonObject postImage(String spy, String text, File file) throws Exception {
        final RequestBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        final int id = call("images", spy, upload).getAsJsonObject("image").get("id").getAsInt();
        final JsonObject body = new JsonObject();
        body.addProperty("threadType", "drom-static");
        body.addProperty("threadName", "parom");
        body.addProperty("text", text);
        body.add("imageIds", new JsonParser().parse("[" + id + "]"));
        return call("comments", spy, body).getAsJsonObject("comment");
    }

    private static JsonObject call(String path, String spy, JsonObject body) throws Exception {
        return call(path, spy, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()));
    }

    private static JsonObject call(String path, String spy, RequestBody body) throws Exception {
        final Request request = new Request.Builder()
                .url("https://chat-service.example/api/" + path + "?spy_key=" + spy)
                .post(body)
                .build();
        try (okhttp3.Response response = HTTP.newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        }
    }
}
