/*
 * Feeds a list of Emoji items to a grid-style AdapterView, binding each to a square EmojiView
 * sized by EmojiConfig.largeSize and passing taps to the listener set through
 * setOnEmojiClickListener.
 */
package com.norlavia.android.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.Arrays;
import java.util.List;

public class EmojiAdapter extends BaseAdapter {

  private List<Emoji> emojis;
  EmojiGridView.OnEmojiClickListener listener;

  @Override public Object getItem(int position) {
    return getEmoji(position);
  }

  private Context context;

  public EmojiAdapter(Context context, List<Emoji> emojis) {
    this.emojis = emojis;
    this.context = context;
  }

  public EmojiAdapter(Context context, Emoji[] data) {
    // Arrays.asList gives a fixed-size list backed by the given array, so later writes to that
    // array show up here.
    emojis = Arrays.asList(data);
    this.context = context;
  }

  public void setOnEmojiClickListener(EmojiGridView.OnEmojiClickListener listener) {
    this.listener = listener;
  }

  @Override public int getCount() {
    return emojis.size();
  }

  public Emoji getEmoji(int position) {
    return emojis.get(position);
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {
    EmojiView emojiView = (EmojiView)convertView;

    // Only a fresh view gets focus turned off and square layout params; a recycled view keeps
    // those settings from when it was made.
    if (emojiView == null) {
      emojiView = new EmojiView(context);
      emojiView.setFocusable(false);
      emojiView.setFocusableInTouchMode(false);
      emojiView.setLayoutParams(
          new AbsListView.LayoutParams(EmojiConfig.largeSize, EmojiConfig.largeSize));
    }

    emojiView.setEmojiDrawable(getEmoji(position).getDrawableKey());
    // The listener is replaced on every bind, so a recycled view reports the emoji at its current
    // position rather than the one it was first bound to.
    emojiView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        listener.onEmojiClicked(getEmoji(position));
      }
    });

    return emojiView;
  }
}
