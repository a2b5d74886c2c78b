/*
 * Soft-keyboard helpers that forward to Utils, plus the status bar height read from the platform's
 * status_bar_height dimension.
 */
package com.norlavia.android.commons.utils;

import android.content.Context;
import android.view.View;

import com.norlavia.android.commons.util.Utils;

public class ViewUtils {

    public static void showSoftKeyboard(View view) {
        Utils.showKeyboard(view);
    }

    public static void hideSoftKeyboard(View view) {
        Utils.hideKeyboard(view);
    }

    /**
     * In pixels; 0 when the system has no such dimension.
     */
    public static int getStatusBarHeight(Context context) {
        // The dimension is looked up by name at run time; getIdentifier returns 0 for a name it
        // does not know.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
