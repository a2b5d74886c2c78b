package com.norlavia.android.comments.entity;

import android.os.Parcel;

/**
 * New chat comment: adds the mentioned names, a JSON string array; the mentioned ids are kept by
 * the subclass (getReplyIds/setReplyIds), in the same order.
 */
public abstract class CmtChatNewComment extends CmtNewComment {
    public String replyNames;

    public abstract String getReplyIds();

    public abstract void setReplyIds(String ids);

    public CmtChatNewComment() {
    }

    /**
     * Reads replyNames after the CmtNewComment fields, as writeToParcel writes it.
     */
    protected CmtChatNewComment(Parcel in) {
        super(in);
        replyNames = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(replyNames);
    }
}
