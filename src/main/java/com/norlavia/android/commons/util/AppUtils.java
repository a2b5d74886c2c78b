/*
 * Thin app-level helpers: the version name is read from AppInfo's package info, both store intents
 * come from Utils.getStoreIntent, and openUrl starts a VIEW intent through
 * AndroidUtils.startActivitySafely.
 */
package com.norlavia.android.commons.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norlavia.android.commons.info.AppInfo;

public class AppUtils {

    /**
     * The installed versionName, e.g. "2.0.9".
     */
    public static String getVersionName() {
        return AppInfo.getPackageInfo().versionName;
    }

    public static Intent getMarketIntent(String packageName) {
        return Utils.getStoreIntent(packageName);
    }

    /**
     * Returns exactly what getMarketIntent returns for the same package.
     */
    public static Intent getRateAppIntent(String packageName) {
        return Utils.getStoreIntent(packageName);
    }

    public static void openUrl(Activity activity, String url) {
        AndroidUtils.startActivitySafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
