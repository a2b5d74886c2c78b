package com.norlavia.android.commons.ui.adapter;

/**
 * A list item that carries its view type.
 */
public class AdapterItem {

    public final int type;

    public AdapterItem(int type) {
        this.type = type;
    }
}
