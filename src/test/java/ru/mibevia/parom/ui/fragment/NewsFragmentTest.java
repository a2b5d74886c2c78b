/*
 * Robolectric tests of the news list in MainActivity, opened through the VIEW link in openNews.
 * Each test sets the stub server's news reply and opens the activity. It then waits with
 * AppRun.settleUntil until the list, the retry button or the dialog appears, and checks row texts,
 * clicks and the intents they start. setUp dates the first start two days back and empties the
 * news cache. tearDown puts back the sample reply, clears the non-JSON switch and ends the
 * process.
 */
package ru.mibevia.parom.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.Host;
import ru.mibevia.parom.R;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.repository.NewsRepository;
import ru.mibevia.parom.ui.activity.MainActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {

    /**
     * The server the app talks to, as AppRun.stub returns it; tests change its news reply, so
     * tearDown has to restore it.
     */
    private StubServer stub;
    private String sampleNews;

    @Before
    public void setUp() throws Exception {
        stub = AppRun.stub();
        // Kept so tearDown can put the sample reply back after a test has replaced it.
        sampleNews = AppRun.data("news.json");
        // installed two days ago, so the rate-app row is due; no news cached from an earlier app
        ReflectionHelpers.<SharedPreferences>getField(SettingsManager.getInstance(), "prefs").edit()
                .putLong(SettingsManager.FIRST_START_TIMESTAMP, System.currentTimeMillis() - 2 * 86400_000L).commit();
        NewsRepository.getInstance().resetCache();
    }

    @After
    public void tearDown() throws Exception {
        // Both switches are reset, since one test replaces the reply text and another turns on the
        // non-JSON switch.
        stub.news(sampleNews).nonJsonNews(false);
        Host.endProcess();
    }

    /** Ports row, rate row, news with "more", links and the image opening the gallery;
     * a failed load offers retry; pull-to-refresh shows the server's new list. */
    @Test
    public void newsListWithPortsRateMoreLinksGalleryRetryAndRefresh() throws Exception {
        stub.news("not json");  // the server fails
        final MainActivity main = openNews();
        final View retry = main.findViewById(R.id.loading_retry_button);
        // The boolean from settleUntil is asserted, so the test fails if the retry button never
        // shows.
        assertTrue(AppRun.settleUntil(() -> retry.isShown()));

        stub.news(sampleNews);
        retry.performClick();
        final RecyclerView list = (RecyclerView) main.findViewById(android.R.id.list);
        // Five rows are the ports row, the rate row and the three news items of the sample reply:
        // rows 0 and 1 are fixed, rows 2 and 3 are news.
        assertTrue(AppRun.settleUntil(() -> list.getAdapter().getItemCount() == 5));
        assertFalse(main.findViewById(R.id.loading_view).isShown());

        final List<String> ports = AppRun.texts(row(list, 0));
        assertTrue(ports.contains("Очередь ~30 мин"));
        assertTrue(ports.contains("Очередь ~2 ч"));
        // The last text in the ports row is its update time.
        assertTrue(ports.get(ports.size() - 1).startsWith("обновлено: "));
        assertTrue(AppRun.texts(row(list, 1)).contains(main.getString(R.string.news_rate_text)));

        // "more" shows the full text
        View news = row(list, 2);
        assertEquals("Усиление ветра: паромы идут с задержкой", text(news, R.id.news_title));
        news.findViewById(R.id.news_more_btn).performClick();
        AppRun.settle();
        // The row is looked up again after the click, because the list can bind the expanded item
        // to a different view.
        news = row(list, 2);
        assertTrue(text(news, R.id.news_text).startsWith("По данным капитана порта"));
        assertFalse(news.findViewById(R.id.news_more_btn).isShown());

        // the image opens the gallery with the news image
        final View image = row(list, 3).findViewById(R.id.news_img);
        // Earlier started intents are dropped, so next sees only the one this click starts.
        AppRun.forgetStarts();
        image.performClick();
        final Intent gallery = next(main);
        assertEquals("com.norlavia.android.commons.ui.GalleryActivity", gallery.getComponent().getClassName());
        // The gallery activity is built from the very intent the click produced, to check that the
        // news image loads into it.
        final Activity galleryScreen = Robolectric.buildActivity(
                com.norlavia.android.commons.ui.GalleryActivity.class, gallery).setup().get();
        final ImageView photo = (ImageView) galleryScreen.findViewById(R.id.photo_view);
        assertTrue(AppRun.settleUntil(() -> photo.getDrawable() != null));

        // the rate row leaves for the store page and does not come back
        final View rate = row(list, 1).findViewById(R.id.news_rate_btn);
        AppRun.forgetStarts();
        rate.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=ru.mibevia.parom", next(main).getDataString());
        AppRun.settle();
        // The count goes from 5 to 4: once tapped, the rate row leaves the list.
        assertEquals(4, list.getAdapter().getItemCount());

        // pull-to-refresh shows a news item the server has now, with its links
        stub.news("[{\"id\": 104, \"title\": \"Новое расписание\", \"brief\": \"Подробности: http://ferry.example/schedule,"
                + " вопросы: info@ferry.example\", \"text\": \"\", \"image_url\": \"\", \"source_url\": \"\","
                + " \"importance\": \"normal\", \"show_time\": 1458111600}]");
        final android.support.v4.widget.SwipeRefreshLayout refresh =
                (android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.refresh_layout);
        // The refresh listener is taken from SwipeRefreshLayout's private mListener field and
        // called directly, as a pull gesture would.
        ReflectionHelpers.<android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // Two rows now: the ports row and the one new item; the rate row stays gone after its
        // earlier tap.
        assertTrue(AppRun.settleUntil(() -> list.getAdapter().getItemCount() == 2 && !refresh.isRefreshing()));
        final TextView text = (TextView) row(list, 1).findViewById(R.id.news_text);
        final URLSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        final List<String> urls = new ArrayList<>();
        for (URLSpan span : spans) {
            urls.add(span.getURL());
        }
        // The list of found URLs is the failure message; the e-mail address in the brief must have
        // become a mailto link.
        assertTrue(urls.toString(), urls.contains("mailto:info@ferry.example"));
        AppRun.forgetStarts();
        // The urls list was filled in span order, so the index of a URL in it is also the index of
        // its span.
        spans[urls.indexOf("http://ferry.example/schedule")].onClick(text);
        assertEquals(Uri.parse("http://ferry.example/schedule"), next(main).getData());
    }

    /** A news reply that is not JSON shows the bad-connection dialog, whose button opens the site. */
    @Test
    public void nonJsonNewsShowsBadConnectionDialog() throws Exception {
        // This switch differs from the "not json" reply of the first test: that reply leads to the
        // retry button, this switch to the bad-connection dialog.
        stub.nonJsonNews(true);
        final MainActivity main = openNews();
        // The dialog lives in a fragment tagged "wtf_connection"; the wait lasts until that
        // fragment is added.
        assertTrue(AppRun.settleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("wtf_connection") != null));
        final android.app.Dialog dialog = ((WtfConnectionFragment) main.getSupportFragmentManager()
                .findFragmentByTag("wtf_connection")).getDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.wtf_connection_text)));
        AppRun.forgetStarts();
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // The positive button both closes the dialog and starts the VIEW intent checked next.
        assertFalse(dialog.isShowing());
        assertEquals(Uri.parse("http://ferry.example"), next(main).getData());
    }

    /** A news source on https shows its site in the subtitle, as one on http does. */
    @Test
    public void secureSourceShowsItsSite() throws Exception {
        stub.news("[{\"id\": 105, \"title\": \"Паромы идут по расписанию\", \"brief\": \"Без задержек\", \"text\": \"\","
                + " \"image_url\": \"\", \"source_url\": \"https://www.ferry.example/news/105\","
                + " \"importance\": \"normal\", \"show_time\": 1458111600}]");
        final MainActivity main = openNews();
        final RecyclerView list = (RecyclerView) main.findViewById(android.R.id.list);
        // The adapter can still be null before the first load, hence the null check; three rows
        // are the ports row, the rate row and the one item.
        assertTrue(AppRun.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
        final String subtitle = text(row(list, 2), R.id.news_subtitle);
        assertTrue(subtitle, subtitle.endsWith(" | ferry.example"));
    }

    private static MainActivity openNews() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://ru.mibevia.parom?s=1"))).setup().get();
    }

    /** The laid-out view of row i, scrolled into sight. */
    private static View row(RecyclerView list, int i) {
        // Scrolling and settling lays the row out; findViewHolderForAdapterPosition returns null
        // for a position that has no laid-out row.
        list.scrollToPosition(i);
        AppRun.settle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The one activity started since the starts were last forgotten. */
    private static Intent next(Activity activity) {
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        // A second started intent fails the test, so each click must start exactly one activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        return intent;
    }
}
