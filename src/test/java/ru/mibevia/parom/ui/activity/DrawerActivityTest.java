package ru.mibevia.parom.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.ChatRun;
import ru.mibevia.parom.Host;
import ru.mibevia.parom.R;
import ru.mibevia.parom.manager.SettingsManager;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = AppRun.stub();
        stub.comments().reset();
        ReflectionHelpers.setField(SettingsManager.getInstance(), "profile", null);
    }

    @After
    public void tearDown() throws Exception {
        stub.comments().reset();
        Host.endProcess();
    }

    /** Without a chat name the header is anonymous; the badge shows the server's count of
     * comments after the last one read; a saved profile shows its name and car number. */
    @Test
    public void headerShowsProfileAndBadgeShowsServerCount() throws Exception {
        final ActivityController<MainActivity> controller = readChatThenLeave();
        final MainActivity main = controller.get();
        assertEquals("Анонимный пользователь", text(main, R.id.drawer_user_login_1));
        assertEquals("", text(main, R.id.drawer_user_login_2));

        post(3);
        controller.pause().resume();
        assertTrue(AppRun.settleUntil(() -> badge(main).equals("3")));

        // the header opens the profile; the saved name and car number show in it
        AppRun.forgetStarts();
        main.findViewById(R.id.drawer_header_content).performClick();
        final Intent open = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        controller.pause();
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        ((android.widget.EditText) profile.findViewById(R.id.username)).setText("Пётр");
        ProfileActivityTest.type(profile, "А123ВС82");
        ProfileActivityTest.save(profile);
        new Host().runServices(ru.mibevia.parom.io.service.ProfileSaveService.class);
        assertTrue(AppRun.settleUntil(profile::isFinishing));
        controller.resume();
        AppRun.settle();
        assertEquals("Пётр", text(main, R.id.drawer_user_login_1));
        assertEquals("А123ВС82", text(main, R.id.drawer_user_login_2));
    }

    /** The badge: hidden while the chat is open, the count up to 99, "+99" above. */
    @Test
    public void badgeHiddenInChatAndCappedAt99() throws Exception {
        final ActivityController<MainActivity> controller = readChatThenLeave();
        final MainActivity main = controller.get();
        post(99);
        controller.pause().resume();
        assertTrue(AppRun.settleUntil(() -> badge(main).equals("99")));

        post(1);
        controller.pause().resume();
        assertTrue(AppRun.settleUntil(() -> badge(main).equals("+99")));

        main.findViewById(R.id.section_chat).performClick();
        AppRun.settle();
        controller.pause().resume();
        AppRun.settle();
        assertEquals("", badge(main));
    }

    /** The app opened on the chat, which reads the thread, then the map. */
    private static ActivityController<MainActivity> readChatThenLeave() throws Exception {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://ru.mibevia.parom?s=2"))).setup();
        final MainActivity main = controller.get();
        assertTrue(AppRun.settleUntil(() -> ChatRun.list(main).getAdapter().getItemCount() > 0));
        assertEquals("", badge(main));
        main.findViewById(R.id.section_map).performClick();
        AppRun.settle();
        return controller;
    }

    /** The badge's text as the open drawer shows it, "" while hidden. */
    private static String badge(MainActivity main) {
        final View badge = main.findViewById(R.id.unread_count);
        return badge.getVisibility() == View.VISIBLE ? text(main, R.id.unread_count) : "";
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** n comments of another user in the app's thread. */
    private static void post(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            assertNotNull(ChatRun.post(ChatRun.OLGA, "Очередь " + i));
        }
    }
}
