/*
 * Tests the map section of MainActivity under Robolectric with native graphics, so drawn frames
 * can be read pixel by pixel. Each test but one opens the activity through MapRun.start and stores
 * it in the shared controller field, which close takes down afterwards. Tests click views, tap map
 * points, advance time with MapRun.idle, and check zoom, pixel colours, shown texts, started
 * intents and what the stub server received. Tests that change settings or stub data restore them
 * in finally blocks, so later tests start from the defaults.
 */
package ru.mibevia.parom.ui.fragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.mibevia.parom.App;
import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.R;
import ru.mibevia.parom.entity.Ferry;
import ru.mibevia.parom.interact.task.TrackUsersBgTask;
import ru.mibevia.parom.io.service.DownloadMapService;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.ui.activity.LayerFilterActivity;
import ru.mibevia.parom.ui.activity.MainActivity;
import ru.mibevia.parom.ui.activity.UserListActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map section as the user meets it on the app's start screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFragmentTest {

    /** Hues (degrees) of the stub's online tiles and of the tiles in its offline map file. */
    static final float ONLINE_FROM = 150, ONLINE_TO = 340, OFFLINE_FROM = 15, OFFLINE_TO = 60;

    /**
     * Set by each test that starts the activity; it stays null in myLocationIsTheMostPreciseFix,
     * which starts none.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Runs the started activity through pause, stop and destroy in lifecycle order; the null check
     * skips tests that never started one.
     */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Online tiles, zoom buttons, the centre-on-me button with its toasts. */
    @Test
    public void mapShowsTilesZoomsAndCentresOnMe() throws Exception {
        // The GPS provider is enabled before the activity starts, so it is already on when the map
        // section first asks for location.
        final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = MapRun.start(null);
        final MainActivity activity = controller.get();
        final MapView map = MapRun.map(activity);
        // The drawn frame is checked against the online hue range declared above, not against the
        // offline one.
        assertTrue("online tiles drawn", MapRun.tilesShown(map, ONLINE_FROM, ONLINE_TO));
        // The map opens at zoom 12; each zoom button moves exactly one level, and idle(1000) lets
        // the change finish before the level is read.
        assertEquals(12f, map.getZoomLevel(), 0.01f);

        activity.findViewById(R.id.zoom_in).performClick();
        MapRun.idle(1000);
        assertEquals(13f, map.getZoomLevel(), 0.01f);
        activity.findViewById(R.id.zoom_out).performClick();
        MapRun.idle(1000);
        assertEquals(12f, map.getZoomLevel(), 0.01f);

        // the question asked at start is refused; the button asks again, refused again: told so
        MapRun.answerPermission(controller, false);
        // The first answer refuses the request made at start; this click asks again, and refusing
        // that second request produces the permission toast.
        activity.findViewById(R.id.fix_location).performClick();
        MapRun.answerPermission(controller, false);
        assertEquals(activity.getString(R.string.cant_detect_location_permission), ShadowToast.getTextOfLatestToast());

        // granted, but no fix yet
        activity.findViewById(R.id.fix_location).performClick();
        // Granted but with no simulated fix yet, the toast is the other string, so the two texts
        // tell refusal apart from no fix.
        MapRun.answerPermission(controller, true);
        assertEquals(activity.getString(R.string.cant_detect_location), ShadowToast.getTextOfLatestToast());

        // a fix on the crossing: its dot shows, and the button moves the map to it
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix is at the crossing inside the starting view, so its dot lands on the frame.
        fix.setLatitude(45.36);
        fix.setLongitude(36.62);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        final PointF dot = MapRun.pixel(map, 45.36, 36.62);
        // The colour at the dot's pixel is read before the fix exists, so the later inequality
        // shows the fix changed that pixel.
        final int bare = MapRun.frame(map).getPixel(Math.round(dot.x), Math.round(dot.y));
        shadowOf(lm).simulateLocation(fix);
        AppRun.settle();
        assertNotEquals("my location drawn", bare, MapRun.frame(map).getPixel(Math.round(dot.x), Math.round(dot.y)));
        // Cleared so that a null latest toast after the click shows the button raised no toast
        // once a fix exists.
        ShadowToast.reset();
        activity.findViewById(R.id.fix_location).performClick();
        // Two seconds of idle give the move time to end; the centre is then compared within 0.001
        // degrees.
        MapRun.idle(2000);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        final LatLng centre = map.getCenter();
        assertEquals(45.36, centre.getLatitude(), 0.001);
        assertEquals(36.62, centre.getLongitude(), 0.001);
    }

    /** Ferries drawn by heading and size from the server's fixes; a tap opens the bubble. */
    @Test
    public void ferryTapOpensItsBubble() throws Exception {
        controller = MapRun.start(null);
        final MainActivity activity = controller.get();
        final MapView map = MapRun.map(activity);
        final View root = activity.findViewById(R.id.root);

        // Босфор: big and under way at 255 degrees, so long along its heading, narrow across it
        Ferry bosfor = MapRun.ferry("Босфор");
        // Screen x grows right and y grows down, so a heading h (clockwise from north) points
        // along (sin h, -cos h) and across along (cos h, sin h).
        PointF p = MapRun.pixel(map, bosfor.approximatedLat, bosfor.approximatedLng);
        Bitmap drawn = MapRun.frame(map);
        final double h = Math.toRadians(255);
        // For 255 degrees, sin is about -0.966 and cos about -0.259: 17 px along the heading is
        // about (p.x - 16, p.y + 4) and must be ferry blue, while 14 px across, about (p.x - 4,
        // p.y - 14), must not be, so the marker is longer than it is wide.
        assertEquals(0xFF1565C0, drawn.getPixel(Math.round(p.x + 17 * (float) Math.sin(h)), Math.round(p.y - 17 * (float) Math.cos(h))));
        assertNotEquals(0xFF1565C0, drawn.getPixel(Math.round(p.x + 14 * (float) Math.cos(h)), Math.round(p.y + 14 * (float) Math.sin(h))));
        // Тамань: small and waiting, heading 0
        final Ferry taman = MapRun.ferry("Тамань");
        final PointF t = MapRun.pixel(map, taman.approximatedLat, taman.approximatedLng);
        // Heading 0 points straight up: the grey marker reaches 11 px above its centre but not 17
        // px, so this small ferry is shorter than Босфор's.
        assertEquals(0xFF78909C, drawn.getPixel(Math.round(t.x), Math.round(t.y - 11)));
        assertNotEquals(0xFF78909C, drawn.getPixel(Math.round(t.x), Math.round(t.y - 17)));

        // A tap on Босфор's centre pixel opens its bubble with speed, destination and arrival
        // time.
        MapRun.tap(map, p.x, p.y);
        MapRun.idle(500);
        List<String> texts = AppRun.texts(root);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Босфор", "Паром",
                "Скорость: 11 уз.", "Крым", "Прибытие через 30 мин")));
        // Re-read after the bubble opens, so the orange highlight is checked at the marker's
        // current position instead of the one read before the tap.
        bosfor = MapRun.ferry("Босфор");
        p = MapRun.pixel(map, bosfor.approximatedLat, bosfor.approximatedLng);
        assertEquals("selected ferry highlighted", 0xFFEF6C00, MapRun.frame(map).getPixel(Math.round(p.x), Math.round(p.y)));

        // Computed anew rather than reusing t, so the tap hits Тамань's position in the view as it
        // is now.
        final PointF t2 = MapRun.pixel(map, taman.approximatedLat, taman.approximatedLng);
        MapRun.tap(map, t2.x, t2.y);
        MapRun.idle(500);
        texts = AppRun.texts(root);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Тамань", "На якоре", "Кавказ", "В порту")));
        // A second ferry's bubble replaces the first; the first ferry's name is gone.
        assertFalse(texts.contains("Босфор"));
    }

    /** POI clusters zoom in on a tap, a pin opens its bubble, the gas bubble's button. */
    @Test
    public void poiClusterZoomsInAndPinsOpenTheirBubbles() throws Exception {
        controller = MapRun.start(null);
        final MainActivity activity = controller.get();
        final MapView map = MapRun.map(activity);
        final View root = activity.findViewById(R.id.root);

        // the two Kavkaz ports are one cluster at zoom 12; a tap zooms in by two around it
        MapRun.tap(map, (45.3405 + 45.3362) / 2, (36.6690 + 36.6651) / 2);
        MapRun.idle(1000);
        // Zoom goes from 12 to 14, two levels around the cluster.
        assertEquals(14f, map.getZoomLevel(), 0.01f);
        // The cluster tap only zooms; no port bubble opens.
        assertTrue(AppRun.texts(root).toString(), !AppRun.texts(root).contains("Порт Кавказ"));

        // now apart: the pin of Порт Кавказ (its tip on the point) opens its bubble
        PointF pin = MapRun.pixel(map, 45.3405, 36.6690);
        // The pin's tip sits on the point, so the tap goes 16 px above it, onto the pin's head.
        MapRun.tap(map, pin.x, pin.y - 16);
        MapRun.idle(500);
        assertTrue(AppRun.texts(root).toString(), AppRun.texts(root).containsAll(Arrays.asList("Порт Кавказ", "Порты",
                "Паромная переправа на косе Чушка.")));

        // the user moves to the gas station in Kerch and taps it
        map.setCenter(new LatLng(45.3312, 36.4578));
        // Settling after moving the centre lets the view redraw before the pin's pixel is
        // computed.
        AppRun.settle();
        pin = MapRun.pixel(map, 45.3312, 36.4578);
        MapRun.tap(map, pin.x, pin.y - 16);
        MapRun.idle(500);
        final List<String> texts = AppRun.texts(root);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("АЗС «Крым-Ойл»", "АЗС",
                activity.getString(R.string.gas_open_helper), activity.getString(R.string.download_gas))));
        // Opening the gas bubble closes the port bubble.
        assertFalse(texts.contains("Порт Кавказ"));

        // without the gas app its button opens the store page; with it, the station in the app
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AppRun.forgetStarts();
        root.findViewById(R.id.open_gas).performClick();
        // With no gas app known to the package manager, the button opens the store page for that
        // package.
        assertEquals("https://play.google.com/store/apps/details?id=ru.mibevia.gashelper",
                app.getNextStartedActivity().getDataString());
        final PackageInfo gasApp = new PackageInfo();
        gasApp.packageName = "ru.mibevia.gashelper";
        gasApp.applicationInfo = new ApplicationInfo();
        gasApp.applicationInfo.packageName = gasApp.packageName;
        // Installing a PackageInfo with that package name into the shadow package manager makes
        // the same button start a VIEW intent carrying the station id instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gasApp);
        root.findViewById(R.id.open_gas).performClick();
        final Intent open = app.getNextStartedActivity();
        assertEquals("gas-app://app.gas.example?station_id=101", open.getDataString());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
    }

    /** Drivers polled every 10 s, my location sent while allowed, user bubble, user list. */
    @Test
    public void usersArePolledAndTheirBubbleAndListMention() throws Exception {
        final StubServer stub = AppRun.stub();
        final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.3300);
        fix.setLongitude(36.6300);
        fix.setTime(System.currentTimeMillis());
        // A last known fix is set before start, so the first poll has a position to send.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Three users sit within about 0.002 degrees of each other, so they can form one cluster;
        // the one with empty name and car number counts as the anonymous user. Kept as a suffix so
        // the second answer differs only in Игорь's car number.
        final String trio = ",{\"udid\":\"cra000000000002\",\"name\":\"Ольга\",\"car_number\":\"К456МН23\",\"id_profile\":2,\"lat\":45.3700,\"lon\":36.6100}"
                + ",{\"udid\":\"cra000000000003\",\"name\":\"Андрей\",\"car_number\":\"А123ВС82\",\"id_profile\":1,\"lat\":45.3710,\"lon\":36.6110}"
                + ",{\"udid\":\"cra000000000004\",\"name\":\"\",\"car_number\":\"\",\"id_profile\":0,\"lat\":45.3690,\"lon\":36.6090}]";
        try {
            // Игорь is placed apart from the trio, near 36.69, so he can be tapped alone.
            stub.data("devices.json", "[{\"udid\":\"cra000000000001\",\"name\":\"Игорь\",\"car_number\":\"Е777КХ82\",\"id_profile\":7,\"lat\":45.3650,\"lon\":36.6900}" + trio);
            controller = MapRun.start(null);
            final MainActivity activity = controller.get();
            final MapView map = MapRun.map(activity);
            final View root = activity.findViewById(R.id.root);

            // the next poll sends my fix and brings the drivers
            final int sent = myPosts(stub).size();
            MapRun.idle(10_000);
            assertTrue(AppRun.settleUntil(() -> myPosts(stub).size() > sent));
            // Element 1 of the first point holds latitude: the fix's 45.33.
            assertEquals(45.33, myPosts(stub).get(myPosts(stub).size() - 1).getAsJsonArray("points").get(0).getAsJsonArray().get(1).getAsDouble(), 1e-9);

            // a users cluster opens the user list, whose row mentions the user in chat
            final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            AppRun.forgetStarts();
            // A tap on the trio starts UserListActivity rather than opening a bubble.
            MapRun.tap(map, 45.3700, 36.6100);
            final Intent list = app.getNextStartedActivity();
            assertEquals(UserListActivity.class.getName(), list.getComponent().getClassName());
            // The list is built by hand from the started intent, since the started activity is
            // only recorded, not run.
            final UserListActivity users = Robolectric.buildActivity(UserListActivity.class, list).setup().get();
            AppRun.settle();
            final List<String> rows = AppRun.texts(users.getWindow().getDecorView());
            // Three users in the group, one of them anonymous; named users show name and car
            // number.
            assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Группа пользователей", "3 пользователя",
                    "Андрей А123ВС82", "Ольга К456МН23", "1 анонимный пользователь")));
            final RecyclerView recycler = (RecyclerView) users.findViewById(R.id.list);
            // The first row is Андрей's, and its title click starts MainActivity with his name and
            // his id_profile 1 as the mention id.
            recycler.getChildAt(0).findViewById(R.id.title).performClick();
            final Intent mention = shadowOf(users).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), mention.getComponent().getClassName());
            assertEquals("Андрей", mention.getStringExtra("user_name"));
            assertEquals(1, mention.getIntExtra("mention_id", -1));

            // the setting turned off in settings: the next poll sends nothing but still brings the drivers
            activity.navigateTo(4);
            AppRun.settle();
            activity.findViewById(R.id.send_my_location).performClick();
            activity.navigateTo(0);
            AppRun.settle();
            // Only Игорь's car number changes, so seeing the new number in his bubble proves a
            // poll ran after the switch.
            stub.data("devices.json", "[{\"udid\":\"cra000000000001\",\"name\":\"Игорь\",\"car_number\":\"Е001КХ82\",\"id_profile\":7,\"lat\":45.3650,\"lon\":36.6900}" + trio);
            final int before = myPosts(stub).size();
            MapRun.idle(10_000);
            AppRun.settle();
            MapRun.tap(map, 45.3650, 36.6900);
            MapRun.idle(500);
            assertTrue(AppRun.texts(root).toString(), AppRun.texts(root).containsAll(Arrays.asList("Игорь Е001КХ82", "Написать")));
            // That poll still brought the drivers, yet no new post from this device was sent.
            assertEquals(before, myPosts(stub).size());

            // "write" opens chat with the mention
            root.findViewById(R.id.write).performClick();
            AppRun.settle();
            // Section 2 opens, with the mention shown as name and car number in brackets.
            assertEquals(2, activity.getSelectedSection());
            assertTrue(AppRun.texts(activity.getWindow().getDecorView()).toString(),
                    AppRun.texts(activity.getWindow().getDecorView()).toString().contains("Игорь (Е001КХ82)"));
        } finally {
            // Turns sending back on and restores the stub's devices.json, whether or not the
            // asserts above passed.
            SettingsManager.getInstance().setSendMyLocationEnabled(true);
            stub.data("devices.json", AppRun.data("devices.json"));
        }
    }

    /** My location is the most precise of the enabled providers' last fixes. */
    @Test
    public void myLocationIsTheMostPreciseFix() throws Exception {
        AppRun.stub();
        final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        final long now = System.currentTimeMillis();
        for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            final Location fix = new Location(provider);
            fix.setLatitude(45.3300);
            fix.setLongitude(36.6300);
            // GPS reports an accuracy radius of 8 m and network 900 m; both fixes share place and
            // time.
            fix.setAccuracy(LocationManager.GPS_PROVIDER.equals(provider) ? 8 : 900);
            fix.setTime(now);
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).setLastKnownLocation(provider, fix);
        }
        // The smaller radius wins, so the current location has accuracy 8. No activity is started
        // here, so controller stays null.
        assertEquals(8, App.getInstance().getLocationRepository().current().getAccuracy(), 0);
    }

    /** The layer filter saves the checked layers and the map comes back with them. */
    @Test
    public void layerFilterSavesTheCheckedLayers() throws Exception {
        controller = MapRun.start(null);
        final MainActivity activity = controller.get();
        final MapView map = MapRun.map(activity);
        try {
            final Ferry bosfor = MapRun.ferry("Босфор");
            final PointF ferry = MapRun.pixel(map, bosfor.approximatedLat, bosfor.approximatedLng);
            // A port point and a collector point, whose pins are checked at fixed offsets: the
            // port's colour 12 px right of it, the collector's 16 px above.
            final PointF ports = MapRun.pixel(map, 45.3405, 36.6690);
            final PointF collector = MapRun.pixel(map, 45.3170, 36.7020);
            Bitmap drawn = MapRun.frame(map);
            assertEquals(0xFF1565C0, drawn.getPixel(Math.round(ferry.x), Math.round(ferry.y)));
            assertEquals(0xFF283593, drawn.getPixel(Math.round(ports.x + 12), Math.round(ports.y)));
            assertEquals(0xFFFDD835, drawn.getPixel(Math.round(collector.x), Math.round(collector.y - 16)));

            AppRun.forgetStarts();
            // The filter screen is opened from the menu and built by hand from the recorded
            // intent.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_open_filter));
            final Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(LayerFilterActivity.class.getName(), open.getComponent().getClassName());
            // The map activity is paused while the filter runs and resumed after it, as when the
            // user returns to it.
            controller.pause();
            final LayerFilterActivity filter = Robolectric.buildActivity(LayerFilterActivity.class, open).setup().get();
            // Clicking ferries and ports unchecks these two layers; the collector's layer stays
            // checked.
            filter.findViewById(R.id.ferries).performClick();
            filter.findViewById(R.id.ports).performClick();
            assertTrue(shadowOf(filter).clickMenuItem(R.id.action_save));
            assertTrue(filter.isFinishing());
            controller.resume();
            AppRun.settle();

            drawn = MapRun.frame(map);
            // Ferry and port pixels lose their colours while the collector's stays, so only the
            // unchecked layers left the map.
            assertNotEquals(0xFF1565C0, drawn.getPixel(Math.round(ferry.x), Math.round(ferry.y)));
            assertNotEquals(0xFF283593, drawn.getPixel(Math.round(ports.x + 12), Math.round(ports.y)));
            assertEquals(0xFFFDD835, drawn.getPixel(Math.round(collector.x), Math.round(collector.y - 16)));
        } finally {
            // Restores all eight layers so the other tests see every layer.
            SettingsManager.getInstance().setSelectedLayers(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)));
        }
    }

    /** Centre on the selected pin; map taps hide the bubble, then the controls; load problem. */
    @Test
    public void centreOnPinHideBubbleAndControlsAndLoadProblem() throws Exception {
        final StubServer stub = AppRun.stub();
        controller = MapRun.start(null);
        final MainActivity activity = controller.get();
        final MapView map = MapRun.map(activity);
        final View root = activity.findViewById(R.id.root);
        final View zoom = activity.findViewById(R.id.zoom_container);

        Ferry bosfor = MapRun.ferry("Босфор");
        MapRun.tap(map, bosfor.approximatedLat, bosfor.approximatedLng);
        MapRun.idle(1000);
        assertTrue(AppRun.texts(root).contains("Босфор"));
        // The map is moved away from the ferry so that centring on the pin has a visible effect.
        map.setCenter(new LatLng(45.38, 36.70));
        AppRun.settle();
        root.findViewById(R.id.fix_pin_location).performClick();
        MapRun.idle(1000);
        bosfor = MapRun.ferry("Босфор");
        assertEquals(bosfor.approximatedLat, map.getCenter().getLatitude(), 0.001);
        assertEquals(bosfor.approximatedLng, map.getCenter().getLongitude(), 0.001);

        // an empty spot: the first tap closes the bubble, the next hides the controls, the next shows them
        final PointF empty = MapRun.pixel(map, bosfor.approximatedLat + 0.03, bosfor.approximatedLng);
        MapRun.tap(map, empty.x, empty.y);
        MapRun.idle(500);
        assertFalse(AppRun.texts(root).contains("Босфор"));
        // The first tap only closes the bubble; the zoom controls stay in place.
        assertEquals(0f, zoom.getTranslationX(), 0.01f);
        MapRun.tap(map, empty.x, empty.y);
        MapRun.idle(500);
        // The second tap slides the zoom controls 300 px right and the toolbar 300 px up; the
        // third brings them back to 0.
        assertEquals(300f, zoom.getTranslationX(), 0.01f);
        assertEquals(-300f, activity.findViewById(R.id.toolbar).getTranslationY(), 0.01f);
        MapRun.tap(map, empty.x, empty.y);
        MapRun.idle(500);
        assertEquals(0f, zoom.getTranslationX(), 0.01f);

        // a poll the server answers with rubbish shows the indicator; its tap reloads and slides it away
        final TextView problem = (TextView) activity.findViewById(R.id.data_load_problems);
        assertEquals(View.GONE, problem.getVisibility());
        try {
            // A non-JSON answer stands for a failed poll; the next 10 s poll should show the
            // problem indicator.
            stub.data("devices.json", "<html>502 Bad Gateway</html>");
            MapRun.idle(10_000);
            assertTrue(AppRun.settleUntil(() -> problem.getVisibility() == View.VISIBLE));
            MapRun.idle(500);
            // Translation 0 means the indicator has slid fully in; after its click it slides to
            // -300 px.
            assertEquals(0f, problem.getTranslationY(), 0.01f);
            assertEquals(activity.getString(R.string.map_load_problem), problem.getText().toString());
        } finally {
            // The good data is restored before the click, so the reload that click starts can
            // succeed.
            stub.data("devices.json", AppRun.data("devices.json"));
        }
        problem.performClick();
        MapRun.idle(500);
        assertEquals(-300f, problem.getTranslationY(), 0.01f);
    }

    /** A link app://ru.mibevia.parom?poi_id=N on the info page opens the map on that POI. */
    @Test
    public void infoLinkOpensThePoiOnTheMap() throws Exception {
        // s=3 in the start link opens the info section directly.
        controller = MapRun.start("app://ru.mibevia.parom?s=3");
        final MainActivity activity = controller.get();
        assertEquals(3, activity.getSelectedSection());
        final WebView page = (WebView) activity.findViewById(R.id.web_view);
        // The request helper from DromInfoFragmentTest builds a main-frame GET for the
        // WebResourceRequest form of shouldOverrideUrlLoading.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                DromInfoFragmentTest.request("app://ru.mibevia.parom?poi_id=2")));
        AppRun.settle();
        MapRun.idle(500);
        assertEquals(0, activity.getSelectedSection());
        // Section 0 is selected again, with the bubble of POI 2 open.
        assertTrue(AppRun.texts(activity.findViewById(R.id.root)).containsAll(Arrays.asList("Порт Кавказ", "Порты")));
    }

    /** The offline map downloads with progress, pauses, serves the map's tiles, is deleted. */
    @Test
    public void offlineMapDownloadsPausesServesTilesAndIsDeleted() throws Exception {
        final StubServer stub = AppRun.stub();
        stub.offlineMapFile();
        final Application app = RuntimeEnvironment.getApplication();
        // Stats are registered for the temp directory, where the partial download is written.
        ShadowStatFs.registerStats(app.getDir("temp", Context.MODE_PRIVATE), 100_000, 100_000, 100_000);
        controller = MapRun.start("app://ru.mibevia.parom?s=4");
        final MainActivity activity = controller.get();
        final View settings = activity.findViewById(R.id.fragment_container);
        final View row = activity.findViewById(R.id.map_download);
        final File map = SettingsManager.getInstance().getLocalMapFile();
        // The offer text states the map's size as 31 MB.
        final String offer = activity.getString(R.string.available_offline_map, 31f);
        assertTrue(AppRun.texts(settings).contains(offer));
        final List<ServiceController<DownloadMapService>> services = new ArrayList<>();
        try {
            // download: the progress shows until the user pauses it
            stub.holdOfflineMap(5_000_000);
            row.performClick();
            services.add(runService(app));
            final File part = new File(app.getDir("temp", Context.MODE_PRIVATE), "map.crimea.zip");
            assertTrue(AppRun.settleUntil(() -> part.length() >= 5_000_000));
            AppRun.settle();
            stub.holdOfflineMap(10_000_000);
            // 5,000,000 bytes is about 4.77 MiB or 5 MB, and the pattern's single digit 4 to 9
            // accepts the progress shown under either reading.
            assertTrue(AppRun.settleUntil(() -> AppRun.texts(settings).toString().matches(".*Загружено [4-9] из 31 МБ.*")));
            // A second tap on the row pauses the download; the stub is released only afterwards.
            row.performClick();
            AppRun.settle();
            stub.releaseOfflineMap();
            assertTrue(AppRun.settleUntil(() -> AppRun.texts(settings).contains(offer)));
            // Status 2 follows the pause, and the map file is not yet unpacked.
            assertEquals(2, SettingsManager.getInstance().getDownloadMapStatus());
            assertFalse(map.exists());

            // the next tap goes on to the end and unpacks the map
            row.performClick();
            // Each started service is kept so the finally block can destroy every one of them.
            services.add(runService(app));
            // Once done, the row shows a file size built with 0.
            final String done = activity.getString(R.string.file_size, 0f);
            assertTrue(AppRun.settleUntil(() -> AppRun.texts(settings).contains(done)));
            assertTrue(map.exists());

            // the map draws the file's tiles where it has them (zoom 8 to 11 around the crossing)
            activity.navigateTo(0);
            AppRun.settle();
            // One level out from 12 gives zoom 11, inside the 8 to 11 range the file covers.
            activity.findViewById(R.id.zoom_out).performClick();
            MapRun.idle(1000);
            assertTrue("offline tiles drawn", MapRun.tilesShown(MapRun.map(activity), OFFLINE_FROM, OFFLINE_TO));

            // delete
            activity.navigateTo(4);
            AppRun.settle();
            // With the map present, the same row deletes it and the offer comes back.
            activity.findViewById(R.id.map_download).performClick();
            assertFalse(map.exists());
            assertTrue(AppRun.texts(activity.findViewById(R.id.fragment_container)).contains(offer));
        } finally {
            stub.releaseOfflineMap();
            for (ServiceController<DownloadMapService> service : services) {
                service.destroy();
            }
            // Removes the map even when an assert failed, so no file is left for other tests.
            SettingsManager.getInstance().removeMap();
        }
    }

    /** Runs the download service the settings row started, as the system does. */
    private static ServiceController<DownloadMapService> runService(Application app) {
        // Drains every recorded started service and keeps the last, the one the row's click just
        // started.
        Intent started = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started = next;
        }
        assertEquals(DownloadMapService.class.getName(), started.getComponent().getClassName());
        // Builds that service from the intent and calls startCommand with flags 0 and start id 1.
        return Robolectric.buildService(DownloadMapService.class, started).create().startCommand(0, 1);
    }

    /**
     * Keeps only tracker posts whose udid is this device's, so posts from other devices are not
     * counted.
     */
    private static List<JsonObject> myPosts(StubServer stub) {
        final List<JsonObject> mine = new ArrayList<>();
        for (JsonObject post : stub.trackerPosts()) {
            if (TrackUsersBgTask.getUdid().equals(post.get("udid").getAsString())) {
                mine.add(post);
            }
        }
        return mine;
    }
}
