package com.norlavia.android.comments.chat.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects every edit: the replaced range of dest is kept as it was.
 */
public class BlockInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return dest.subSequence(dstart, dend);
    }
}
