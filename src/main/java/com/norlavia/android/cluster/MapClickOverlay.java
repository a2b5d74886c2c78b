package com.norlavia.android.cluster;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.norlavia.android.map.PinsOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the pin overlays added to it in order and offers a tap to them from the top one down. A
 * tap none of them takes is reported as a map click.
 */
public class MapClickOverlay extends Overlay {

    private final OnMapClickListener onMapClickListener;
    private final List<PinsOverlay> overlays = new ArrayList<>();

    public MapClickOverlay(OnMapClickListener onMapClickListener) {
        this.onMapClickListener = onMapClickListener;
    }

    public void addOverlay(PinsOverlay overlay) {
        overlays.add(overlay);
    }

    @Override
    protected void draw(Canvas c, MapView mapView, boolean shadow) {
        for (PinsOverlay overlay : overlays) {
            overlay.draw(c, mapView, shadow);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        for (int i = overlays.size() - 1; i > -1; i--) {
            if (overlays.get(i).onSingleTapConfirmed(e, mapView)) {
                return true;
            }
        }
        onMapClickListener.onMapClick((LatLng) mapView.getProjection().fromPixels(e.getX(), e.getY()));
        return true;
    }
}
