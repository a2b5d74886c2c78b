/*
 * Draws one emoji by copying its 50-pixel cell out of a category sheet bitmap held by EmojiCache,
 * scaled into a square of the requested size.
 */
package com.norlavia.android.emoji;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.norlavia.android.comments.chat.R;

/**
 * Drawable, represents one emoji from Sheet
 */
public class EmojiDrawable extends Drawable {

  private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  // Sheet with Emojis
  private Bitmap sheet;
  // Emoji source in Sheet
  private Rect sourceRect;
  // Placement of scaled emoji
  private RectF destRect;

  /**
   * Creates an emoji drawable.
   */
  public EmojiDrawable(Resources res, int emojiCode, int emojiSize) {
    destRect = new RectF();
    sourceRect = new Rect();

    EmojiCache cache = EmojiCache.getInstance();
    int index = 0;
    // Codes fall into blocks of 300 per sheet, and every code from 1200 up goes to the symbols
    // sheet. For code 305, 305 / 300 is 1, so the nature sheet is used with index 5.
    switch (emojiCode / 300) {
      case 0:
        index = emojiCode - 1;
        sheet = cache.getBitmap(R.drawable.people);
        break;
      case 1:
        index = emojiCode - 300;
        sheet = cache.getBitmap(R.drawable.nature);
        break;
      case 2:
        index = emojiCode - 600;
        sheet = cache.getBitmap(R.drawable.objects);
        break;
      case 3:
        index = emojiCode - 900;
        sheet = cache.getBitmap(R.drawable.places);
        break;
      default:
        index = emojiCode - 1200;
        sheet = cache.getBitmap(R.drawable.symbols);
        break;
    }
    int cellSize = 50;
    int itemSize = 50;
    // Sheets are 8 cells wide, so index 5 is row 0, column 5, giving source rect (250, 0, 300,
    // 50); index 19 is row 2, column 3.
    int row = index / 8;
    int col = index % 8;
    sourceRect.set(cellSize * col, cellSize * row,
        cellSize * col + itemSize, cellSize * row + itemSize);
    // draw uses this rect, not the drawable's bounds, so it paints at the canvas origin at
    // emojiSize pixels.
    destRect.set(0, 0, emojiSize, emojiSize);
  }

  public void draw(Canvas canvas) {
    canvas.drawBitmap(sheet, sourceRect, destRect, paint);
  }

  @Override protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
  }

  /**
   * Alpha and color filters have no effect; the shared static paint is used unchanged.
   */
  public void setAlpha(int i) {
  }

  public void setColorFilter(ColorFilter colorFilter) {
  }

  public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }
}
