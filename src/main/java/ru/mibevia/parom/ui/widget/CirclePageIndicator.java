/*
 * Draws a centred row of circles, one per adapter item, plus a filled circle at currentPage +
 * pageOffset, so the filled circle slides between dots during a swipe. setViewPager registers this
 * view as the pager's page-change listener. The page callbacks update the shared position state,
 * invalidate, and then pass the event to the listener set by setOnPageChangeListener.
 * setCurrentItem dereferences viewPager, so setViewPager must be called first.
 */
package ru.mibevia.parom.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the bound pager; the filled dot follows the scroll. The
 * indicator listens to the pager itself and hands every page event on to the outside listener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 4 dp; dot centres are 4 radii apart, a diameter plus a gap of one diameter.
     */
    private final float radius;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private float pageOffset;
    /**
     * The last state from onPageScrollStateChanged; its initial 0 equals SCROLL_STATE_IDLE.
     */
    private int scrollState;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * getResources().getDisplayMetrics().density;
        pagePaint.setColor(0x80FFFFFF);
        selectedPaint.setColor(Color.WHITE);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Unregisters from the previous pager, so that pager's scrolling stops moving this view's
        // dot.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        // Syncs the dot with the pager's page; requestLayout is needed because the new adapter may
        // have another count, which changes the measured width.
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // positionOffset runs from 0 to 1 toward position + 1, so the dot is drawn between the two
        // pages.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // while the user drags, onPageScrolled moves the dot; a jump without scrolling moves it here
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            pageOffset = 0;
            invalidate();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private int getCount() {
        // Without a pager or adapter the count is 0; onMeasure then measures only the padding plus
        // 1, and onDraw returns before drawing.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example with 3 pages and an 8 px radius: (3*4 - 2)*8 = 80 px of dots, plus padding and
        // 1.
        int count = getCount();
        // each dot takes 2 radii and is followed by a gap of 2 radii
        int width = getPaddingLeft() + getPaddingRight() + (int) (count == 0 ? 0 : (count * 4 - 2) * radius) + 1;
        // One diameter plus padding; the +1 keeps the truncation by the cast from clipping the
        // circle's edge.
        int height = getPaddingTop() + getPaddingBottom() + (int) (2 * radius) + 1;
        // resolveSize respects an exact or at-most spec from the parent and uses the computed size
        // only when it fits.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float step = 4 * radius;
        // This is the centre of the first dot: the row is centred in the content width and then
        // shifted by one radius. With width 100, no padding, 3 dots and radius 8: (100 - 80)/2 + 8
        // = 18, so the centres are 18, 50 and 82.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count * 4 - 2) * radius) / 2 + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, radius, pagePaint);
        }
        // Drawn last so it covers the unfilled dots; with currentPage 1 and pageOffset 0.5 its
        // centre is 18 + 1.5*32 = 66.
        canvas.drawCircle(left + (currentPage + pageOffset) * step, cy, radius, selectedPaint);
    }
}
