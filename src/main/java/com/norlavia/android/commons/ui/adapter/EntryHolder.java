package com.norlavia.android.commons.ui.adapter;

import android.support.annotation.LayoutRes;
import android.view.ViewGroup;

import com.norlavia.android.commons.ui.holder.BaseViewHolder;

/**
 * Holder of one EntryAdapter row; D is the data the adapter hands to bind.
 */
public abstract class EntryHolder<D> extends BaseViewHolder {

    public EntryHolder(@LayoutRes int layoutId, ViewGroup parent) {
        super(layoutId, parent);
    }

    public abstract void bind(int position, D data, Entry entry);
}
