/*
 * Marker with an empty title and description. The object given to setPin is stored as the marker's
 * related object, which getData returns to code that uses it as a MapPin.
 */
package com.norlavia.android.map;

import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;
import com.norlavia.android.cluster.MapPin;

/**
 * A marker without a tooltip that carries the object it stands for.
 */
public class PinMarker extends Marker implements MapPin {

    public PinMarker(MapView map, LatLng point) {
        super(map, "", "", point);
    }

    public void setPin(Object pin) {
        setRelatedObject(pin);
    }

    public void setIcon(Drawable icon) {
        setMarker(icon);
    }

    @Override
    public Object getData() {
        return getRelatedObject();
    }
}
