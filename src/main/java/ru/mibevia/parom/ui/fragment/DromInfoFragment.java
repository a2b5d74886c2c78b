/*
 * Shows a remote schedule page in a WebView inside a swipe-to-refresh layout, with a LoadingView
 * that shows progress, hides once loaded and offers a retry after an error. The inner Client takes
 * over every non-null link: links using the app's own scheme and host open a point of interest in
 * MainActivity using the poi_id query parameter, and any other link goes to an external
 * ACTION_VIEW intent. Client's isErrorReceived flag is reset at each page start and keeps the
 * error view up when onPageFinished follows a failed main-frame load.
 */
package ru.mibevia.parom.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norlavia.android.commons.error.ExceptionHandler;
import com.norlavia.android.commons.util.AndroidUtils;
import com.norlavia.android.commons.ui.PresenterFragment;
import com.norlavia.android.commons.ui.widget.LoadingView;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.ui.activity.MainActivity;

public class DromInfoFragment extends PresenterFragment {
    public static final String URL = "http://schedule.example/schedule-mobile-app-js-links/";

    private WebView webView;
    private SwipeRefreshLayout refreshLayout;
    private LoadingView loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drom_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        webView = (WebView) findView(R.id.web_view);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.refresh_layout);
        loadingView = (LoadingView) findView(R.id.loading_view);
        // Retry reloads the current page, while pull-to-refresh loads the start URL again.
        loadingView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.red);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.loadUrl(URL);
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        // JavaScript is on for the page, and the cache is off so each load fetches fresh content.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new Client());
        webView.loadUrl(URL);
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        GA.screen(R.string.ga_screen_info);
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // webView is still null if the view was never created.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    private class Client extends WebViewClient {
        private boolean isErrorReceived;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;
            if (url != null) {
                Uri uri = Uri.parse(url);
                // Links with the app's own scheme and host are handled in-app; a missing or
                // non-numeric poi_id makes parseInt throw NumberFormatException, which is reported
                // and shown as a toast.
                if (uri.getScheme().equals("app") && uri.getHost().equals("ru.mibevia.parom")) {
                    try {
                        int poiId = Integer.parseInt(uri.getQueryParameter("poi_id"));
                        ((MainActivity) getActivity()).navigateToPoi(poiId);
                    } catch (NumberFormatException e) {
                        ExceptionHandler.hook(e);
                        Toast.makeText(getContext(), "Упс... что-то пошло не так", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    AndroidUtils.startActivitySafely(getActivity(), new Intent(Intent.ACTION_VIEW, uri));
                }
                // Returning true stops the WebView from loading any non-null link itself.
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // After a main-frame error the error view stays up; the refresh spinner is stopped
            // either way.
            if (!isErrorReceived) {
                loadingView.hide();
            }
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures switch to the error view, and only while the fragment is
            // attached, so a failed subresource leaves the page shown.
            if (request.isForMainFrame() && !isDetached() && isAdded()) {
                loadingView.showError();
                isErrorReceived = true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new load clears the previous error; the progress view shows only when
            // pull-to-refresh is not already showing its own spinner.
            isErrorReceived = false;
            if (!refreshLayout.isRefreshing()) {
                loadingView.showProgress();
            }
        }
    }
}
