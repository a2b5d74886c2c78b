/*
 * Sends screen-view and event hits to Google Analytics, turning string resource ids into text
 * through the application context that ApplicationHolder provides. Each public method first checks
 * that Google Play services report SUCCESS, and sends nothing otherwise. All calls share one
 * Tracker, which is created on first use. Its creation is synchronized, so two first calls at the
 * same moment still build only one tracker. The class has only static members and a private
 * constructor.
 */
package ru.mibevia.parom.io;

import android.content.Context;
import android.support.annotation.StringRes;

import com.norlavia.android.commons.ApplicationHolder;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ru.mibevia.parom.R;

public class GA {
    /**
     * Set only inside getTracker; it stays null until the first hit is actually sent.
     */
    private static Tracker tracker;

    private static synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(ApplicationHolder.requireApplication()).newTracker(R.xml.global_tracker);
            // Advertising-ID collection is turned on once, when the shared tracker is created, so
            // it covers every hit sent later.
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }

    /**
     * The check runs on every call and is not cached, so hits resume as soon as Play services
     * become available.
     */
    private static boolean isAnalyticsAvailable() {
        // 0 means Google Play services are available
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ApplicationHolder.requireApplication()) == ConnectionResult.SUCCESS;
    }

    public static void screen(@StringRes int screenNameResId) {
        if (isAnalyticsAvailable()) {
            final Context context = ApplicationHolder.requireApplication();
            final Tracker tracker = getTracker();
            // The screen name is stored on the shared tracker, so later hits from it keep this
            // name until another screen call replaces it.
            tracker.setScreenName(context.getString(screenNameResId));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void event(int categoryResId, int actionResId) {
        if (isAnalyticsAvailable()) {
            final Context context = ApplicationHolder.requireApplication();
            getTracker().send(
                new HitBuilders.EventBuilder()
                    .setCategory(context.getString(categoryResId))
                    .setAction(context.getString(actionResId))
                    .build()
            );
        }
    }

    /**
     * The label is sent as given, not looked up as a resource, unlike the category and the action.
     */
    public static void event(int categoryResId, int actionResId, String label) {
        if (isAnalyticsAvailable()) {
            final Context context = ApplicationHolder.requireApplication();
            getTracker().send(
                new HitBuilders.EventBuilder()
                    .setCategory(context.getString(categoryResId))
                    .setAction(context.getString(actionResId))
                    .setLabel(label)
                    .build()
            );
        }
    }

    private GA() { }
}
