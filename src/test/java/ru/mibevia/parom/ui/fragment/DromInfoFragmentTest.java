package ru.mibevia.parom.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.Host;
import ru.mibevia.parom.R;
import ru.mibevia.parom.ui.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DromInfoFragmentTest {

    @After
    public void tearDown() throws Exception {
        Host.endProcess();
    }

    /** The info section loads the schedule page; an error offers retry; pull-to-refresh
     * loads it again; its app:// link opens the map on the POI, another link opens outside. */
    @Test
    public void schedulePageWithErrorRetryRefreshAndLinks() throws Exception {
        AppRun.stub();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://ru.mibevia.parom?s=3"))).setup().get();
        AppRun.settle();
        final WebView web = (WebView) main.findViewById(R.id.web_view);
        assertEquals(DromInfoFragment.URL, shadowOf(web).getLastLoadedUrl());

        // the page as the WebView fetches it from the schedule server
        final String page;
        try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder().url(DromInfoFragment.URL).build()).execute()) {
            page = response.body().string();
        }
        final List<String> links = new ArrayList<>();
        for (Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page); m.find(); ) {
            links.add(m.group(1));
        }
        assertEquals("app://ru.mibevia.parom?poi_id=1", links.get(0));

        // the WebView reports a failed load: error with retry, which reloads
        final WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, DromInfoFragment.URL, null);
        client.onReceivedError(web, request(DromInfoFragment.URL), error());
        client.onPageFinished(web, DromInfoFragment.URL);
        assertTrue(main.findViewById(R.id.loading_retry_button).isShown());
        final int reloads = shadowOf(web).getReloadInvocations();
        main.findViewById(R.id.loading_retry_button).performClick();
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        client.onPageStarted(web, DromInfoFragment.URL, null);
        client.onPageFinished(web, DromInfoFragment.URL);
        assertFalse(main.findViewById(R.id.loading_view).isShown());

        // pull-to-refresh loads the page again
        web.loadUrl("about:blank");
        final android.support.v4.widget.SwipeRefreshLayout refresh =
                (android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.refresh_layout);
        ReflectionHelpers.<android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertEquals(DromInfoFragment.URL, shadowOf(web).getLastLoadedUrl());

        // an outside link goes to the browser
        AppRun.forgetStarts();
        assertTrue(client.shouldOverrideUrlLoading(web, "http://ferry.example"));
        final Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("http://ferry.example"), outside.getData());

        // the app:// link opens the map section on that POI's bubble
        assertTrue(client.shouldOverrideUrlLoading(web, links.get(0)));
        AppRun.settle();
        assertEquals(0, main.getSelectedSection());
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertTrue(main.findViewById(R.id.section_map).isSelected());
        assertTrue(AppRun.texts(main.findViewById(R.id.map_fragment_container)).contains("Порт Крым"));
    }

    /** A picture of the page that fails to load leaves the loaded page shown, not the error. */
    @Test
    public void failedSubresourceKeepsPage() throws Exception {
        AppRun.stub();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://ru.mibevia.parom?s=3"))).setup().get();
        AppRun.settle();
        final WebView web = (WebView) main.findViewById(R.id.web_view);
        final WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, DromInfoFragment.URL, null);
        client.onReceivedError(web, request(DromInfoFragment.URL + "favicon.ico", false), error());
        client.onPageFinished(web, DromInfoFragment.URL);
        assertFalse(main.findViewById(R.id.loading_view).isShown());
    }

    /** A main-frame GET of url, as the WebView hands it to its client. */
    static WebResourceRequest request(final String url) {
        return request(url, true);
    }

    /** A GET of url, for the main frame or for a part of the page. */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
