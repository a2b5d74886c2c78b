package com.norlavia.android.commons.ui.map;

/**
 * A map object that can be selected as a pin.
 */
public class MapPin extends MapObject {

    public MapPin(int type) {
        super(type);
    }
}
