package com.norlavia.android.cluster;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;
import com.norlavia.android.map.PinMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Groups its items by the map's zoom level and shows them through the handler: a lone item with
 * its pin icon, a group as one cluster icon at the position of its first item.
 */
public class ClusterManager<T extends ClusterItem> {

    private static final PointF CLUSTER_ANCHOR = new PointF(0.5f, 0.5f);
    /**
     * Items closer than this many map pixels (at the shown zoom) both across and down join one
     * cluster. The SDK's distance algorithm is not used: its projection takes the latitude for x,
     * so it clustered items at one latitude however far apart they were.
     */
    private static final float CLUSTER_SPAN = 100;

    private final MapView map;
    private final ClusterClickHandler handler;
    private final IconRender<T> render;
    private final List<T> items = new ArrayList<>();
    /**
     * Whole zoom level of the shown clusters; -1 after the items change. Items are grouped by
     * whole zoom levels, so scrolling within one level keeps the shown clusters.
     */
    private int shownZoom = -1;

    public ClusterManager(MapView map, ClusterClickHandler handler, IconRender<T> render) {
        this.map = map;
        this.handler = handler;
        this.render = render;
    }

    public void addItems(Collection<T> items) {
        for (T item : items) {
            item.setIcon(render.getPinIcon(item));
            item.setAnchor(render.getPinAnchor());
        }
        this.items.addAll(items);
        shownZoom = -1;
    }

    /**
     * Also takes the shown pins off the map.
     */
    public void clearItems() {
        items.clear();
        shownZoom = -1;
        updateClusters();
    }

    public void updateClusters() {
        int zoom = (int) map.getZoomLevel();
        if (zoom == shownZoom) {
            return;
        }
        shownZoom = zoom;
        int n = items.size();
        PointF[] points = new PointF[n];
        for (int i = 0; i < n; i++) {
            points[i] = Projection.latLongToPixelXY(items.get(i).getPosition().getLatitude(),
                    items.get(i).getPosition().getLongitude(), zoom, null);
        }
        // each item not yet taken gathers the untaken items within half the span of it
        boolean[] taken = new boolean[n];
        List<PinMarker> pins = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (taken[i]) {
                continue;
            }
            List<T> group = new ArrayList<>();
            for (int j = i; j < n; j++) {
                if (!taken[j] && Math.abs(points[j].x - points[i].x) <= CLUSTER_SPAN / 2
                        && Math.abs(points[j].y - points[i].y) <= CLUSTER_SPAN / 2) {
                    taken[j] = true;
                    group.add(items.get(j));
                }
            }
            if (group.size() == 1) {
                pins.add(group.get(0));
            } else {
                ClusterPin<T> pin = new ClusterPin<>(map, group);
                pin.setIcon(render.getClusterIcon(pin));
                pin.setAnchor(CLUSTER_ANCHOR);
                pins.add(pin);
            }
        }
        handler.removeAllItems();
        handler.addItems(pins);
        map.invalidate();
    }

    /**
     * The icon of a group of items, at the position of its first item.
     */
    private static class ClusterPin<T extends ClusterItem> extends PinMarker implements Cluster<T> {

        private final List<T> items;

        ClusterPin(MapView map, List<T> items) {
            super(map, items.get(0).getPosition());
            this.items = items;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
