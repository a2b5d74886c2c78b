/*
 * Process-wide emoji sizes in pixels, computed once from dp values by init, which must run before
 * dpToPx is called or any size is read.
 */
package com.norlavia.android.emoji;

import android.content.Context;
import android.util.TypedValue;

public class EmojiConfig {
  public static Context context;

  public static int smallSize;
  public static int mediumSize;
  public static int largeSize;
  public static int emojiSize;
  public static int bigEmojiSize;
  public static int iconSize;

  public static void init(Context context) {
    EmojiConfig.context = context.getApplicationContext();
    smallSize = dpToPx(20);
    mediumSize = dpToPx(32);
    largeSize = dpToPx(42);
    emojiSize = largeSize;
    bigEmojiSize = dpToPx(70);
    iconSize = dpToPx(70);
  }

  public static int dpToPx(float dpValue) {
    // The cast truncates: at density 1.5, 20 dp is 30.0 px, and 42 dp gives 63.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
        context.getResources().getDisplayMetrics());
  }
}
