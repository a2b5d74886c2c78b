package com.norlavia.android.cluster;

import com.norlavia.android.map.PinMarker;
import com.norlavia.android.map.PinsOverlay;

/**
 * Shows the pins and clusters of one ClusterManager inside the click overlay. A tapped single item
 * goes to the pin listener, a tapped cluster to the cluster listener.
 */
public class ClusterClickHandler extends PinsOverlay {

    private final OnPinClickListener onPinClickListener;
    private final OnClusterClickListener onClusterClickListener;

    public ClusterClickHandler(MapClickOverlay clickOverlay, OnPinClickListener onPinClickListener,
            OnClusterClickListener onClusterClickListener) {
        this.onPinClickListener = onPinClickListener;
        this.onClusterClickListener = onClusterClickListener;
        clickOverlay.addOverlay(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onItemSingleTapUp(PinMarker pin) {
        if (pin instanceof Cluster) {
            onClusterClickListener.onClusterClick((Cluster<ClusterItem>) pin);
        } else {
            onPinClickListener.onPinClick(pin);
        }
    }
}
