package com.norlavia.android.comments;

import com.norlavia.android.comments.entity.CmtBaseComment;

/**
 * Comments filter. fromId, the paging cursor, is sent beside the filter and is not part of build().
 */
public class CommentsWhere extends CmtWhere<CmtBaseComment> {
    Integer fromId;

    public CommentsWhere byThreadTypeAndThreadName(String threadType, String threadName) {
        field("threadType").eq(threadType);
        field("threadName").eq(threadName);
        return this;
    }

    /**
     * Only comments with id up to this one; null for the newest.
     */
    public CommentsWhere fromId(Integer id) {
        fromId = id;
        return this;
    }
}
