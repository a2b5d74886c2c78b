/*
 * Runnable wrapper that the scheduler runs for each Task. execute lowers the thread to background
 * priority, runs the task, and posts loading and then success to the callback on the main thread.
 * It always reports back to the scheduler, so the wrapper leaves the running map. Subclasses
 * supply the key that decides which wrappers count as equal, and a run method that handles
 * failures.
 */
package com.norlavia.android.commons.background;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norlavia.android.commons.background.cache.Callback;

public abstract class BackgroundTask<A, V> implements Runnable {

    protected final Callback<A, V> callback;
    protected final Task<A, V> task;
    protected final A argument;
    protected final TaskScheduler scheduler;

    private final Handler handler;

    public BackgroundTask(Task<A, V> task, A argument, @Nullable Callback<A, V> callback, TaskScheduler scheduler) {
        this.task = task;
        this.argument = argument;
        this.callback = callback;
        this.scheduler = scheduler;
        // Bound to the main looper, so every callback runs on the main thread in posting order,
        // whatever thread builds or runs the task.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * An exception from the task skips the success post and propagates to the subclass's run. The
     * finally block still notifies the scheduler, so it forgets the task even on failure, and does
     * so before a subclass can post an error.
     */
    public final void execute() throws Exception {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            notifyLoading();
            notifySuccess(task.run(argument));
        } finally {
            scheduler.onTaskFinished(this);
        }
    }

    /**
     * Equal only for the same runtime class and equal keys, which lets the scheduler recognise a
     * duplicate.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj != null) {
            if (obj == this)
                ret = true;
            else if (obj.getClass().equals(getClass())) {
                final BackgroundTask<?, ?> other = (BackgroundTask<?, ?>) obj;
                ret = getKey().equals(other.getKey());
            }
        }
        return ret;
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @NonNull
    public abstract Object getKey();

    protected void notifyLoading() {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoading(argument);
                }
            });
        }
    }

    protected void notifySuccess(final V value) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(argument, value);
                }
            });
        }
    }

    protected void notifyError(final BackgroundError error) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(argument, error);
                }
            });
        }
    }
}
