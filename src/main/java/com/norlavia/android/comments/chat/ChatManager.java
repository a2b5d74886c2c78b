package com.norlavia.android.comments.chat;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.norlavia.android.comments.Cmt;
import com.norlavia.android.comments.CmtException;
import com.norlavia.android.comments.CmtProgressListener;
import com.norlavia.android.comments.CommentsWhere;
import com.norlavia.android.comments.entity.CmtChatComment;
import com.norlavia.android.comments.entity.CmtChatNewComment;
import com.norlavia.android.comments.entity.CmtFetchPart;
import com.norlavia.android.comments.entity.CmtSocketComment;
import com.norlavia.android.comments.util.LazyFetchResult;
import com.norlavia.android.commons.background.BackgroundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Loads the comments of a thread page by page (newest first), sends new ones with an optional
 * image, and hands the socket's comments, converted to T, to its listeners on the main thread.
 */
public abstract class ChatManager<T extends CmtChatComment, N extends CmtChatNewComment> implements CmtSocket.Listener {

    private static final int PAGE_SIZE = 30;

    public interface Listener<T> {
        void onNewComment(T comment);

        void onUploadProgress(long uploaded, long total);
    }

    private final Class<T> commentClass;
    private final Class<N> newCommentClass;
    private final Set<Listener<T>> listeners = new CopyOnWriteArraySet<>();
    /**
     * Paging state per thread, keyed "type/name".
     */
    private final Map<String, Paging> pagings = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Upload progress goes to the listeners on the main thread. It also tags the upload request,
     * so cancelUpload can find it.
     */
    private final CmtProgressListener uploadListener = new CmtProgressListener() {
        @Override
        public void transferred(final long transferred, final long total) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener<T> listener : listeners) {
                        listener.onUploadProgress(transferred, total);
                    }
                }
            });
        }
    };

    public ChatManager(Class<T> commentClass, Class<N> newCommentClass, CmtImagesRepository<?> imagesRepo) {
        this.commentClass = commentClass;
        this.newCommentClass = newCommentClass;
        // The viewer's images come with their comments, which are read as this manager's comments.
        imagesRepo.commentClass = commentClass;
    }

    /**
     * The newest page of the thread; older pages follow with moreComments.
     */
    public LazyFetchResult<T> initComments(@NonNull ChatArgs args) throws Exception {
        CmtFetchPart<T> part = Cmt.comments(commentClass, buildCommentsWhere(args, null), PAGE_SIZE);
        Paging paging = paging(args);
        synchronized (paging) {
            paging.nextId = part.nextCommentId;
            paging.newestId = newestId(part.comments, null);
        }
        return new LazyFetchResult<>(Arrays.asList(part.comments), part.hasMore(), false);
    }

    /**
     * The page of older comments after the last one loaded.
     */
    public LazyFetchResult<T> moreComments(ChatArgs args) throws Exception {
        Paging paging = paging(args);
        CmtFetchPart<T> part = Cmt.comments(commentClass, buildCommentsWhere(args, paging.nextId), PAGE_SIZE);
        synchronized (paging) {
            paging.nextId = part.nextCommentId;
            paging.newestId = newestId(part.comments, paging.newestId);
        }
        return new LazyFetchResult<>(Arrays.asList(part.comments), part.hasMore(), false);
    }

    /**
     * After a reconnect: when the newest page reaches the newest comment known, only the comments
     * after it are returned, as a part; otherwise the newest page replaces the list.
     */
    public LazyFetchResult<T> restoreHistory(ChatArgs args) throws Exception {
        CmtFetchPart<T> part = Cmt.comments(commentClass, buildCommentsWhere(args, null), PAGE_SIZE);
        Paging paging = paging(args);
        synchronized (paging) {
            Integer known = paging.newestId;
            boolean reached = false;
            List<T> missed = new ArrayList<>();
            for (T comment : part.comments) {
                if (known != null && comment.id <= known) {
                    reached = true;
                } else {
                    missed.add(comment);
                }
            }
            paging.newestId = newestId(part.comments, known);
            if (reached) return new LazyFetchResult<>(missed, paging.nextId != null, true);
            paging.nextId = part.nextCommentId;
            return new LazyFetchResult<>(Arrays.asList(part.comments), part.hasMore(), false);
        }
    }

    /**
     * Uploads the attachment if there is one, then posts the comment with it. A server error is
     * thrown as a BackgroundException whose data is the server's message.
     */
    public T addComment(AddCommentArgs<N> args) throws Exception {
        try {
            int[] imageIds = null;
            if (args.attachment != null) {
                imageIds = new int[]{Cmt.uploadImage(args.attachment, uploadListener).id};
            }
            return Cmt.addComment(commentClass, args.comment, imageIds, args.accessToken);
        } catch (CmtException e) {
            throw new BackgroundException(e.errors[0].code, e.getMessage(), e);
        }
    }

    public void cancelUpload() {
        Cmt.cancel(uploadListener);
    }

    public N createNewComment() {
        try {
            return newCommentClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void registerListener(Listener<T> listener) {
        listeners.add(listener);
    }

    public void unregisterListener(Listener<T> listener) {
        listeners.remove(listener);
    }

    public void joinRoom(String threadType, String threadName) {
        CmtChat.socket().joinRoom(threadType, threadName);
    }

    /**
     * The thread's comments, from fetchCmtId down (the newest when it is null).
     */
    protected CommentsWhere buildCommentsWhere(@NonNull ChatArgs args, Integer fetchCmtId) {
        return new CommentsWhere().byThreadTypeAndThreadName(args.threadType, args.threadName).fromId(fetchCmtId);
    }

    protected abstract T convertSocketToCmt(CmtSocketComment comment);

    /**
     * Called by the socket on the main thread.
     */
    @Override
    public void onNewComment(CmtSocketComment[] comments) {
        for (CmtSocketComment socketComment : comments) {
            T comment = convertSocketToCmt(socketComment);
            for (Listener<T> listener : listeners) {
                listener.onNewComment(comment);
            }
        }
    }

    private synchronized Paging paging(ChatArgs args) {
        String key = args.threadType + "/" + args.threadName;
        Paging paging = pagings.get(key);
        if (paging == null) {
            paging = new Paging();
            pagings.put(key, paging);
        }
        return paging;
    }

    private static Integer newestId(CmtChatComment[] comments, Integer newest) {
        for (CmtChatComment comment : comments) {
            if (newest == null || comment.id > newest) newest = comment.id;
        }
        return newest;
    }

    private static class Paging {
        /**
         * Where the next older page starts; null when there is none.
         */
        Integer nextId;
        /**
         * The highest comment id loaded; null before the first page.
         */
        Integer newestId;
    }
}
