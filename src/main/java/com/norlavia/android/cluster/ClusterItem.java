package com.norlavia.android.cluster;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.norlavia.android.map.PinMarker;

/**
 * A pin that ClusterManager may fold into a cluster.
 */
public class ClusterItem extends PinMarker {

    public ClusterItem(MapView map, LatLng point) {
        super(map, point);
    }

    public void setData(Object data) {
        setPin(data);
    }
}
