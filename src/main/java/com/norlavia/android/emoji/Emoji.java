package com.norlavia.android.emoji;

/**
 * One palette emoji: its character and its cell code in the sheets (see EmojiDrawable).
 */
public class Emoji {

  private final String unicode;
  private final int code;

  public Emoji(int codePoint, int code) {
    this.unicode = new String(Character.toChars(codePoint));
    this.code = code;
  }

  public String getUnicode() {
    return unicode;
  }

  /**
   * EmojiCache key of the prebuilt medium-size drawable, e.g. "5_64".
   */
  public String getDrawableKey() {
    return code + "_" + EmojiConfig.mediumSize;
  }
}
