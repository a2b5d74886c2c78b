/*
 * Receives the map position of a tap that no pin overlay took.
 */
package com.norlavia.android.cluster;

import com.mapbox.mapboxsdk.geometry.LatLng;

public interface OnMapClickListener {
    void onMapClick(LatLng point);
}
