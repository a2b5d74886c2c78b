package com.norlavia.android.comments.chat.ui;

import com.norlavia.android.comments.entity.CmtChatComment;

public class CommentEntry extends ChatEntry {

	public final CmtChatComment comment;

	public CommentEntry(int type, CmtChatComment comment) {
		// 1000L makes the product long, so a seconds value never overflows int on its way to
		// milliseconds.
		super(type, comment.dateTime * 1000L);
		this.comment = comment;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CommentEntry && ((CommentEntry) o).comment.id == comment.id;
	}

	@Override
	public int hashCode() {
		// Equality is by comment id alone, so the hash is too.
		return comment.hashCode();
	}
}
