package com.norlavia.android.commons.app;

import com.norlavia.android.commons.util.Utils;

public class AppUtils {

    public static boolean isAppInstalled(String packageName) {
        return Utils.isAppInstalled(packageName);
    }

    public static boolean hasGooglePlay() {
        return Utils.hasGooglePlay();
    }
}
