package com.norlavia.android.emoji;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, simply add it to your view hierarchy. Then call {@link
 * #setViewPager(ViewPager, SlidingTabLayout)} providing it the ViewPager this layout is being
 * used for.
 * <p>
 * The colors can be customized in two ways. The first and simplest is to provide an array of colors
 * via {@link #setSelectedIndicatorColors(int...)}. The
 * alternative is via the {@link TabColorizer} interface which provides you complete control over
 * which color is used for any individual position.
 * <p>
 * The views used as tabs are {@link ImageView}s created by {@link #createDefaultTabView(Context)}.
 */
public class SlidingTabLayout extends HorizontalScrollView {
  private SparseArray<String> tabTitles = new SparseArray<>();
  public EmojiPalette emojiKeyboard;
  private RecyclerView recyclerView;
  private SlidingTabLayout partnerLayout;
  private boolean distributeEvenly;

  /**
   * Allows complete control over the colors drawn in the tab layout. Set with {@link
   * #setCustomTabColorizer(TabColorizer)}.
   */
  public interface TabColorizer {

    /**
     * @return return the color of the indicator used when {@code position} is selected.
     */
    int getIndicatorColor(int position);
  }

  private static final int TITLE_OFFSET_DIPS = 24;
  private int tabEdgeOffset;
  private ViewPager viewPager;
  private ViewPager.OnPageChangeListener internalPageListener;
  private ViewPager.OnPageChangeListener pageChangeListener;

  private final SlidingTabStrip tabStrip;
  private int scrollPosition;
  private int scrollOffset;

  public SlidingTabLayout(Context context) {
    this(context, null);
  }

  public SlidingTabLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Disable the Scroll Bar
    setHorizontalScrollBarEnabled(false);
    // Make sure that the Tab Strips fills this View
    setFillViewport(true);

    // 24 dp in pixels, e.g. 48 px at density 2.0. It is subtracted from the scroll target so the
    // selected tab does not sit flush against the left edge.
    tabEdgeOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

    tabStrip = new SlidingTabStrip(context);
    addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
  }

  /**
   * Set the custom {@link TabColorizer} to be used.
   * <p>
   * If you only require simple custmisation then you can use {@link
   * #setSelectedIndicatorColors(int...)} to achieve
   * similar effects.
   */
  public void setCustomTabColorizer(TabColorizer tabColorizer) {
    tabStrip.setCustomTabColorizer(tabColorizer);
  }

  public void setDistributeEvenly(boolean distributeEvenly) {
    this.distributeEvenly = distributeEvenly;
  }

  protected ImageView createDefaultTabView(Context context) {
    final ImageView imageView = new ImageView(context);
    // Each tab takes at least a 1/(pages + 1) share of the screen width, e.g. 1080 px over 8 pages
    // + 1 gives 120 px. This needs viewPager and its adapter to be set already.
    int padding = (int) (4.0f * getResources().getDisplayMetrics().density);
    imageView.setPadding(padding, padding, padding, padding);
    int width =
        getResources().getDisplayMetrics().widthPixels / (viewPager.getAdapter().getCount() + 1);
    imageView.setMinimumWidth(width);
    return imageView;
  }

  /**
   * Sets the colors to be used for indicating the selected tab. These colors are treated as a
   * circular array. Providing one color will mean that all tabs are indicated with the same color.
   */
  public void setSelectedIndicatorColors(int... colors) {
    tabStrip.setSelectedIndicatorColors(colors);
  }

  /**
   * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are
   * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so that
   * the layout can update it's scroll position correctly.
   *
   * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
   */
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    pageChangeListener = listener;
  }

  public void setScrollPosition(int scrollPosition, int scrollOffset) {
    this.scrollPosition = scrollPosition;
    this.scrollOffset = scrollOffset;
  }

  /**
   * Sets the ViewPager whose pages the tabs represent and rebuilds the tab strip.
   */
  public void setViewPager(ViewPager viewPager, SlidingTabLayout partnerLayout) {
    this.partnerLayout = partnerLayout;
    // The strip is cleared before it is rebuilt, so repeated calls do not stack duplicate tabs.
    tabStrip.removeAllViews();

    // The earlier pager's listener goes too, so repeated calls do not stack listeners either.
    if (this.viewPager != null) {
      this.viewPager.removeOnPageChangeListener(internalPageListener);
    }
    this.viewPager = viewPager;
    if (viewPager != null) {
      internalPageListener = new InternalPageListener();
      viewPager.addOnPageChangeListener(internalPageListener);
      populateTabStrip();
    }
  }

  private void populateTabStrip() {
    // The pager's adapter must be an EmojiPalette.EmojiPagerAdapter, or this cast throws.
    final EmojiPalette.EmojiPagerAdapter adapter =
        (EmojiPalette.EmojiPagerAdapter) viewPager.getAdapter();
    final View.OnClickListener tabClickListener = new TabClickListener();

    // One tab per page plus a trailing backspace tab
    for (int i = 0; i < adapter.getCount() + 1; i++) {
      // Index i == getCount() is the extra backspace tab, so getIconResource must also answer for
      // that index.
      View tabView = createDefaultTabView(getContext());

      if (ImageView.class.isInstance(tabView)) {

        ImageView imageView = ImageView.class.cast(tabView);
        imageView.setImageDrawable(getResources().getDrawable(adapter.getIconResource(i)));

        if (viewPager.getCurrentItem() == i) {
          imageView.setSelected(true);
        }

        if (i < adapter.getCount()) {

          // The last page's tab gets its own wrapper listener. It delegates to the shared
          // listener, so clicks behave the same as on the other tabs.
          if (i == adapter.getCount() - 1) {
            tabView.setOnClickListener(new OnClickListener() {
              @Override public void onClick(View view) {
                tabClickListener.onClick(view);
              }
            });
          } else {
            tabView.setOnClickListener(tabClickListener);
          }
        } else if (i == adapter.getCount()) {

          // The backspace tab has no TabClickListener and never changes the page. It forwards to
          // the keyboard's backspace listener only when the keyboard and that listener are both
          // set.
          tabView.setOnTouchListener(
              new EmojiPalette.RepeatTouchListener(1000, 50, new View.OnClickListener() {
                @Override public void onClick(View v) {
                  if (emojiKeyboard != null && emojiKeyboard.getBackspaceListener() != null) {
                    emojiKeyboard.getBackspaceListener().onEmojiconBackspaceClicked(v);
                  }
                }
              }));
        }
        tabStrip.addView(tabView);
      }
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // On attach, the strip jumps to the pager's current tab with no offset.
    if (viewPager != null) {
      scrollToTab(viewPager.getCurrentItem(), 0);
    }
  }

  /**
   * Out-of-range indexes are ignored. For example, a tab at left 240 with offset 0 and a 48 px
   * edge offset scrolls to 192. The first tab at rest scrolls to its own left with no edge offset.
   */
  private void scrollToTab(int tabIndex, int positionOffset) {
    final int tabStripChildCount = tabStrip.getChildCount();
    if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
      return;
    }

    View selectedChild = tabStrip.getChildAt(tabIndex);
    if (selectedChild != null) {
      int targetScrollX = selectedChild.getLeft() + positionOffset;

      if (tabIndex > 0 || positionOffset > 0) {
        // If we're not at the first child and are mid-scroll, make sure we obey the offset
        targetScrollX -= tabEdgeOffset;
      }

      scrollTo(targetScrollX, 0);
    }
  }

  private class InternalPageListener implements ViewPager.OnPageChangeListener {
    private int scrollState;
    private int currentPosition;
    private int previousPosition = -1;

    @Override public void onPageScrolled(int position, float positionOffset,
        int positionOffsetPixels) {
      int tabStripChildCount = tabStrip.getChildCount();
      if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
        return;
      }
      tabStrip.setScrollPosition(position, positionOffset);
      View selectedTitle = tabStrip.getChildAt(position);
      // The fractional scroll becomes pixels across the current tab, e.g. 0.5 × 120 px = 60 px.
      int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth())
          : 0;
      scrollToTab(position, extraOffset);

      if (pageChangeListener != null) {
        pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }
      if (recyclerView != null) {
        if (position == 5 && positionOffsetPixels > 0) {
          partnerLayout.setTranslationX(-EmojiPalette.pageWidth * positionOffset);
          recyclerView.setTranslationX(
              EmojiPalette.pageWidth - EmojiPalette.pageWidth * positionOffset);
        }
        if (position == 6 && positionOffset == 0.0f) {
          partnerLayout.setTranslationX(-EmojiPalette.pageWidth);
          recyclerView.setTranslationX(0);
        }
        if (previousPosition == 6 && currentPosition == 0 && position < 5) {
          partnerLayout.setTranslationX(0);
          recyclerView.setTranslationX(EmojiPalette.pageWidth);
        }
      }
    }

    @Override public void onPageScrollStateChanged(int state) {
      // The state is kept so onPageSelected can tell a settled selection from one made mid-drag.
      scrollState = state;

      if (pageChangeListener != null) {
        pageChangeListener.onPageScrollStateChanged(state);
      }
    }

    @Override public void onPageSelected(int position) {
      previousPosition = currentPosition;
      currentPosition = position;

      // Only an idle selection moves the strip here. During a drag, onPageScrolled already tracks
      // the position.
      if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
        tabStrip.setScrollPosition(position, 0f);
        scrollToTab(position, 0);
      }

      // Exactly one tab is marked selected. The backspace tab's index equals no page, so it is
      // never selected here.
      for (int i = 0; i < tabStrip.getChildCount(); i++) {
        tabStrip.getChildAt(i).setSelected(position == i);
      }

      if (pageChangeListener != null) {
        pageChangeListener.onPageSelected(position);
      }
    }
  }

  private class TabClickListener implements View.OnClickListener {
    /**
     * The clicked view is matched by identity against the strip's children. Its index is the page
     * number because tabs are added in page order.
     */
    @Override public void onClick(View v) {
      for (int i = 0; i < tabStrip.getChildCount(); i++) {
        if (v == tabStrip.getChildAt(i)) {
          viewPager.setCurrentItem(i);
          return;
        }
      }
    }
  }
}
