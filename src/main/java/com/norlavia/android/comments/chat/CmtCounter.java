package com.norlavia.android.comments.chat;

import com.norlavia.android.comments.Cmt;
import com.norlavia.android.comments.CommentsWhere;
import com.norlavia.android.comments.chat.provider.CmtStorage;
import com.norlavia.android.comments.entity.CmtSocketComment;

import java.util.HashMap;
import java.util.Map;

/**
 * Unread comments of one comments filter (keyed by CommentsWhere.build()): the comments after the
 * last one read in the chat. The last read id and the last opened filter are kept in CmtStorage,
 * which the comments provider serves.
 */
public class CmtCounter {

    public static final String TAG = CmtCounter.class.getSimpleName();

    private static final Map<String, CmtCounter> instances = new HashMap<>();
    private static CmtStorage storage;

    private final String where;
    private volatile Integer cachedUnreadCount;

    private CmtCounter(String where) {
        this.where = where;
    }

    public static CmtCounter getInstance(CommentsWhere where) {
        return getInstance(where.build());
    }

    public static synchronized CmtCounter getInstance(String where) {
        if (storage == null) storage = new CmtStorage(Cmt.getContext(), CmtChat.getProviderAuthority());
        CmtCounter counter = instances.get(where);
        if (counter == null) {
            counter = new CmtCounter(where);
            instances.put(where, counter);
        }
        return counter;
    }

    /**
     * A new comment counts once the count is known.
     */
    public synchronized void onNewSocketComment(CmtSocketComment comment) {
        if (cachedUnreadCount != null) cachedUnreadCount = cachedUnreadCount + 1;
    }

    /**
     * The chat shows this filter: everything is read.
     */
    public void onChatInit() {
        cachedUnreadCount = 0;
        storage.setLastWhere(where);
    }

    /**
     * The chat leaves with lastCommentId (null when it showed none) as the last read comment.
     */
    public void onChatPause(Integer lastCommentId) {
        if (lastCommentId != null) storage.setLastCommentId(where, lastCommentId);
        cachedUnreadCount = 0;
    }

    /**
     * The count last known, null before the first one.
     */
    public Integer getCachedUnreadCount() {
        return cachedUnreadCount;
    }

    /**
     * Asks the server (blocking) for the comments after the last read one; all when none was read.
     */
    public Integer getUnreadCount() throws Exception {
        cachedUnreadCount = Cmt.commentsCount(where, storage.getLastCommentId(where));
        return cachedUnreadCount;
    }
}
