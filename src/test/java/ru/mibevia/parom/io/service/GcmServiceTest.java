/*
 * Tests GcmService by broadcasting a GCM message and then letting Host deliver the service starts
 * that the receiver makes. Notifications are read back from the shadow NotificationManager, and
 * their content intents are opened in new MainActivity instances to see what they show. Both tests
 * end the process first and last, so that settings toggles and the profile neither come from nor
 * leak into other tests. One test posts every push type; the other shows each condition that keeps
 * a push silent.
 */
package ru.mibevia.parom.io.service;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.Host;
import ru.mibevia.parom.R;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.cmt.Profile;
import ru.mibevia.parom.ui.activity.MainActivity;
import stubserver.CmtStub;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * JUnit creates a new test instance for each test, so each test gets its own Host and its own
     * running GcmService.
     */
    private final Host host = new Host();

    /** Each push type posts its notification; feed opens the news afresh, mention the chat
     * at the comment, new_brother the chat, app_update the advertised app's download. */
    @Test
    public void pushesPostNotificationsOpeningTheirSection() throws Exception {
        final StubServer stub = AppRun.stub();
        Host.endProcess();
        try {
            // Region 82 matches the rid of the new_brother push below.
            profileInRegion("82");
            assertTrue(shows(MainActivity.newIntent(app, 1), "Усиление ветра: паромы идут с задержкой"));
            // The news is swapped after the first check, so the feed notification's intent must
            // load the news again to show the new title.
            stub.news("[{\"id\": 900, \"title\": \"Паромы снова ходят по расписанию\", \"brief\": \"\", \"text\": \"\","
                    + " \"image_url\": \"\", \"source_url\": \"http://ferry.example/news/900\", \"show_time\": 1458115200}]");
            // The id of a seeded comment, so the mention intent can point the chat at a comment
            // that exists.
            final int mentioned = commentId(stub, "@Ольга а легковые пускают без очереди?");
            push("type", "feed", "message", "Паромы снова ходят");
            push("type", "mention", "id", String.valueOf(mentioned), "name", "Пётр");
            push("type", "new_brother", "rid", "82", "pname", "Сергей");
            // The package is not installed here, so this update is notified.
            push("type", "app_update", "package_id", "ru.example.gas", "message", "Заправки рядом",
                    "apk_download_url", "http://www.portal.example/gas.apk");

            assertTrue(shows(opening("Паромы снова ходят"), "Паромы снова ходят по расписанию"));
            final Intent mention = opening("Пользователь Пётр упомянул Вас в своем сообщении");
            // -1 is the default, so a missing comment_id fails the assertion.
            assertEquals(mentioned, mention.getIntExtra("comment_id", -1));
            assertTrue(shows(mention, "@Ольга а легковые пускают без очереди?"));
            assertTrue(shows(opening("Пользователь Сергей из вашего региона присоединился к чату"),
                    "@Ольга а легковые пускают без очереди?"));
            assertEquals("http://www.portal.example/gas.apk", opening("Заправки рядом").getDataString());
        } finally {
            // Puts the seeded news back for other tests.
            stub.news(AppRun.data("news.json"));
            Host.endProcess();
        }
    }

    /** What keeps a push silent: the settings toggles, another region, an open chat, an installed
     * app, a bad comment id; a toggle turned back on lets the push through again. */
    @Test
    public void settingsAndStateSilencePushes() throws Exception {
        AppRun.stub();
        Host.endProcess();
        try {
            profileInRegion("82");
            final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Opens settings and clicks the four push toggles, turning each one off.
            main.findViewById(R.id.section_settings).performClick();
            AppRun.settle();
            for (int id : new int[]{R.id.news_push, R.id.chat_push, R.id.new_app_push, R.id.chat_region_push}) {
                main.findViewById(id).performClick();
            }
            push("type", "feed", "message", "Новость");
            push("type", "mention", "id", "1", "name", "Пётр");
            push("type", "new_brother", "rid", "82", "pname", "Сергей");
            push("type", "app_update", "package_id", "ru.example.gas", "message", "Заправки");
            assertEquals(0, shadowOf(nm).size());

            // Turns the toggles back on, so from here each push is silenced by its own condition
            // instead.
            for (int id : new int[]{R.id.news_push, R.id.chat_push, R.id.new_app_push, R.id.chat_region_push}) {
                main.findViewById(id).performClick();
            }
            final PackageInfo installed = new PackageInfo();
            installed.packageName = "ru.example.gas";
            shadowOf(app.getPackageManager()).installPackage(installed);
            push("type", "app_update", "package_id", "ru.example.gas", "message", "Заправки");
            // Region 23 differs from the profile's region 82.
            push("type", "new_brother", "rid", "23", "pname", "Ольга");
            push("type", "mention", "id", "не число", "name", "Пётр");
            push("type", "poll", "message", "?");
            // The chat section opened with index 2 stays open, which silences the mention push
            // that follows.
            Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(app, 2)).setup();
            push("type", "mention", "id", "1", "name", "Пётр");
            assertEquals(0, shadowOf(nm).size());

            push("type", "feed", "message", "Новость");
            // A count of exactly 1 shows that every earlier push stayed silent and only this feed
            // push got through.
            assertEquals(1, shadowOf(nm).size());
            // opening throws an AssertionError when no notification has this text, so this call
            // acts as an assertion.
            opening("Новость");
        } finally {
            Host.endProcess();
        }
    }

    /** A GCM message as Android delivers it: a broadcast to GcmReceiver, which starts GcmService. */
    private void push(String... data) {
        // Data arrives as key/value pairs; data.length must be even or data[i + 1] overflows the
        // array.
        final Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "GCM_SENDER_ID");
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        app.sendBroadcast(message);
        // runServices idles the main looper so GcmReceiver can start the service, then feeds it
        // every start it queued.
        host.runServices(GcmService.class);
    }

    private static void profileInRegion(String regionId) {
        final Profile profile = new Profile();
        profile.displayName = "Иван";
        profile.regionId = regionId;
        SettingsManager.getInstance().setProfile(profile);
    }

    private static int commentId(StubServer stub, String text) {
        for (CmtStub.Comment c : stub.comments().comments()) {
            if (text.equals(c.text)) {
                return c.id;
            }
        }
        throw new AssertionError("no comment " + text);
    }

    /** The intent that the notification with this text opens. */
    private Intent opening(String text) {
        // Notifications are matched by content text, and the intent saved inside the
        // notification's pending intent is returned.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (text.equals(String.valueOf(shadowOf(n).getContentText()))) {
                return shadowOf(n.contentIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no notification " + text);
    }

    /** Opens MainActivity from a copy of intent (the activity consumes its extras) and waits for text. */
    private static boolean shows(Intent intent, String text) throws Exception {
        final Activity activity = Robolectric.buildActivity(MainActivity.class, new Intent(intent)).setup().get();
        // Returns false if the text never appears before settleUntil gives up.
        return AppRun.settleUntil(() -> AppRun.texts(activity.getWindow().getDecorView()).contains(text));
    }
}
