package com.norlavia.android.cluster;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.entity.Poi;
import ru.mibevia.parom.ui.widget.map.PoiIconRender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClusterManagerTest {

    private final List<String> taps = new ArrayList<>();
    private MapView map;

    /**
     * Items closer than the zoom's span are one cluster, others stay pins, whatever their
     * latitude; a tap hits the topmost icon under it and otherwise is a map click; zooming in
     * splits a cluster; cleared items are gone.
     */
    @Test
    public void clustersByZoomAndHitTestsTaps() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        map = new MapView(activity);
        activity.setContentView(map, new FrameLayout.LayoutParams(320, 470));
        ShadowLooper.idleMainLooper();
        map.setCenter(new LatLng(45.35, 36.65));
        map.setZoom(12);

        final MapClickOverlay click = new MapClickOverlay(point -> taps.add(String.format("map %.2f %.2f",
                point.getLatitude(), point.getLongitude())));
        map.addOverlay(click);
        final ClusterManager<ClusterItem> manager = new ClusterManager<>(map, new ClusterClickHandler(click,
                pin -> taps.add("pin " + ((Poi) pin.getData()).id),
                cluster -> taps.add("cluster " + cluster.getSize())), new PoiIconRender(activity));
        // 1 and 2 are 60 m apart; 3 is at the latitude of 1, 6 km east
        manager.addItems(Arrays.asList(item(1, 45.35, 36.63), item(2, 45.3503, 36.6306), item(3, 45.35, 36.71)));
        manager.updateClusters();

        tap(45.35, 36.63, 0);
        tap(45.35, 36.71, 16);
        tap(45.39, 36.65, 0);
        assertEquals(Arrays.asList("cluster 2", "pin 3", "map 45.39 36.65"), taps);

        taps.clear();
        map.setZoom(18);
        map.setCenter(new LatLng(45.35015, 36.6303));
        manager.updateClusters();
        tap(45.35, 36.63, 16);
        tap(45.3503, 36.6306, 16);
        assertEquals(Arrays.asList("pin 1", "pin 2"), taps);

        taps.clear();
        manager.clearItems();
        tap(45.35, 36.63, 16);
        assertTrue(taps.toString(), taps.size() == 1 && taps.get(0).startsWith("map "));
    }

    private ClusterItem item(int id, double lat, double lng) {
        final Poi poi = new Poi();
        poi.id = id;
        poi.typeId = 3;
        poi.lat = lat;
        poi.lng = lng;
        final ClusterItem item = new ClusterItem(map, new LatLng(lat, lng));
        item.setData(poi);
        return item;
    }

    /** A finger's tap {@code above} pixels over the point, after a frame has placed the map. */
    private void tap(double lat, double lng, int above) {
        ((View) map.getParent()).draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        final PointF p = map.getProjection().toPixels(new LatLng(lat, lng), null);
        AppRun.tap(map, p.x, p.y - above);
    }
}
