package ru.mibevia.parom.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.LoadCallback;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.Host;
import ru.mibevia.parom.R;
import ru.mibevia.parom.entity.Ferry;
import ru.mibevia.parom.model.repository.FerriesRepository;
import ru.mibevia.parom.ui.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** The map tests' part of the host: start, find the map, tap it, look at what it draws. */
public final class MapRun {

    private MapRun() {
    }

    /** MainActivity from the launcher (uri null) or a VIEW intent, with the stub answering. */
    static ActivityController<MainActivity> start(String uri) throws Exception {
        AppRun.stub();
        Host.endProcess();
        final Intent intent = uri == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        AppRun.settle();
        return controller;
    }

    /**
     * The user answers the last permission dialog: the activity pauses under the dialog, gets
     * the result as the system delivers it, and resumes.
     */
    static void answerPermission(ActivityController<MainActivity> controller, boolean grant) {
        final MainActivity activity = controller.get();
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        final int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        controller.pause();
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        controller.resume();
    }

    /** The ferry as the map has it now (its position moved on from the last fix). */
    static Ferry ferry(String name) throws Exception {
        final Ferry[][] got = new Ferry[1][];
        final LoadCallback<Void, Ferry[]> callback = new LoadCallback<Void, Ferry[]>() {
            @Override
            public void onLoading(Void args) {
            }

            @Override
            public void onSuccess(Void args, Ferry[] result) {
                got[0] = result;
            }

            @Override
            public void onError(Void args, ErrorInfo error) {
            }
        };
        FerriesRepository.getInstance().subscribe(callback);
        FerriesRepository.getInstance().fetch(null);
        AppRun.settleUntil(() -> got[0] != null);
        FerriesRepository.getInstance().unsubscribe(callback);
        for (Ferry ferry : got[0]) {
            if (name.equals(ferry.name)) {
                return ferry;
            }
        }
        throw new AssertionError("no ferry " + name);
    }

    static MapView map(MainActivity activity) {
        return AppRun.find(activity.findViewById(R.id.map_fragment_container), MapView.class);
    }

    /** Runs the main looper's clock forward (animations, delayed posts). */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Draws a frame of the map, as the device's screen does all the time; the map takes its
     * projection (where things are on screen) and its tiles from its drawing.
     */
    static Bitmap frame(MapView map) {
        return AppRun.draw((View) map.getParent());
    }

    /** Where the point is on the map view now. */
    static PointF pixel(MapView map, double lat, double lng) {
        frame(map);
        return map.getProjection().toPixels(new LatLng(lat, lng), null);
    }

    /** A finger's tap on the map at (x, y) after a frame has placed it; then the work it started. */
    static void tap(MapView map, float x, float y) {
        frame(map);
        AppRun.tap(map, x, y);
        AppRun.settle();
    }

    static void tap(MapView map, double lat, double lng) {
        final PointF p = pixel(map, lat, lng);
        tap(map, p.x, p.y);
    }

    /** Share of the drawn pixels whose hue lies in [from, to) with some colour in them. */
    static float hueShare(Bitmap bitmap, float from, float to) {
        final float[] hsv = new float[3];
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                Color.colorToHSV(bitmap.getPixel(x, y), hsv);
                if (hsv[1] > 0.1f && hsv[0] >= from && hsv[0] < to) {
                    n++;
                }
            }
        }
        return n / (float) (((bitmap.getHeight() + 3) / 4) * ((bitmap.getWidth() + 3) / 4));
    }

    /**
     * Draws the map until the share of tile-coloured
     * pixels passes half: tiles load when the map draws.
     */
    static boolean tilesShown(final MapView map, final float from, final float to) throws Exception {
        return AppRun.settleUntil(() -> hueShare(frame(map), from, to) > 0.5f);
    }
}
