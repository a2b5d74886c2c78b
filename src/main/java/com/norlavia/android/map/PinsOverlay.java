package com.norlavia.android.map;

import android.graphics.Canvas;
import android.graphics.Point;

import com.mapbox.mapboxsdk.overlay.ItemizedOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Draws pins at their anchors and hands the first pin hit by a tap to onItemSingleTapUp.
 */
public abstract class PinsOverlay extends ItemizedOverlay {

    private final List<PinMarker> items = new ArrayList<>();

    public void addItem(PinMarker pin) {
        addItems(Collections.singletonList(pin));
    }

    public void addItems(Collection<? extends PinMarker> pins) {
        items.addAll(pins);
        populate();
    }

    public void removeAllItems() {
        items.clear();
        populate();
    }

    protected abstract void onItemSingleTapUp(PinMarker pin);

    @Override
    protected Marker createItem(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    protected boolean onTap(int index) {
        onItemSingleTapUp(items.get(index));
        return true;
    }

    /**
     * Pins are not snap targets.
     */
    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
        return false;
    }

    /**
     * Public so that an overlay holding this one can draw it.
     */
    @Override
    public void draw(Canvas c, MapView mapView, boolean shadow) {
        super.draw(c, mapView, shadow);
    }
}
