/*
 * Runs the app's push client against the stub server. Most tests start MainActivity and run
 * PushSyncService through Host. They then read what the stub recorded for the device token that
 * InstanceID returns for the client's sender id: the registered device, its channels, or the paths
 * of push calls made since a remembered index. saveProfile drives the profile screen so that
 * ProfileSaveService and then PushSyncService run, in that order. Two tests work on PushClient and
 * its PushStateStore directly, and the finally blocks remove the device from the stub.
 */
package com.norlavia.android.pushclient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.EditText;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.norlavia.android.comments.Cmt;
import com.norlavia.android.commons.ApplicationHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.Host;
import ru.mibevia.parom.R;
import ru.mibevia.parom.io.service.ProfileSaveService;
import ru.mibevia.parom.ui.activity.MainActivity;
import ru.mibevia.parom.ui.activity.ProfileActivity;
import ru.mibevia.parom.ui.widget.EditCarNumber;
import stubserver.CmtStub;
import stubserver.PushStub;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushClientTest {

    /** The start registers the device with the chat user's token and the app's channels;
     * the profile's region (saved on the profile screen) joins new_brother_<region>, keeps it when
     * saved again, and leaves it for another region's. */
    @Test
    public void startRegistersDeviceAndProfileRegionMovesChannel() throws Exception {
        final StubServer stub = AppRun.stub();
        final Host host = new Host();
        Host.endProcess();
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the sync that the start queued, which registers the device with the stub.
        host.runServices(PushSyncService.class);
        final String token = deviceToken();
        try {
            // The stub keys devices by the InstanceID token and keeps the app token, user token
            // and provider sent at registration.
            final PushStub.Device device = stub.pushDevices().get(token);
            assertEquals(PushClient.getInstance().getAppToken(), device.appToken);
            assertEquals(Cmt.spy(), device.userToken);
            assertEquals("CMT", device.userProvider);
            // containsAll, since the device may hold other channels as well.
            assertTrue(device.channels.containsAll(Arrays.asList("dromparom_broadcast", "dromparom_update", "cmt_replies")));

            // Here the region follows the car number: "А123ВС82" yields channel new_brother_82,
            // and "В456ОР23" later yields new_brother_23.
            saveProfile(main, host, "Иван", "А123ВС82");
            assertTrue(device.channels.contains("new_brother_82"));
            // Only the name changes, so the region and its channel stay.
            saveProfile(main, host, "Иван Петров", "А123ВС82");
            assertTrue(device.channels.contains("new_brother_82"));
            saveProfile(main, host, "Иван Петров", "В456ОР23");
            assertTrue(device.channels.contains("new_brother_23"));
            // Moving to region 23 must also drop the old region's channel.
            assertFalse(device.channels.contains("new_brother_82"));
        } finally {
            stub.pushDevices().remove(token);
            final CmtStub.Profile saved = stub.comments().profile(Cmt.spy());
            if (saved != null) {
                // Clears the profile fields the saves wrote on the stub, so the same chat user
                // starts without them next time.
                saved.displayName = saved.carNumber = saved.regionId = null;
            }
            Host.endProcess();
        }
    }

    /** The push server takes at most 50 channels a call: 101 new channels go in calls of 50, 50
     * and 1; 100 more in exactly two calls. */
    @Test
    public void subscribesInBatchesOfFifty() throws Exception {
        final StubServer stub = AppRun.stub();
        final Host host = new Host();
        Host.endProcess();
        Robolectric.buildActivity(MainActivity.class).setup();
        host.runServices(PushSyncService.class);
        final String token = deviceToken();
        try {
            // a0 to a100 is 101 channels, so the calls carry 50, 50 and the remaining 1.
            final List<String> first = channels("a", 101);
            assertEquals(Arrays.asList(50, 50, 1), subscribeCalls(stub, host, first));
            final List<String> second = channels("b", 100);
            // b0 to b99: 100 divides evenly, so there is no third, empty call.
            assertEquals(Arrays.asList(50, 50), subscribeCalls(stub, host, second));
            assertTrue(stub.channels(token).containsAll(first) && stub.channels(token).containsAll(second));
        } finally {
            stub.pushDevices().remove(token);
            Host.endProcess();
        }
    }

    /** A client built before anything set the application holder starts on the context it is
     * given. */
    @Test
    public void buildsBeforeApplicationHolderIsSet() {
        final Application app = RuntimeEnvironment.getApplication();
        // With the holder null the builder can only rely on the context passed to it; finally puts
        // the application back for later tests.
        ApplicationHolder.setApplication(null);
        try {
            final PushClient client = new PushClient.Builder(app)
                    .setSenderId("s").setReleaseToken("r").setDebugToken("d").build();
            assertNotNull(client.getStore());
        } finally {
            ApplicationHolder.setApplication(app);
        }
    }

    /** A batch put back after a failed sync is still pending after a restart. */
    @Test
    public void restoredBatchSurvivesRestart() {
        final PushClient client = PushClient.getInstance();
        client.getStore().addChannels("restored");
        // pullChanges takes the pending changes out and restorePending puts them back, as after a
        // failed sync.
        client.getStore().restorePending(client.getStore().pullChanges());
        // A second PushStateStore on the same client still sees the channel, so the restored batch
        // was stored where a new store reads it, not only in the first store.
        assertTrue(new PushStateStore(client).pullChanges().addedChannels.contains("restored"));
    }

    /** When the device token changed, one sync registers the new token; the next sync sends
     * nothing. */
    @Test
    public void changedTokenRegistersOnce() throws Exception {
        final StubServer stub = AppRun.stub();
        final Host host = new Host();
        Host.endProcess();
        Robolectric.buildActivity(MainActivity.class).setup();
        host.runServices(PushSyncService.class);
        final String token = deviceToken();
        try {
            // the token saved at the last registration is another one
            RuntimeEnvironment.getApplication().getSharedPreferences("gcm_token", Context.MODE_PRIVATE)
                    .edit().putString("token", "old").commit();
            // Only calls made after this index are counted.
            final int from = stub.pushCalls().size();
            PushClient.getInstance().startSync();
            host.runServices(PushSyncService.class);
            PushClient.getInstance().startSync();
            host.runServices(PushSyncService.class);
            int registers = 0;
            for (String path : stub.pushCalls().subList(from, stub.pushCalls().size())) {
                if (path.equals("/register")) {
                    registers++;
                }
            }
            // The first sync registers and stores the new token; the second finds it unchanged and
            // does not register.
            assertEquals(1, registers);
        } finally {
            stub.pushDevices().remove(token);
            Host.endProcess();
        }
    }

    private static void saveProfile(Activity main, Host host, String name, String carNumber) {
        // The drawer header starts ProfileActivity, which is then built from the started intent.
        main.findViewById(R.id.drawer_header_content).performClick();
        final Activity profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) profile.findViewById(R.id.username)).setText(name);
        ((EditCarNumber) profile.findViewById(R.id.car_number)).setCarNumber(carNumber);
        // clickMenuItem returns true only if the save item was handled.
        assertTrue(shadowOf(profile).clickMenuItem(R.id.action_save));
        // The save service runs first, so the push sync sees the new region.
        host.runServices(ProfileSaveService.class, PushSyncService.class);
    }

    private static String deviceToken() throws Exception {
        // The same token the stub uses as the device key.
        return InstanceID.getInstance(RuntimeEnvironment.getApplication())
                .getToken(PushClient.getInstance().getSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
    }

    /**
     * For example, ("a", 3) gives a0, a1, a2.
     */
    private static List<String> channels(String prefix, int count) {
        final List<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(prefix + i);
        }
        return list;
    }

    /** Adds channels as the app does and syncs; the channel count of each subscribe call made. */
    private static List<Integer> subscribeCalls(StubServer stub, Host host, List<String> channels) {
        final int from = stub.pushCalls().size();
        PushClient.getInstance().addChannels(channels.toArray(new String[0]));
        host.runServices(PushSyncService.class);
        final List<Integer> sizes = new ArrayList<>();
        for (String path : stub.pushCalls().subList(from, stub.pushCalls().size())) {
            if (path.startsWith("/subscribe/")) {
                // A subscribe path carries its channels joined by commas, so "/subscribe/a0,a1"
                // splits into 2 parts; a single channel has no comma and counts as 1.
                sizes.add(path.split(",").length);
            }
        }
        return sizes;
    }
}
