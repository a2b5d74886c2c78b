package ru.mibevia.parom.io;

import android.content.Context;
import android.support.annotation.StringRes;

import com.norlavia.android.commons.ApplicationHolder;
import com.google.android.gms.a.e;
import com.google.android.gms.a.f;
import com.google.android.gms.a.i;
import com.google.android.gms.common.d;

import ru.mibevia.parom.R;

public class GA {
    private static i tracker;

    /**
     * Lazily built once and shared by every call; synchronized so concurrent first calls cannot
     * build two instances.
     */
    private static synchronized i getTracker() {
        if (tracker == null) {
            tracker = e.a(ApplicationHolder.requireApplication()).a(R.xml.global_tracker);
            tracker.c(true);
        }
        return tracker;
    }

    /**
     * Checked on every call, so no tracker is created and nothing is sent while this check fails.
     */
    private static boolean isAnalyticsAvailable() {
        // 0 means Google Play services are available
        return d.a().a(ApplicationHolder.requireApplication()) == 0;
    }

    /**
     * Screen name is set on the shared tracker before the hit is built and sent.
     */
    public static void screen(@StringRes int screenNameResId) {
        if (isAnalyticsAvailable()) {
            final Context context = ApplicationHolder.requireApplication();
            final i tracker = getTracker();
            tracker.a(context.getString(screenNameResId));
            tracker.a(new f.d().a());
        }
    }

    /**
     * Both ids are passed to getString, so they must be string resource ids.
     */
    public static void event(int categoryResId, int actionResId) {
        if (isAnalyticsAvailable()) {
            final Context context = ApplicationHolder.requireApplication();
            getTracker().a(
                new f.a_2()
                    .a(context.getString(categoryResId))
                    .b(context.getString(actionResId))
                    .a()
            );
        }
    }

    /**
     * Same as the two-id event, with the label added as given, without resource lookup.
     */
    public static void event(int categoryResId, int actionResId, String label) {
        if (isAnalyticsAvailable()) {
            final Context context = ApplicationHolder.requireApplication();
            getTracker().a(
                new f.a_2()
                    .a(context.getString(categoryResId))
                    .b(context.getString(actionResId))
                    .c(label)
                    .a()
            );
        }
    }

    /**
     * Static-only holder.
     */
    private GA() { }
}
