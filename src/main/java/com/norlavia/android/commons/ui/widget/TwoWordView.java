/*
 * Displays two words on one line by handing all text, style and drawing work to a TwoWordPainter.
 * Setters that can change the size call requestLayout as well as invalidate; colour, bold and
 * strike-through setters only invalidate. onMeasure passes the available width to the painter and
 * adopts the painter's width and height, and onDraw paints at the view's origin.
 */
package com.norlavia.android.commons.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class TwoWordView extends View{

    private TwoWordPainter painter;

    public TwoWordView(Context context) {
        this(context, null);
    }

    public TwoWordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoWordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        painter = new TwoWordPainter(context);
    }

    public void setTextColor(int textColor) {
        painter.setTextColor(textColor);
        invalidate();
    }

    public void setWord1Color(int word1Color) {
        painter.setWord1Color(word1Color);
        invalidate();
    }

    public void setWord2Color(int word2Color) {
        painter.setWord2Color(word2Color);
        invalidate();
    }

    /**
     * Both words must be non-null, because the painter measures and draws them.
     */
    public void setWords(String word1, String word2) {
        painter.setWords(word1, word2);
        requestLayout();
        invalidate();
    }

    public void setTextSize(float textSize) {
        painter.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    public void setWord1Size(float word1Size) {
        painter.setWord1Size(word1Size);
        requestLayout();
        invalidate();
    }

    public void setWord2Size(float word2Size) {
        painter.setWord2Size(word2Size);
        requestLayout();
        invalidate();
    }

    public void setIsBold(boolean isBold) {
        painter.setBold(isBold);
        invalidate();
    }

    public void setIsCrossed(boolean isCrossed) {
        painter.setCrossed(isCrossed);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the size part of the width spec is used, and the height spec is ignored, so the
        // view is always one painter line tall. A size of 0 makes the painter keep its previous
        // result.
        painter.measure(MeasureSpec.getSize(widthMeasureSpec));
        setMeasuredDimension(painter.getWidth(), painter.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Padding is not applied; text starts at the view's top-left corner. A measure pass with a
        // non-zero width must have run before this.
        painter.draw(canvas, 0, 0);
    }
}
