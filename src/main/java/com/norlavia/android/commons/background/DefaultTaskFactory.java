/*
 * Builds DefaultTask instances for the scheduler and hands each one the exception handler given
 * here. That handler receives any failure that is not a BackgroundException.
 */
package com.norlavia.android.commons.background;

import android.support.annotation.Nullable;

import com.norlavia.android.commons.background.cache.Callback;
import com.norlavia.android.commons.error.ExceptionHandler;

public class DefaultTaskFactory implements TaskFactory {

    private final ExceptionHandler exceptionHandler;

    public DefaultTaskFactory(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public <A, V> BackgroundTask<A, V> create(Task<A, V> task, A argument, @Nullable Callback<A, V> callback, TaskScheduler scheduler) {
        return new DefaultTask<>(task, argument, callback, scheduler, exceptionHandler);
    }
}
