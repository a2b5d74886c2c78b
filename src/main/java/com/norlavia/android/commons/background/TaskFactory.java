/*
 * Lets the scheduler build its runnable wrapper without knowing the concrete BackgroundTask
 * subclass, which decides equality and failure handling.
 */
package com.norlavia.android.commons.background;

import android.support.annotation.Nullable;

import com.norlavia.android.commons.background.cache.Callback;

public interface TaskFactory {

    <A, V> BackgroundTask<A, V> create(Task<A, V> task, A argument, @Nullable Callback<A, V> callback, TaskScheduler scheduler);
}
