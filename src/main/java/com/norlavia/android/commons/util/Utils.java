/*
 * Static Android helpers built on the application from ApplicationHolder and on a view's context.
 * The installed-app check decides between market and web store links. Keyboard calls go through
 * the InputMethodManager service, and setupClickable applies the shared pressed-state selector.
 */
package com.norlavia.android.commons.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.norlavia.android.commons.ApplicationHolder;
import com.norlavia.android.commons.R;

/**
 * Store page, installed-app check and soft keyboard; the other helper classes call these.
 */
public class Utils {

    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    public static boolean isAppInstalled(String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that exception becomes false.
        try {
            ApplicationHolder.requireApplication().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasGooglePlay() {
        return isAppInstalled(GOOGLE_PLAY_PACKAGE);
    }

    /**
     * The market app's page when Google Play is installed, otherwise the Play web page.
     */
    public static Intent getStoreIntent(String packageName) {
        String url = hasGooglePlay() ? "market://details?id=" : "https://play.google.com/store/apps/details?id=";
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url + packageName));
    }

    public static void showKeyboard(View view) {
        getInputManager(view.getContext()).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        // Hiding takes the view's window token, not the view itself; flags 0 hides the keyboard
        // however it was shown.
        getInputManager(view.getContext()).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity) {
        // The decor view is in the activity's window, so its token hides a keyboard opened for any
        // view of that window.
        hideKeyboard(activity.getWindow().getDecorView());
    }

    /**
     * Makes the view clickable with the pressed-state background.
     */
    public static void setupClickable(View view) {
        view.setClickable(true);
        view.setFocusable(true);
        view.setBackgroundResource(R.drawable.selector_default);
    }

    private static InputMethodManager getInputManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
