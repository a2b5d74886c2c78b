/*
 * Text field that inserts @-mentions as coloured spans and keeps a list of them, each holding the
 * user id it refers to. addReply appends a mention followed by a space. A text watcher deletes a
 * whole mention as soon as an edit touches its first or last character, and drops it from the
 * list.
 */
package com.norlavia.android.comments.chat.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.norlavia.android.emoji.EmojiEditText;

import java.util.ArrayList;
import java.util.List;

public class RepliesEditText extends EmojiEditText {

	public static final int REPLY_COLOR = 0xff1E88E5;
	/**
	 * Mentions in insertion order; getReplies returns this list itself.
	 */
	private List<Reply> mReplies = new ArrayList<>();

	public RepliesEditText(Context context) {
		this(context, null);
	}

	public RepliesEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RepliesEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		addTextChangedListener(new ReplyDeleteWatcher());
	}

	public List<Reply> getReplies() {
		return mReplies;
	}

	public void addReply(String name, int userId) {

		// Names are stored with the @ prefix, so "bob" and "@bob" count as the same mention and
		// the second one is ignored.
		if (!name.startsWith("@")) {
			name = "@" + name;
		}

		if (containsReply(name)) {
			return;
		}

		Spannable replySpan = new SpannableString(name);

		ForegroundColorSpan colorSpan = new ForegroundColorSpan(REPLY_COLOR);
		replySpan.setSpan(colorSpan, 0, replySpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		Editable text = getText();

		int start;
		int end;

		if (text.length() == 0) {
			start = 0;

			append(replySpan);
			// end is the index of the mention's last character, so here it is the mention's length
			// minus one.
			end = text.length() - 1;
			append(" ");
		} else {

			if (text.charAt(text.length() - 1) != ' ') {
				append(" ");
			}

			// For example, with the text "hi" a space is appended first, so "@bob" starts at 3.
			// The length then becomes 7, so end is 6, and a trailing space follows.
			start = text.length();

			append(replySpan);
			end = text.length() - 1;
			append(" ");
		}

		// start and end record positions at insertion time only; the watcher reads current
		// positions from the span.
		mReplies.add(new Reply(start, end, name, userId, colorSpan));
	}

	private boolean containsReply(String name) {
		for (int i = 0; i < mReplies.size(); i++) {
			if (mReplies.get(i).name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static class Reply implements Comparable<Reply> {

		public final int start;
		public final int end;
		public final String name;
		public final int userId;
		public final ForegroundColorSpan span;

		public Reply(int start, int end, String name, int userId, ForegroundColorSpan span) {
			this.start = start;
			this.end = end;
			this.name = name;
			this.userId = userId;
			this.span = span;
		}

		@Override
		public int compareTo(@NonNull RepliesEditText.Reply o) {
			// The comparison is reversed, so mentions sort by name in descending order.
			return o.name.compareTo(name);
		}
	}

	private class ReplyDeleteWatcher implements TextWatcher {

		List<Reply> toRemoveReplies = new ArrayList<>();

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			toRemoveReplies.clear();

			for (Reply reply : mReplies) {

				// A mention is hit when its first or last character lies in the range
				// [start, start + count) about to be replaced. Its span tells where it stands now,
				// after the edits made before it.
				int replyStart = ((Spanned) s).getSpanStart(reply.span);
				int replyEnd = ((Spanned) s).getSpanEnd(reply.span) - 1;
				boolean startIsChanged = replyStart >= start && replyStart < start + count;
				boolean endIsChanged = replyEnd >= start && replyEnd < start + count;

				if (startIsChanged || endIsChanged) {
					toRemoveReplies.add(reply);
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// Deleting a mention below changes the text again, which refills toRemoveReplies, so
			// the mentions hit by this change are taken from a copy.
			final List<Reply> removing = new ArrayList<>(toRemoveReplies);
			for (int i = removing.size() - 1; i > -1; i--) {
				Reply reply = removing.get(i);
				int spanStart = s.getSpanStart(reply.span);

				// A span start of -1 means the span is no longer in the text, so the mention is
				// only dropped from the list.
				if (spanStart != -1) {
					s.delete(spanStart, s.getSpanEnd(reply.span));
				}
				mReplies.remove(reply);
			}
		}
	}
}
