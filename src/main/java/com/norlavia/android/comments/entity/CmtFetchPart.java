/*
 * One page of fetched comments; nextCommentId is null on the last page, and hasMore tests exactly
 * that.
 */
package com.norlavia.android.comments.entity;

public class CmtFetchPart<T> {
    public final T[] comments;
    public final Integer nextCommentId;

    public CmtFetchPart(T[] comments, Integer nextCommentId) {
        this.comments = comments;
        this.nextCommentId = nextCommentId;
    }

    public boolean hasMore() {
        return nextCommentId != null;
    }
}
