package com.norlavia.android.cluster;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Collection;

/**
 * Items drawn as one icon. getItems returns a List.
 */
public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
