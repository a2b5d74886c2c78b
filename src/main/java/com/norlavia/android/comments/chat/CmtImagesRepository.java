package com.norlavia.android.comments.chat;

import com.norlavia.android.comments.Cmt;
import com.norlavia.android.comments.entity.CmtAttachViewerImage;
import com.norlavia.android.comments.entity.CmtBaseComment;
import com.norlavia.android.comments.entity.CmtImage;
import com.norlavia.android.comments.entity.CmtImageWithComment;
import com.norlavia.android.comments.entity.CmtImagesNearby;
import com.norlavia.android.comments.util.LazyFetchResult;
import com.norlavia.android.commons.data.BaseLoader;
import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.BackgroundTask;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.loader.MainThreadNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Images of the chat for the attachment viewer. A fetch loads the images around its anchor; the
 * result holds every image known (sorted by comment time) and whether older ones remain. An anchor
 * that is not among the known images starts the list anew, so the list has no gaps.
 */
public abstract class CmtImagesRepository<T extends CmtAttachViewerImage> extends BaseLoader<T, LazyFetchResult<T>> {

    private static final int NEARBY_COUNT = 20;

    /**
     * The comment class of the chat, set by its ChatManager.
     */
    Class<? extends CmtBaseComment> commentClass;

    private final Set<T> images = new HashSet<>();
    private boolean hasMore = true;

    private final LoadCallback<T, LazyFetchResult<T>> callback = new LoadCallback<T, LazyFetchResult<T>>() {
        @Override
        public void onLoading(T anchor) {
            notifyLoading(anchor);
        }

        @Override
        public void onError(T anchor, ErrorInfo errorInfo) {
            notifyError(anchor, errorInfo);
        }

        @Override
        public void onSuccess(T anchor, LazyFetchResult<T> result) {
            notifySuccess(anchor, result);
        }
    };

    public CmtImagesRepository(Class<T> imageClass) {
        super(new MainThreadNotifier());
    }

    protected abstract T newAttachViewerImage(CmtImage image, CmtBaseComment comment);

    @Override
    public void fetch(T anchor) {
        new BackgroundTask<T, LazyFetchResult<T>>(Cmt.getTaskExecutor()) {
            @Override
            protected LazyFetchResult<T> execute(T anchor) throws Exception {
                return load(anchor);
            }
        }.run(anchor, callback);
    }

    @SuppressWarnings("unchecked")
    private LazyFetchResult<T> load(T anchor) throws Exception {
        CmtImagesNearby<? extends CmtImageWithComment<CmtImage, ? extends CmtBaseComment>> nearby =
                Cmt.imagesNearby(commentClass, anchor.image.id, NEARBY_COUNT, NEARBY_COUNT);
        synchronized (images) {
            if (!images.contains(anchor)) images.clear();
            // Only a fetch at the oldest image tells whether older ones remain.
            boolean atOldest = true;
            for (T image : images) {
                if (image.compareTo(anchor) < 0) atOldest = false;
            }
            add(nearby.startImage);
            for (CmtImageWithComment<CmtImage, ? extends CmtBaseComment> item : nearby.left) add(item);
            for (CmtImageWithComment<CmtImage, ? extends CmtBaseComment> item : nearby.right) add(item);
            if (atOldest) hasMore = nearby.left.length == NEARBY_COUNT;
            List<T> items = new ArrayList<>(images);
            Collections.sort(items);
            return new LazyFetchResult<>(items, hasMore, false);
        }
    }

    private void add(CmtImageWithComment<CmtImage, ? extends CmtBaseComment> item) {
        images.add(newAttachViewerImage(item.image, item.comment));
    }
}
