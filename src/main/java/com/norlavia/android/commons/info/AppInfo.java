package com.norlavia.android.commons.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.norlavia.android.commons.ApplicationHolder;

public class AppInfo {

    public static PackageInfo getPackageInfo() {
        try {
            return ApplicationHolder.requireApplication().getPackageManager()
                    .getPackageInfo(ApplicationHolder.requireApplication().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // the running app's own package is always installed
            throw new IllegalStateException(e);
        }
    }

    /**
     * The installed versionCode, e.g. "17".
     */
    public static String getBuildVersion() {
        return String.valueOf(getPackageInfo().versionCode);
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(ApplicationHolder.requireApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
