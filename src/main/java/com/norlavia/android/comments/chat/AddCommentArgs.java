package com.norlavia.android.comments.chat;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.norlavia.android.comments.entity.CmtChatNewComment;

/**
 * A comment to send, with an optional access token and an optional image to upload first.
 */
public class AddCommentArgs<N extends CmtChatNewComment> {
    public final N comment;
    @Nullable
    public final String accessToken;
    @Nullable
    public final Uri attachment;

    public AddCommentArgs(N comment, @Nullable String accessToken, @Nullable Uri attachment) {
        this.comment = comment;
        this.accessToken = accessToken;
        this.attachment = attachment;
    }
}
