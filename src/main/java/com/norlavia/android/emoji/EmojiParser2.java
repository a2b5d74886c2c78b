package com.norlavia.android.emoji;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.SparseIntArray;

/**
 * Replaces emoji characters in text with image spans of their sheet cells.
 */
public class EmojiParser2 {

  /**
   * Hex code points (single or "first-last" ranges) per sheet, in cell order; they are the code
   * points of ru.mibevia.parom.util.EmojiParser's shortcode table, sorted into the five sheets.
   */
  private static final String[] SHEETS = {
      // people
      "1f600-1f640 1f645-1f64f 263a 1f466-1f487 1f440 1f442-1f450 261d 270a-270c 1f4aa " +
      "1f48b-1f48c 1f48f 1f491 2764 1f493-1f49f 1f4a2-1f4a9 1f4ab-1f4ad 1f525 2728 " +
      "1f451-1f465",
      // nature
      "1f400-1f43e 1f490 1f330-1f335 1f337-1f344 1f30b 1f300-1f30a 1f30c-1f31f 2600-2601 26c5 " +
      "2614 26a1 2744 26c4 2b50",
      // objects
      "1f380-1f393 1f3a3-1f3c4 1f3c6-1f3ca 26bd-26be 26f3 1f004 1f0cf 1f345-1f37c 2615 " +
      "1f48d-1f48e 1f488-1f48a 1f4a1 1f4b0 1f4b3-1f4f2 1f4f5-1f4f7 1f4f9-1f4fc 1f509-1f517 " +
      "1f526-1f52e 260e 231a-231b 23f0 23f3 2702 2709 270f 2712",
      // places
      "1f492 1f3e0-1f3f0 1f5fb-1f5ff 1f3a0-1f3a2 26ea 26f2 26fa 26fd 2693 26f5 2708 " +
      "1f680-1f68a 1f68c-1f6aa 1f6b2 1f6b4-1f6b6 1f6bf-1f6c1",
      // symbols
      "a9 ae 203c 2049 2122 2139 2194-2199 21a9-21aa 23e9-23ec 24c2 25aa-25ab 25b6 25c0 " +
      "25fb-25fe 2611 2648-2653 2660 2663 2665-2666 2668 267b 267f 26a0 26aa-26ab 26ce 26d4 " +
      "2705 2714 2716 2733-2734 2747 274c 274e 2753-2755 2757 2795-2797 27a1 27b0 27bf " +
      "2934-2935 2b05-2b07 2b1b-2b1c 2b55 3030 303d 3297 3299 1f170-1f171 1f17e-1f17f 1f18e " +
      "1f191-1f19a 1f201-1f202 1f21a 1f22f 1f232-1f23a 1f250-1f251 1f4a0 1f4ae-1f4af " +
      "1f4b1-1f4b2 1f4f3-1f4f4 1f500-1f507 1f518-1f524 1f52f-1f53d 1f550-1f567 1f6ab-1f6b1 " +
      "1f6b3 1f6b7-1f6be 1f6c2-1f6c5",
  };
  /**
   * First cell code of each sheet, see EmojiDrawable.
   */
  private static final int[] FIRST_CODES = { 1, 300, 600, 900, 1200 };

  /**
   * Code point to cell code.
   */
  private static final SparseIntArray emojiResourceMap = new SparseIntArray();

  static {
    for (int sheet = 0; sheet < SHEETS.length; sheet++) {
      int code = FIRST_CODES[sheet];
      for (String item : SHEETS[sheet].split(" ")) {
        String[] range = item.split("-");
        int last = Integer.parseInt(range[range.length - 1], 16);
        for (int codePoint = Integer.parseInt(range[0], 16); codePoint <= last; codePoint++) {
          emojiResourceMap.put(codePoint, code++);
        }
      }
    }
  }

  public static SparseIntArray getEmojiResourceMap() {
    return emojiResourceMap;
  }

  public static void replaceWithEmojis(Context context, Editable text, int emojiSize,
      boolean editing) {
    replaceWithEmojis(context, text, emojiSize, 0, -1, editing);
  }

  /**
   * Sets an image span on every known emoji from start on, over length chars (-1: to the end).
   * editing marks text that is reparsed in place, such as an editor's, whose emoji spans from the
   * earlier pass are removed first. Drawables come from EmojiCache; a size it does not hold gets
   * new drawables.
   */
  public static void replaceWithEmojis(Context context, Spannable text, int emojiSize, int start,
      int length, boolean editing) {
    int end = length == -1 ? text.length() : Math.min(text.length(), start + length);
    if (editing) {
      for (ImageSpan span : text.getSpans(start, end, ImageSpan.class)) {
        text.removeSpan(span);
      }
    }
    int i = start;
    while (i < end) {
      int codePoint = Character.codePointAt(text, i);
      int charCount = Character.charCount(codePoint);
      int code = emojiResourceMap.get(codePoint);
      if (code != 0) {
        EmojiDrawable drawable = EmojiCache.getInstance().getDrawable(code + "_" + emojiSize);
        if (drawable == null) {
          drawable = new EmojiDrawable(context.getResources(), code, emojiSize);
          drawable.setBounds(0, 0, emojiSize, emojiSize);
        }
        text.setSpan(new ImageSpan(drawable), i, i + charCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      i += charCount;
    }
  }
}
