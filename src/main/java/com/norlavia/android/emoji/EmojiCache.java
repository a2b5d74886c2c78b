/*
 * Holds one process-wide store of decoded emoji sheet bitmaps and ready-made EmojiDrawable objects
 * keyed by code and pixel size. getDrawable triggers a one-time load guarded by double-checked
 * locking. Loading decodes the five sheets first, then builds small and medium drawables for every
 * value in EmojiParser2's resource map plus a fixed extra list. EmojiConfig.init must have run
 * before the first load, since it supplies the context and the sizes.
 */
package com.norlavia.android.emoji;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.norlavia.android.comments.chat.R;

import java.util.concurrent.ConcurrentHashMap;

public class EmojiCache {
  private static volatile EmojiCache instance;

  /**
   * Volatile so a thread that reads true also sees the drawables written before it was set.
   */
  private volatile boolean loaded;
  private final ConcurrentHashMap<String, EmojiDrawable> drawables = new ConcurrentHashMap<>();

  /**
   * Static and keyed by drawable resource id; entries are put only during loadDrawables.
   */
  private static final SparseArray<Bitmap> bitmaps = new SparseArray<>();

  public static EmojiCache getInstance() {
    if (instance == null) {
      synchronized (EmojiCache.class) {
        if (instance == null) {
          instance = new EmojiCache();
        }
      }
    }
    return instance;
  }

  private EmojiCache() {
  }

  public void ensureLoaded() {
    if (!loaded) {
      // The second check under the lock lets concurrent first callers load just once; loaded is
      // set only after loadDrawables returns, so a throw leaves it false and the next call tries
      // again.
      synchronized (this) {
        if (!loaded) {
          loadDrawables();
          loaded = true;
        }
      }
    }
  }

  private void loadDrawables() {
    Resources resources = EmojiConfig.context.getResources();
    // Sheets are decoded before any drawable is built because the EmojiDrawable constructor looks
    // its sheet up through getBitmap.
    bitmaps.put(R.drawable.people, decodeBitmap(resources, R.drawable.people));
    bitmaps.put(R.drawable.nature, decodeBitmap(resources, R.drawable.nature));
    bitmaps.put(R.drawable.objects, decodeBitmap(resources, R.drawable.objects));
    bitmaps.put(R.drawable.places, decodeBitmap(resources, R.drawable.places));
    bitmaps.put(R.drawable.symbols, decodeBitmap(resources, R.drawable.symbols));

    SparseIntArray emojiResourceMap = EmojiParser2.getEmojiResourceMap();
    int[] additionalEmojis = new int[] {
        0x4b0, 0x4b1, 0x4b2, 0x4b3, 0x4b4, 0x4b5, 0x4b6, 0x4b7, 0x4b8, 0x4b9, 0x4bc, 0x3df, 0x3e3,
        0x3e4, 0x3e1, 0x3e6, 0x3e8, 0x3e5, 0x3e7, 0x3e2, 0x3e0
    };
    for (int i = 0; i < emojiResourceMap.size(); i++) {
      int emoji = emojiResourceMap.valueAt(i);
      // Keys join code and pixel size, e.g. code 305 with smallSize 40 gives "305_40"; a lookup
      // with any other size finds no entry and getDrawable returns null.
      String key = emoji + "_" + EmojiConfig.smallSize;
      EmojiDrawable emojiDrawable = new EmojiDrawable(resources, emoji, EmojiConfig.smallSize);
      emojiDrawable.setBounds(0, 0, EmojiConfig.smallSize, EmojiConfig.smallSize);
      drawables.put(key, emojiDrawable);
    }
    // Codes in additionalEmojis get drawables too, keyed the same way; a code also in the resource
    // map just overwrites its entry.
    for (int i = 0; i < additionalEmojis.length; i++) {
      String key = additionalEmojis[i] + "_" + EmojiConfig.smallSize;
      EmojiDrawable emojiDrawable =
          new EmojiDrawable(resources, additionalEmojis[i], EmojiConfig.smallSize);
      emojiDrawable.setBounds(0, 0, EmojiConfig.smallSize, EmojiConfig.smallSize);
      drawables.put(key, emojiDrawable);
    }
    for (int i = 0; i < emojiResourceMap.size(); i++) {
      int emoji = emojiResourceMap.valueAt(i);
      String key = emoji + "_" + EmojiConfig.mediumSize;
      EmojiDrawable emojiDrawable = new EmojiDrawable(resources, emoji, EmojiConfig.mediumSize);
      emojiDrawable.setBounds(0, 0, EmojiConfig.mediumSize, EmojiConfig.mediumSize);
      drawables.put(key, emojiDrawable);
    }
    for (int i = 0; i < additionalEmojis.length; i++) {
      String key = additionalEmojis[i] + "_" + EmojiConfig.mediumSize;
      EmojiDrawable emojiDrawable =
          new EmojiDrawable(resources, additionalEmojis[i], EmojiConfig.mediumSize);
      emojiDrawable.setBounds(0, 0, EmojiConfig.mediumSize, EmojiConfig.mediumSize);
      drawables.put(key, emojiDrawable);
    }
  }

  public EmojiDrawable getDrawable(String key) {
    ensureLoaded();
    return drawables.get(key);
  }

  public Bitmap getBitmap(int resId) {
    return bitmaps.get(resId);
  }

  private static Bitmap decodeBitmap(Resources resources, int resId) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // ALPHA_8 keeps only the alpha channel at one byte per pixel; inTempStorage hands the decoder
    // a 32 KiB scratch buffer.
    options.inPreferredConfig = Bitmap.Config.ALPHA_8;
    options.inJustDecodeBounds = false;
    options.inDither = false;
    options.inPurgeable = true;
    options.inInputShareable = true;
    options.inTempStorage = new byte[16 * 1024 * 2];

    return BitmapFactory.decodeResource(resources, resId, options);
  }
}
