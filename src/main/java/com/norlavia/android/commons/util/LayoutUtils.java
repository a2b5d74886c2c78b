/*
 * Builds FrameLayout parameters from sizes given in dp.
 */
package com.norlavia.android.commons.util;

import android.widget.FrameLayout;

public class LayoutUtils {

    private static int toPixels(float value) {
        // Negative values pass through unchanged, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) keep
        // their meaning.
        return (int) (value < 0 ? value : DisplayUtils.dpToPixels(value));
    }

    public static FrameLayout.LayoutParams createLayoutParams(int width, int height) {
        return new FrameLayout.LayoutParams(toPixels(width), toPixels(height));
    }
}
