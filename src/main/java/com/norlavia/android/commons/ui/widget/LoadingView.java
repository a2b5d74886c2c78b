package com.norlavia.android.commons.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norlavia.android.commons.R;

/**
 * Covers the content it is laid over with a progress or an error with a retry button; gone while
 * the content shows. Starts with the progress.
 */
public class LoadingView extends FrameLayout {

    private final View loadingLayout;
    private final View errorLayout;
    private final View retryButton;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.cmns_view_loading, this);
        loadingLayout = findViewById(R.id.loading_layout);
        errorLayout = findViewById(R.id.error_layout);
        retryButton = findViewById(R.id.loading_retry_button);
        showLoading();
    }

    public void setOnRetryListener(View.OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }

    public void showLoading() {
        show(true);
    }

    public void showError() {
        show(false);
    }

    public void showContent() {
        setVisibility(GONE);
    }

    public void showProgress() {
        showLoading();
    }

    public void hide() {
        showContent();
    }

    private void show(boolean loading) {
        loadingLayout.setVisibility(loading ? VISIBLE : GONE);
        errorLayout.setVisibility(loading ? GONE : VISIBLE);
        setVisibility(VISIBLE);
    }
}
