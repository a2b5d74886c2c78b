package com.norlavia.android.commons.ui.map;

/**
 * Anything shown on the map. type is the kind code the map screen switches on.
 */
public class MapObject {

    public int type;

    public MapObject(int type) {
        this.type = type;
    }
}
