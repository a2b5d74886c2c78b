package com.norlavia.android.emoji;

import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.norlavia.android.comments.chat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoji palette shown in place of the soft keyboard, at the keyboard's height. One page per sheet,
 * with a tab row whose last tab is backspace.
 */
public class EmojiPalette extends PopupWindow {

  /**
   * Width of one palette page in pixels (the screen width), set by setup.
   */
  public static int pageWidth;

  private static final int[] ICONS = {
      R.drawable.emoji_tab_people, R.drawable.emoji_tab_nature, R.drawable.emoji_tab_objects,
      R.drawable.emoji_tab_places, R.drawable.emoji_tab_symbols, R.drawable.emoji_tab_backspace
  };

  private final ViewGroup rootView;
  private final FragmentActivity activity;
  private EmojiGridView.OnEmojiClickListener onEmojiClickListener;
  private OnBackspaceClickListener onBackspaceClickListener;
  private OnKeyboardStateListener onKeyboardStateListener;
  private boolean keyboardOpen;
  /**
   * Set by showPalette: the palette opens with the keyboard.
   */
  private boolean pendingShow;

  public interface OnBackspaceClickListener {
    void onEmojiconBackspaceClicked(View v);
  }

  public interface OnKeyboardStateListener {
    void onKeyboardOpen(int keyBoardHeight);

    void onKeyboardClose();
  }

  /**
   * rootView is a view of the window the keyboard resizes; the palette is shown over it.
   */
  public EmojiPalette(ViewGroup rootView, FragmentActivity activity) {
    super(activity);
    this.rootView = rootView;
    this.activity = activity;
  }

  public void setup() {
    View view = LayoutInflater.from(activity).inflate(R.layout.emoji_palette, null);
    ViewPager pager = (ViewPager) view.findViewById(R.id.emoji_pager);
    SlidingTabLayout tabs = (SlidingTabLayout) view.findViewById(R.id.emoji_tabs);
    pager.setAdapter(new EmojiPagerAdapter(createPages()));
    tabs.emojiKeyboard = this;
    tabs.setViewPager(pager, null);
    setContentView(view);
    setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    pageWidth = activity.getResources().getDisplayMetrics().widthPixels;

    rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  /**
   * Stops watching the keyboard; rootView outlives the chat that set the palette up.
   */
  public void release() {
    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
  }

  private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
      new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override public void onGlobalLayout() {
          // The keyboard covers what the visible frame lost at the bottom of the window.
          Rect visible = new Rect();
          rootView.getWindowVisibleDisplayFrame(visible);
          int keyboardHeight = rootView.getRootView().getHeight() - visible.bottom;
          if (keyboardHeight > EmojiConfig.dpToPx(100)) {
            setHeight(keyboardHeight);
            if (!keyboardOpen) {
              keyboardOpen = true;
              onKeyboardStateListener.onKeyboardOpen(keyboardHeight);
            }
            if (pendingShow) {
              pendingShow = false;
              showOverKeyboard();
            }
          } else if (keyboardOpen) {
            keyboardOpen = false;
            onKeyboardStateListener.onKeyboardClose();
          }
        }
      };

  /**
   * One emoji list per sheet, in cell order.
   */
  private List<View> createPages() {
    SparseIntArray map = EmojiParser2.getEmojiResourceMap();
    SparseIntArray codePoints = new SparseIntArray();
    for (int i = 0; i < map.size(); i++) {
      codePoints.put(map.valueAt(i), map.keyAt(i));
    }
    List<List<Emoji>> sheets = new ArrayList<>();
    for (int i = 0; i < ICONS.length - 1; i++) {
      sheets.add(new ArrayList<Emoji>());
    }
    for (int i = 0; i < codePoints.size(); i++) {
      int code = codePoints.keyAt(i);
      sheets.get(Math.min(code / 300, sheets.size() - 1))
          .add(new Emoji(codePoints.valueAt(i), code));
    }
    EmojiGridView.OnEmojiClickListener listener = new EmojiGridView.OnEmojiClickListener() {
      @Override public void onEmojiClicked(Emoji emoji) {
        onEmojiClickListener.onEmojiClicked(emoji);
      }
    };
    List<View> pages = new ArrayList<>();
    for (List<Emoji> emojis : sheets) {
      pages.add(new EmojiGridView(activity, emojis.toArray(new Emoji[emojis.size()]), listener));
    }
    return pages;
  }

  public void setOnEmojiClickListener(EmojiGridView.OnEmojiClickListener listener) {
    onEmojiClickListener = listener;
  }

  public void setOnBackspaceClickListener(OnBackspaceClickListener listener) {
    onBackspaceClickListener = listener;
  }

  public OnBackspaceClickListener getBackspaceListener() {
    return onBackspaceClickListener;
  }

  public void setOnKeyboardStateListener(OnKeyboardStateListener listener) {
    onKeyboardStateListener = listener;
  }

  public boolean isKeyboardOpen() {
    return keyboardOpen;
  }

  /**
   * Shows the palette now, over the open keyboard, which it hides.
   */
  public void showOverKeyboard() {
    showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
  }

  /**
   * Shows the palette as soon as the keyboard opens.
   */
  public void showPalette() {
    pendingShow = true;
  }

  public static class EmojiPagerAdapter extends PagerAdapter {
    private final List<View> pages;

    EmojiPagerAdapter(List<View> pages) {
      this.pages = pages;
    }

    /**
     * Tab icon of a page; position getCount() is the backspace tab.
     */
    public int getIconResource(int position) {
      return ICONS[position];
    }

    @Override public int getCount() {
      return pages.size();
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      container.addView(pages.get(position));
      return pages.get(position);
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

  /**
   * Clicks once on touch down, then again after initialInterval and every normalInterval ms while
   * the finger stays down.
   */
  public static class RepeatTouchListener implements View.OnTouchListener {
    private final Handler handler = new Handler();
    private final int initialInterval;
    private final int normalInterval;
    private final View.OnClickListener clickListener;
    private View touchedView;

    private final Runnable repeat = new Runnable() {
      @Override public void run() {
        handler.postDelayed(this, normalInterval);
        clickListener.onClick(touchedView);
      }
    };

    public RepeatTouchListener(int initialInterval, int normalInterval,
        View.OnClickListener clickListener) {
      this.initialInterval = initialInterval;
      this.normalInterval = normalInterval;
      this.clickListener = clickListener;
    }

    @Override public boolean onTouch(View view, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          touchedView = view;
          handler.removeCallbacks(repeat);
          handler.postDelayed(repeat, initialInterval);
          view.setPressed(true);
          clickListener.onClick(view);
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          handler.removeCallbacks(repeat);
          view.setPressed(false);
          touchedView = null;
          return true;
      }
      return false;
    }
  }
}
