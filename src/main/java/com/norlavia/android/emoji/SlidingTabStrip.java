package com.norlavia.android.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs inside SlidingTabLayout. It draws a bar under the selected tab that follows the
 * pager's scroll.
 */
class SlidingTabStrip extends LinearLayout {

  private static final int INDICATOR_THICKNESS_DIPS = 3;
  private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

  private final Paint indicatorPaint = new Paint();
  private final int indicatorThickness;
  private final SimpleTabColorizer defaultTabColorizer = new SimpleTabColorizer();
  private SlidingTabLayout.TabColorizer customTabColorizer;

  private int selectedPosition;
  private float selectionOffset;

  SlidingTabStrip(Context context) {
    super(context);
    setWillNotDraw(false);
    indicatorThickness =
        (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
    defaultTabColorizer.colors = new int[] { DEFAULT_INDICATOR_COLOR };
  }

  void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
    this.customTabColorizer = customTabColorizer;
    invalidate();
  }

  void setSelectedIndicatorColors(int... colors) {
    // Plain colours replace any custom colorizer.
    customTabColorizer = null;
    defaultTabColorizer.colors = colors;
    invalidate();
  }

  void setScrollPosition(int position, float positionOffset) {
    selectedPosition = position;
    selectionOffset = positionOffset;
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    if (getChildCount() == 0) {
      return;
    }
    SlidingTabLayout.TabColorizer colorizer =
        customTabColorizer != null ? customTabColorizer : defaultTabColorizer;
    View selected = getChildAt(selectedPosition);
    float left = selected.getLeft();
    float right = selected.getRight();
    // Mid-scroll, the bar slides toward the next tab, e.g. halfway at offset 0.5.
    if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
      View next = getChildAt(selectedPosition + 1);
      left += selectionOffset * (next.getLeft() - left);
      right += selectionOffset * (next.getRight() - right);
    }
    indicatorPaint.setColor(colorizer.getIndicatorColor(selectedPosition));
    canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
  }

  /**
   * Colours are taken as a circular array: position 5 of three colours uses the third.
   */
  private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
    private int[] colors;

    @Override public int getIndicatorColor(int position) {
      return colors[position % colors.length];
    }
  }
}
