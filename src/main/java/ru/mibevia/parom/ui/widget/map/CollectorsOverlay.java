/*
 * Places yellow pins for Poi entries on a MapView and forwards taps on them to a supplied
 * listener. The icon is loaded once in the constructor and shared by every pin. add builds a
 * marker at the poi's coordinates and hands it to the PinsOverlay base through addItem.
 */
package ru.mibevia.parom.ui.widget.map;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.norlavia.android.map.OnPinClickListener;
import com.norlavia.android.map.PinMarker;
import com.norlavia.android.map.PinsOverlay;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;

import ru.mibevia.parom.R;
import ru.mibevia.parom.entity.Poi;

public class CollectorsOverlay extends PinsOverlay {

    private final OnPinClickListener onPinClickListener;
    private final MapView map;
    private final Drawable collectorIcon;

    public CollectorsOverlay(MapView map, OnPinClickListener onPinClickListener) {
        this.onPinClickListener = onPinClickListener;
        this.map = map;
        collectorIcon = ContextCompat.getDrawable(map.getContext(), R.drawable.pin_yellow);
    }

    public void add(Poi poi) {
        LatLng loc = new LatLng(poi.lat, poi.lng);
        PinMarker pin = new PinMarker(map, loc);
        pin.setPin(poi);
        // The anchor (0.5, 1) puts the bottom centre of the icon on the coordinate, so the pin's
        // tip marks the place rather than its middle.
        pin.setAnchor(new PointF(0.5F, 1));
        pin.setIcon(collectorIcon);
        addItem(pin);
    }

    @Override
    protected void onItemSingleTapUp(PinMarker pin) {
        onPinClickListener.onPinClick(pin);
    }
}
