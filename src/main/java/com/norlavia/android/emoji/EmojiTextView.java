/*
 * Label that runs every text it receives through EmojiParser2 on a spannable copy before display,
 * using an emoji size plus a start and length taken from attributes or from the programmatic
 * constructor.
 */
package com.norlavia.android.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norlavia.android.comments.chat.R;

public class EmojiTextView extends TextView {

  private int emojiSize;

  private int emojiTextStart = 0;
  /**
   * Both are passed to the parser unchanged; the programmatic constructor leaves them at 0 and -1.
   */
  private int emojiTextLength = -1;

  public EmojiTextView(Context context, int emojiSize) {
    super(context);
    applyAttributes(null, emojiSize);
  }

  public EmojiTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(attrs);
  }

  public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyAttributes(attrs);
  }

  /**
   * Varargs lets the programmatic constructor pass its size. With attrs null and no size, the text
   * size is used; with attrs, the emojiSize attribute wins and falls back to the text size.
   */
  private void applyAttributes(AttributeSet attrs, int... overridenEmojiSize) {
    if (attrs == null) {
      if (overridenEmojiSize.length > 0) {
        emojiSize = overridenEmojiSize[0];
      } else {
        emojiSize = (int) getTextSize();
      }
    } else {
      TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emoji);
      emojiSize = (int) a.getDimension(R.styleable.Emoji_emojiSize, getTextSize());
      emojiTextStart = a.getInteger(R.styleable.Emoji_emojiTextStart, 0);
      emojiTextLength = a.getInteger(R.styleable.Emoji_emojiTextLength, -1);
      a.recycle();
      // The super constructor already set the layout's text before these values were read, so
      // it is parsed again with them.
      setText(getText());
    }
  }

  @Override public void setText(CharSequence text, BufferType type) {
    if (text == null) {
      // Null becomes empty so the builder always has text to wrap.
      text = "";
    }
    // The new builder copies the text, so the parser gets a mutable copy and the caller's
    // CharSequence is left as it was.
    SpannableStringBuilder span = new SpannableStringBuilder(text);

    EmojiParser2.replaceWithEmojis(getContext(), span, emojiSize, emojiTextStart, emojiTextLength,
        false);

    super.setText(span, type);
  }

  /**
   * Only the next setText uses the new size; current text is not reparsed.
   */
  public void setEmojiSize(int emojiSize) {
    this.emojiSize = emojiSize;
  }
}
