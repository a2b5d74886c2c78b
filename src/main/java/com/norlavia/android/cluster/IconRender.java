package com.norlavia.android.cluster;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;

/**
 * Icons that ClusterManager draws: one per single item, one per cluster.
 */
public interface IconRender<T extends ClusterItem> {
    Drawable getPinIcon(T item);

    Drawable getClusterIcon(Cluster<T> cluster);

    PointF getPinAnchor();
}
