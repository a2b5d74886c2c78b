/*
 * Holder for the bottom list row offered after a page load fails; its retry button forwards clicks
 * to the given listener.
 */
package com.norlavia.android.commons.ui.widget2;

import android.view.View;
import android.view.ViewGroup;

import com.norlavia.android.commons.R;

/**
 * вьюхолдер кнопки "повторить" (загрузка страницы)
 */
public class RetryViewHolder<T> extends LayoutViewHolder<T> {

    View retryButton;

    public RetryViewHolder(ViewGroup parent, View.OnClickListener listener) {
        super(R.layout.cmns_item_bottom_fail, parent);

        retryButton = findView(R.id.loading_retry_button);
        setRetryListener(listener);
    }

    /**
     * Replaces any earlier listener, so a reused holder can be rebound.
     */
    public void setRetryListener(View.OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }
}
