/*
 * Lays out and draws two strings side by side on one line, each with its own paint, with an
 * optional strike-through line. Callers set the words, colours and sizes, call measure with the
 * available width, then call draw at an offset. getWidth and getHeight return the results of the
 * last measure that did not return early. When space is short, only the first word is shortened
 * with an ellipsis; the second is always drawn whole.
 */
package com.norlavia.android.commons.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.norlavia.android.commons.util.DisplayUtils;

public class TwoWordPainter {

    private final TextPaint word1Paint;
    private final TextPaint word2Paint;
    private final Paint crossPaint;

    private final Context context;

    /**
     * Total width from the last measure, capped at the maxWidth passed in.
     */
    private int measuredWidth;
    /**
     * Line height, taken from the font metrics of whichever paint has the larger text size.
     */
    private int lineHeight;
    private int iconPadding;
    private int lastMaxWidth;

    private int iconOffsetY;
    private int word1Width;
    private int word2Width;

    private Drawable icon;
    private String word1;
    private String word2;
    private String combinedText;
    /**
     * Null until the first measure with a non-zero width, so draw needs that call first.
     */
    private String ellipsizedWord1;

    private boolean crossed;
    private boolean dirty = true;

    public TwoWordPainter(Context context) {
        this.context = context;

        word1Paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        word2Paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Both words start at 14 sp, converted to pixels by DisplayUtils.
        setTextSize(14);

        crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        crossPaint.setStrokeWidth(DisplayUtils.dpToPixels(1));

        iconPadding = DisplayUtils.dpToPixels(8);
    }

    public void setTextColor(int textColor) {
        word1Paint.setColor(textColor);
        word2Paint.setColor(textColor);

        dirty = true;
    }

    public void setWord1Color(int word1Color) {
        word1Paint.setColor(word1Color);
        dirty = true;
    }

    public void setWord2Color(int word2Color) {
        word2Paint.setColor(word2Color);
        dirty = true;
    }

    /**
     * Both words must be non-null, because measure and draw call methods on them.
     */
    public void setWords(String word1, String word2) {
        this.word1 = word1;
        this.word2 = word2;

        String newCombinedText = this.word1 + this.word2;
        // Only the concatenation is compared. Moving characters between the words, for example
        // from ("ab","c") to ("a","bc"), does not by itself mark the painter dirty.
        dirty = dirty || !newCombinedText.equals(combinedText);
        combinedText = newCombinedText;
    }

    public void setTextSize(float textSize) {
        word1Paint.setTextSize(DisplayUtils.spToPixels(textSize));
        word2Paint.setTextSize(DisplayUtils.spToPixels(textSize));
        dirty = true;
    }

    public void setWord1Size(float word1Size) {
        word1Paint.setTextSize(DisplayUtils.spToPixels(word1Size));
        dirty = true;
    }

    public void setWord2Size(float word2Size) {
        word2Paint.setTextSize(DisplayUtils.spToPixels(word2Size));
        dirty = true;
    }

    public void setCrossed(boolean isCrossed) {
        this.crossed = isCrossed;
    }

    public void setBold(boolean bold) {
        word1Paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public void measure(int maxWidth) {

        // Nothing to recompute, or no width available yet
        if (!dirty && lastMaxWidth == maxWidth || maxWidth == 0) {
            return;
        }

        lastMaxWidth = maxWidth;

        // When the two sizes are equal, word2Paint is used.
        TextPaint maxWordPaint = word1Paint.getTextSize() > word2Paint.getTextSize() ? word1Paint : word2Paint;
        Paint.FontMetrics fontMetrics = maxWordPaint.getFontMetrics();
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        // For example, ascent -13, descent 4 and leading 0 give a line height of 17.
        lineHeight = (int) (textHeight + fontMetrics.leading);

        iconOffsetY = 0;

        if (icon != null) {

            if (icon.getIntrinsicHeight() > lineHeight) {
                lineHeight = icon.getIntrinsicHeight();
            } else {
                iconOffsetY = (lineHeight - icon.getIntrinsicHeight()) / 2;
            }

        }

        int iconSpace = icon == null ? 0 : icon.getIntrinsicWidth() + iconPadding;

        word2Width = (int) word2Paint.measureText(word2);
        word1Width = (int) word1Paint.measureText(word1);

        int computedWidth = word1Width + word2Width + iconSpace;

        // Word1 gets whatever width word2 does not take. For example, word1 80px, word2 40px and
        // maxWidth 100 give a width of 100, and word1 is ellipsized into 60px.
        measuredWidth = Math.min(computedWidth, maxWidth);
        ellipsizedWord1 = TextUtils.ellipsize(word1, word1Paint, measuredWidth - word2Width - iconSpace, TextUtils.TruncateAt.END).toString();
        // Re-measured after ellipsizing so that word2 starts right after the shortened text.
        word1Width = (int) word1Paint.measureText(ellipsizedWord1);

    }

    public void draw(Canvas canvas, int startX, int startY) {

        if (ellipsizedWord1.length() > 0) {
            Paint.FontMetrics fontMetrics = word1Paint.getFontMetrics();
            // Centres the baseline in the line. For example, with lineHeight 17, ascent -13 and
            // descent 4: (17 - (-9)) / 2 = 13.
            int word1Y = (lineHeight - (int) (fontMetrics.descent + fontMetrics.ascent)) / 2;
            canvas.drawText(ellipsizedWord1, startX, word1Y + startY, word1Paint);
        }

        if (word2.length() > 0) {
            Paint.FontMetrics fontMetrics = word2Paint.getFontMetrics();
            int word2Y = (lineHeight - (int) (fontMetrics.descent + fontMetrics.ascent)) / 2;
            canvas.drawText(word2, word1Width + startX, word2Y + startY, word2Paint);
        }

        int textWidth = word1Width + word2Width;

        if (crossed) {

            // The strike-through sits 1dp below the middle of the line and spans both words.
            int lineY = getHeight() / 2 + startY + DisplayUtils.dpToPixels(1);
            canvas.drawLine(startX, lineY, startX + textWidth, lineY, crossPaint);

        }

        if (icon != null) {
            icon.setBounds(startX + textWidth + iconPadding, iconOffsetY + startY, startX + textWidth + icon.getIntrinsicWidth() + iconPadding, iconOffsetY + startY + icon.getIntrinsicHeight());
            icon.draw(canvas);
        }

    }

    public int getWidth() {
        return measuredWidth;
    }

    public int getHeight() {
        return lineHeight;
    }
}
