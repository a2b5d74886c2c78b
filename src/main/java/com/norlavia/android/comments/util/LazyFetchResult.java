package com.norlavia.android.comments.util;

import java.util.List;

/**
 * One loaded part of a list: its items, whether older items remain on the server, and whether the
 * items add to those already shown (isPart) rather than replace them.
 */
public class LazyFetchResult<T> {
    public final List<T> items;
    public final boolean hasMore;
    public final boolean isPart;

    public LazyFetchResult(List<T> items, boolean hasMore, boolean isPart) {
        this.items = items;
        this.hasMore = hasMore;
        this.isPart = isPart;
    }
}
