/*
 * Each grid gets an EmojiAdapter over the given emoji and hands the listener to that adapter, so
 * clicks reach the caller through it.
 */
package com.norlavia.android.emoji;

import android.content.Context;
import android.view.Gravity;
import android.widget.GridView;

/**
 * One palette page: a grid of the emoji of one category.
 */
public class EmojiGridView extends GridView {

  public interface OnEmojiClickListener {
    void onEmojiClicked(Emoji emoji);
  }

  public EmojiGridView(Context context, Emoji[] emojis, OnEmojiClickListener listener) {
    super(context);
    // AUTO_FIT with columns of EmojiConfig.largeSize fits as many columns as the width allows, and
    // leftover space is spread evenly between them.
    setNumColumns(AUTO_FIT);
    setColumnWidth(EmojiConfig.largeSize);
    setStretchMode(STRETCH_SPACING_UNIFORM);
    setGravity(Gravity.CENTER);
    EmojiAdapter adapter = new EmojiAdapter(context, emojis);
    adapter.setOnEmojiClickListener(listener);
    setAdapter(adapter);
  }
}
