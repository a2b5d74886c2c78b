/*
 * Text field that reparses its editable content for emoji on every text change, at emojiSize,
 * which is the text size or the emojiSize attribute.
 */
package com.norlavia.android.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.norlavia.android.comments.chat.R;

public class EmojiEditText extends EditText {

  private int emojiSize;

  public EmojiEditText(Context context) {
    super(context);
    emojiSize = (int) getTextSize();
  }

  public EmojiEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  private void init(AttributeSet attrs) {
    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emoji);
    emojiSize = (int) a.getDimension(R.styleable.Emoji_emojiSize, getTextSize());
    a.recycle();
    // The super constructor set the text before emojiSize was read, so setting it again reparses
    // with that size.
    setText(getText());
  }

  @Override protected void onTextChanged(CharSequence text, int start, int lengthBefore,
      int lengthAfter) {
    // Works on getText(), the field's own editable, rather than on the text argument.
    EmojiParser2.replaceWithEmojis(getContext(), getText(), emojiSize, true);
  }

  /**
   * Only later text changes use the new size; current content is not reparsed.
   */
  public void setEmojiSize(int emojiSize) {
    this.emojiSize = emojiSize;
  }
}
