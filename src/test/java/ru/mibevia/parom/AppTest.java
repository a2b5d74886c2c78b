/*
 * Checks the app's first launch under Robolectric. The test clears the chat profile and the
 * help-seen flag, then starts MainActivity from a launcher intent. It polls until three things are
 * true: a new version check has arrived, the comments server holds a profile for this install's
 * spy key, and the chat socket is online. It then drains the queues of started services and
 * started activities, and checks the main screen's resting state. tearDown puts the comments
 * server back on its seed and drops the app's singletons, so no setting made here reaches a later
 * test.
 */
package ru.mibevia.parom;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.mapbox.mapboxsdk.views.MapView;
import com.norlavia.android.comments.Cmt;
import com.norlavia.android.comments.chat.CmtChat;
import com.norlavia.android.comments.chat.CmtSocket;
import com.norlavia.android.pushclient.PushSyncService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.ui.activity.HelpActivity;
import ru.mibevia.parom.ui.activity.MainActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After
    public void tearDown() throws Exception {
        // Resetting the server before ending the process means the next test finds both the seeded
        // comments and fresh singletons, whatever this test left behind.
        AppRun.stub().comments().reset();
        Host.endProcess();
    }

    /** The start asks the version server, makes the chat profile on the comments server,
     * connects the chat socket and starts the push sync; MainActivity opens in its drawer shell
     * on the map, and the help pager opens on the first run. */
    @Test
    public void startConfiguresLibrariesAndOpensMapWithHelp() throws Exception {
        // the first run: no help seen, no chat profile yet
        final StubServer stub = AppRun.stub();
        stub.comments().reset();
        // The profile is nulled by reflection because the SettingsManager singleton can outlive
        // the App of an earlier test; without this, no profile would be created on the server.
        ReflectionHelpers.setField(SettingsManager.getInstance(), "profile", null);
        SettingsManager.getInstance().setIsHelpShown(false);
        // Only checks made after this point count. If three requests were already recorded, the
        // launch's own check is the one at index 3, which the assertion below reads.
        final int checks = stub.versionChecks().size();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // settleUntil returns false when the condition never holds, so wrapping it in assertTrue
        // turns a hang in any of the three steps into a failure.
        assertTrue(AppRun.settleUntil(() -> stub.versionChecks().size() > checks
                && stub.comments().profile(Cmt.spy()) != null
                && CmtChat.socket().getStatus() == CmtSocket.STATUS_ONLINE));
        assertEquals("DromParom/2.0.9", stub.versionChecks().get(checks));

        boolean pushSync = false;
        boolean help = false;
        // Each call to getNextStartedService removes one intent, so the loop empties the queue; |=
        // keeps the flag true once the push sync service has been seen.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            pushSync |= PushSyncService.class.getName().equals(i.getComponent().getClassName());
        }
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            // Intents without a component are skipped. from_drawer defaults to true, so a help
            // start with no extra is not counted; only the first-run start, marked false, makes
            // help true.
            help |= i.getComponent() != null && HelpActivity.class.getName().equals(i.getComponent().getClassName())
                    && !i.getBooleanExtra("from_drawer", true);
        }
        assertTrue(pushSync);
        assertTrue(help);

        assertEquals("Паром", String.valueOf(((Toolbar) main.findViewById(R.id.toolbar)).getTitle()));
        assertEquals(0, main.getSelectedSection());
        assertTrue(main.findViewById(R.id.section_map).isSelected());
        assertFalse(main.isDrawerOpened());
        // The fragment container must be empty because the map lives in its own container, which
        // the last check searches for a visible MapView.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertTrue(AppRun.find(main.findViewById(R.id.map_fragment_container), MapView.class).isShown());
    }
}
