package com.norlavia.android.commons.ui.adapter;

import com.norlavia.android.commons.ui.map.MapPin;

/**
 * An item that carries its kind code; the code itself is kept once, in MapObject.type.
 */
public class TypedItem extends MapPin {

    public TypedItem(int type) {
        super(type);
    }
}
