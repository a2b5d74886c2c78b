package com.norlavia.android.commons.ui.widget2;

import android.support.annotation.LayoutRes;
import android.view.ViewGroup;

import com.norlavia.android.commons.ui.holder.BaseViewHolder;

/**
 * A holder inflated from a layout; T is the item type of the adapter it serves.
 */
public class LayoutViewHolder<T> extends BaseViewHolder {

    public LayoutViewHolder(@LayoutRes int layoutId, ViewGroup parent) {
        super(layoutId, parent);
    }
}
