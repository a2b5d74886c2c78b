/*
 * Image view that keeps the width its parent measured and replaces the height with that width
 * times aspectRatio, which defaults to 0.66.
 */
package ru.mibevia.parom.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image whose height follows its width: height = width * aspect ratio (height over width).
 */
public class AspectRatioImageView extends AppCompatImageView {

    private float aspectRatio = 0.66f;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        // An equal ratio is ignored, so setting the same value causes no layout pass.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The height spec is ignored: a measured width of 300 gives a height of (int) 198.0 = 198.
        setMeasuredDimension(width, (int) (width * aspectRatio));
    }
}
