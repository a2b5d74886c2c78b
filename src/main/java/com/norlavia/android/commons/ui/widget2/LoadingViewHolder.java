/*
 * Holder for the bottom list row shown while a page is loading; it only inflates a fixed layout.
 */
package com.norlavia.android.commons.ui.widget2;

import android.view.ViewGroup;

import com.norlavia.android.commons.R;

/**
 * вьюхолдер индикатора загрузки страницы
 */
public class LoadingViewHolder<T> extends LayoutViewHolder<T> {

    public LoadingViewHolder(ViewGroup parent) {
        super(R.layout.cmns_item_bottom_loading, parent);
    }
}
