/*
 * Builds an EmojiTextView from an attribute set that gives its text and a 20px emojiSize. It then
 * checks that the emoji in that text is replaced by a single ImageSpan drawn at that width.
 */
package com.norlavia.android.emoji;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import com.norlavia.android.comments.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EmojiTextViewTest {

    /** Text and emoji size set in the layout: the emoji shows as an image of that size. */
    @Test
    public void layoutTextShowsEmojiAtLayoutSize() {
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "\uD83D\uDE00 привет")
                .addAttribute(R.attr.emojiSize, "20px")
                .build();
        final EmojiTextView view = new EmojiTextView(RuntimeEnvironment.getApplication(), attrs);
        // Spans over the whole text; the Cyrillic word gets no ImageSpan, so only the emoji
        // counts.
        final ImageSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.getText().length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // 20 matches the "20px" emojiSize attribute.
        assertEquals(20, spans[0].getDrawable().getBounds().width());
    }
}
