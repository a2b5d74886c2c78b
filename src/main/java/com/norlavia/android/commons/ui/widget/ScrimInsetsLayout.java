/*
 * Paints a scrim drawable over the system-window inset strips at the edges of a FrameLayout and
 * reports inset changes to an optional callback. The drawable comes from a styled attribute.
 * fitSystemWindows stores a copy of the insets, turns drawing on only when a drawable exists, and
 * schedules a redraw. draw then paints the four edge strips on top of the children. Attach and
 * detach connect and disconnect the drawable's callback to this view.
 */
package com.norlavia.android.commons.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norlavia.android.commons.R;

public class ScrimInsetsLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    /**
     * Null until the first fitSystemWindows call, so draw paints no scrim before insets arrive.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsLayout(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public ScrimInsetsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsLayout, defStyleAttr, 0);

        if (typedArray != null) {

            scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsLayout_scrimInsetForeground);
            typedArray.recycle();

            // Drawing stays off until insets arrive, because without them there are no strips to
            // paint.
            setWillNotDraw(true);

        }

    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {

        // Copied so that later changes to the argument do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        if (insetsCallback != null) {
            insetsCallback.onInsetsChanged(insets);
        }

        // super is not called, so the insets are not turned into padding here; returning true
        // reports them as consumed.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the scrim lands on top of them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if (insets != null && scrimDrawable != null) {

            int saveCount = canvas.save();
            // Shifts by the scroll offset so the strips stay at the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // The side strips span only the height between the top and bottom strips, so no corner
            // is painted twice. For example, at 1080x1920 with top 72 and bottom 144, the side
            // strips run from y 72 to 1776.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);

        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets an animated or stateful drawable request redraws of this view; the callback is
            // cleared on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * The callback receives the same rect passed to fitSystemWindows, not the stored copy.
     */
    public void setOnInsetsCallback(InsetsCallback callback){
        this.insetsCallback = callback;
    }

    public interface InsetsCallback {
        void onInsetsChanged(Rect insets);
    }

}
