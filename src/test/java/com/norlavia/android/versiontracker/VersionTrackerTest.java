/*
 * Runs the app's version check against the stub server, which answers with the update rule set on
 * it and records each check. The version_tracker preferences tie the runs together. update_time
 * marks the last check and gates the next one. update_for_version, update_type and
 * update_notif_shown record a notification already shown. Tests wait for update_time or for the
 * notification with id 4, edit the preferences to move time or prior state, and reset the rule in
 * finally.
 */
package com.norlavia.android.versiontracker;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.Host;
import ru.mibevia.parom.R;
import ru.mibevia.parom.ui.activity.MainActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionTrackerTest {

    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=ru.mibevia.parom";

    /** Rule "F" blocks the next start with NotSupportedActivity, whose button opens the store page. */
    @Test
    public void forcedRuleBlocksStartWithStoreButton() throws Exception {
        final StubServer stub = AppRun.stub().setUpdateRule("F");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // update_time is written once the check is done, so waiting on it avoids racing the
            // background request.
            assertTrue(AppRun.settleUntil(() -> prefs().contains("update_time")));
            // The check the stub recorded includes this string.
            assertTrue(stub.versionChecks().contains("DromParom/2.0.9"));

            // Android stops a launch whose onCreate finished the activity, so only create() runs
            final Activity main = Robolectric.buildActivity(MainActivity.class).create().get();
            // The second start finds the forced rule and finishes in onCreate, starting
            // NotSupportedActivity.
            assertTrue(main.isFinishing());
            final Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(NotSupportedActivity.class.getName(), next.getComponent().getClassName());

            final Activity blocked = Robolectric.buildActivity(NotSupportedActivity.class, next).setup().get();
            assertTrue(AppRun.texts(blocked.getWindow().getDecorView()).contains(blocked.getString(R.string.version_not_supported)));
            blocked.findViewById(R.id.to_google_play_btn).performClick();
            // The button's intent carries the store page as its data.
            assertEquals(STORE_PAGE, shadowOf(blocked).getNextStartedActivity().getDataString());
        } finally {
            stub.setUpdateRule(null);
        }
    }

    /** The 12-hour throttle: a start within 12 h of the last check asks nothing; after
     * that the next start asks again, and rule "U" posts the update notification. */
    @Test
    public void softRuleNotifiesOnceTwelveHoursPassed() throws Exception {
        final StubServer stub = AppRun.stub();
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(AppRun.settleUntil(() -> prefs().contains("update_time")));
            final int checks = stub.versionChecks().size();

            // Set after the first check, so only a later check can pick it up.
            stub.setUpdateRule("U", "Версия 3.0: офлайн-карта");
            Robolectric.buildActivity(MainActivity.class).setup();
            AppRun.settle();
            // The second start came within 12 hours, so the count is unchanged and notification 4
            // does not exist.
            assertEquals(checks, stub.versionChecks().size());
            assertNull(shadowOf(nm).getNotification(4));

            // the last check was 12 hours and a minute ago
            prefs().edit().putLong("update_time", System.currentTimeMillis() - (12 * 60 + 1) * 60_000L).commit();
            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(AppRun.settleUntil(() -> shadowOf(nm).getNotification(4) != null));
            assertEquals(checks + 1, stub.versionChecks().size());
            final Notification n = shadowOf(nm).getNotification(4);
            assertEquals("Версия 3.0: офлайн-карта", shadowOf(n).getContentText().toString());
            final Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(STORE_PAGE, open.getDataString());
        } finally {
            stub.setUpdateRule(null);
        }
    }

    /** After an app update, rule "U" notifies again, though a notification was shown for the
     * rule of the version before. */
    @Test
    public void softRuleNotifiesAgainAfterAppUpdate() throws Exception {
        final StubServer stub = AppRun.stub().setUpdateRule("U", "Версия 3.0: офлайн-карта");
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Records that a "U" notification was already shown, but for version 2.0.8; after the
            // update, the running version must not count it as shown.
            prefs().edit().putString("update_for_version", "2.0.8").putString("update_type", "U")
                    .putBoolean("update_notif_shown", true).commit();
            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(AppRun.settleUntil(() -> shadowOf(nm).getNotification(4) != null));
        } finally {
            stub.setUpdateRule(null);
        }
    }

    /** The periodic check: once its 12 hours have passed, the scheduler starts VersionSyncService,
     * which asks the version server again. */
    @Test
    public void periodicSyncAsksAgainAfterTwelveHours() throws Exception {
        final StubServer stub = AppRun.stub();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppRun.settleUntil(() -> prefs().contains("update_time")));
        final int checks = stub.versionChecks().size();

        prefs().edit().putLong("update_time", System.currentTimeMillis() - (12 * 60 + 1) * 60_000L).commit();
        // Advances the main looper clock by 12 hours so the periodic schedule comes due and queues
        // VersionSyncService.
        ShadowLooper.idleMainLooper(12, TimeUnit.HOURS);
        // Host runs the queued service, which asks the version server.
        new Host().runServices(VersionSyncService.class);
        assertTrue(AppRun.settleUntil(() -> stub.versionChecks().size() == checks + 1));
    }

    private static SharedPreferences prefs() {
        // The tracker's state file; update_time holds the last check in milliseconds, as compared
        // with System.currentTimeMillis above.
        return RuntimeEnvironment.getApplication().getSharedPreferences("version_tracker", Context.MODE_PRIVATE);
    }
}
