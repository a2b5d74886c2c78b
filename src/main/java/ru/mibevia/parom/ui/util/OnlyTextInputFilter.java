package ru.mibevia.parom.ui.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through letters, digits and spaces; drops emoji, symbols and punctuation.
 */
public class OnlyTextInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            boolean allowed = Character.isLetterOrDigit(c) || c == ' ';
            if (!allowed && kept == null) {
                kept = new StringBuilder(source.subSequence(start, i));
            } else if (allowed && kept != null) {
                kept.append(c);
            }
        }
        // null keeps the source as it is
        return kept;
    }
}
