package com.norlavia.android.cluster;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.mapbox.mapboxsdk.views.MapView;
import com.norlavia.android.map.PinMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Groups its items by the map's zoom level and shows them through the handler: a lone item with
 * its pin icon, a group as one cluster icon at the group's centre.
 */
public class ClusterManager<T extends ClusterItem> {

    private static final PointF CLUSTER_ANCHOR = new PointF(0.5f, 0.5f);

    private final MapView map;
    private final ClusterClickHandler handler;
    private final IconRender<T> render;
    private final NonHierarchicalDistanceBasedAlgorithm<T> algorithm = new NonHierarchicalDistanceBasedAlgorithm<>();
    /**
     * Whole zoom level of the shown clusters; -1 after the items change. The algorithm groups by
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
        algorithm.addItems(items);
        shownZoom = -1;
    }

    /**
     * Also takes the shown pins off the map.
     */
    public void clearItems() {
        algorithm.clearItems();
        shownZoom = -1;
        updateClusters();
    }

    public void updateClusters() {
        int zoom = (int) map.getZoomLevel();
        if (zoom == shownZoom) {
            return;
        }
        shownZoom = zoom;
        List<PinMarker> pins = new ArrayList<>();
        for (com.mapbox.mapboxsdk.clustering.Cluster<T> cluster : algorithm.getClusters(zoom)) {
            if (cluster.getSize() == 1) {
                pins.add(cluster.getItems().iterator().next());
            } else {
                ClusterPin<T> pin = new ClusterPin<>(map, cluster);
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
     * The icon of a group of items; its position is the group's centre.
     */
    private static class ClusterPin<T extends ClusterItem> extends PinMarker implements Cluster<T> {

        private final List<T> items;

        ClusterPin(MapView map, com.mapbox.mapboxsdk.clustering.Cluster<T> cluster) {
            super(map, cluster.getPosition());
            items = new ArrayList<>(cluster.getItems());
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
