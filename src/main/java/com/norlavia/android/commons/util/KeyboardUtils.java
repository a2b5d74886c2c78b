/*
 * Shows the soft keyboard for an EditText through Utils.showKeyboard.
 */
package com.norlavia.android.commons.util;

import android.widget.EditText;

public class KeyboardUtils {

    public static void showKeyboard(EditText editText) {
        Utils.showKeyboard(editText);
    }
}
