package com.norlavia.android.commons.background;

import android.support.annotation.Nullable;

import com.norlavia.android.commons.background.cache.Callback;

/**
 * Starts a task in the background. The callback may be null when nobody listens.
 */
public interface TaskRunner {

    <A, V> void execute(Task<A, V> task, A argument, @Nullable Callback<A, V> callback);

    /**
     * Like execute, but starts the task even when an equal one is still running.
     */
    <A, V> void restart(Task<A, V> task, A argument, @Nullable Callback<A, V> callback);
}
