package com.norlavia.android.commons.ui.adapter;

/**
 * A row of an EntryAdapter; its type is the row's view type.
 */
public class Entry extends AdapterItem {

    public Entry(int type) {
        super(type);
    }
}
