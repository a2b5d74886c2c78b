package com.norlavia.android.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Palette cell showing one cached emoji drawable centred in the view.
 */
public class EmojiView extends View {

  private EmojiDrawable drawable;

  public EmojiView(Context context) {
    super(context);
  }

  public void setEmojiDrawable(String drawableKey) {
    drawable = EmojiCache.getInstance().getDrawable(drawableKey);
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    // EmojiDrawable draws at the canvas origin with its own size, which its bounds hold.
    int size = drawable.getBounds().width();
    canvas.save();
    canvas.translate((getWidth() - size) / 2, (getHeight() - size) / 2);
    drawable.draw(canvas);
    canvas.restore();
  }
}
