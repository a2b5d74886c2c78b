/*
 * Converts sp and dp to pixels using the application's display metrics.
 */
package com.norlavia.android.commons.util;

import android.support.annotation.Px;
import android.util.TypedValue;

import com.norlavia.android.commons.ApplicationHolder;

public class DisplayUtils {

    /**
     * Density is read once, when the class is initialised, so the application must already be
     * available the first time this class is touched.
     */
    public static float density = ApplicationHolder.requireApplication().getResources().getDisplayMetrics().density;

    public static float spToPixels(float sp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                ApplicationHolder.requireApplication().getResources().getDisplayMetrics());
    }

    public static @Px int dpToPixels(float dp) {
        if (dp == 0) {
            return 0;
        }

        // Rounds up, e.g. density 1.5 and 3 dp give 4.5, which becomes 5 px.
        return (int) Math.ceil(density * dp);
    }

    public static float dpToPixelsFloat(float dp) {
        return dp == 0 ? 0 : density * dp;
    }
}
