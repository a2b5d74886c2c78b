/*
 * View helpers for activities and fragments. Keyboard, clickable and layout-listener calls
 * delegate to Utils and AndroidUtils, while setupTextView and showDialog add steps of their own.
 */
package com.norlavia.android.commons.util;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

public class ViewUtils {

    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        AndroidUtils.removeOnGlobalLayoutListener(observer, listener);
    }

    public static void showKeyboard(EditText editText) {
        Utils.showKeyboard(editText);
    }

    public static void hideKeyboard(Activity activity) {
        Utils.hideKeyboard(activity);
    }

    /**
     * A clickable menu row with the pressed-state background.
     */
    public static void setupTextView(TextView textView) {
        Utils.setupClickable(textView);
        // 16 is in scaled pixels, so the row text follows the user's font size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    /**
     * Replaces a dialog already shown under the same tag.
     */
    public static void showDialog(FragmentManager fragmentManager, String tag, DialogFragment dialog) {
        // Removing the old dialog and showing the new one share one transaction, so both happen
        // together; a null previous means no fragment holds that tag yet.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment previous = fragmentManager.findFragmentByTag(tag);
        if (previous != null) {
            transaction.remove(previous);
        }
        dialog.show(transaction, tag);
    }
}
