/*
 * Runs tasks on a fixed thread pool and keeps a map of those still running, keyed by the wrapper's
 * equality. execute drops a request equal to one in flight, while restart submits anyway. Each
 * wrapper removes itself through onTaskFinished when it ends. All three methods share this
 * object's monitor, so a lookup and its put never interleave with a removal.
 */
package com.norlavia.android.commons.background;

import android.support.annotation.Nullable;

import com.norlavia.android.commons.background.cache.Callback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskScheduler implements TaskRunner {

    /**
     * Core and maximum size are equal and the queue is unbounded, so the pool stays at one thread
     * per processor: with 4 processors, a fifth task waits in the queue.
     */
    private static final int corePoolSize = Runtime.getRuntime().availableProcessors();
    private static final int maximumPoolSize = corePoolSize;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    private final Map<Object, Future<?>> futures = new HashMap<>();
    private final TaskFactory taskFactory;
    private ThreadPoolExecutor executor =
            new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 60, keepAliveUnit, new LinkedBlockingQueue<Runnable>());

    public TaskScheduler(TaskFactory taskFactory) {
        this.taskFactory = taskFactory;
    }

    @Override
    public synchronized <A, V> void execute(Task<A, V> task, A argument, @Nullable Callback<A, V> callback) {
        if (task != null) {
            // The wrapper is built before the lookup because its equals and hashCode decide what
            // counts as a duplicate.
            final BackgroundTask bgtask = taskFactory.create(task, argument, callback, this);
            // an equal task that is still running is not submitted again
            if (futures.get(bgtask) == null) {
                final Future<?> future = executor.submit(bgtask);
                futures.put(bgtask, future);
            }
        } else {
            throw new IllegalArgumentException("Background Task can't be null");
        }
    }

    /**
     * Submits even when an equal task is running; the new one takes its place in the map.
     */
    @Override
    public synchronized <A, V> void restart(Task<A, V> task, A argument, @Nullable Callback<A, V> callback) {
        if (task == null) {
            throw new IllegalArgumentException("Background Task can't be null");
        }
        final BackgroundTask bgtask = taskFactory.create(task, argument, callback, this);
        futures.put(bgtask, executor.submit(bgtask));
    }

    synchronized void onTaskFinished(BackgroundTask task) {
        futures.remove(task);
    }
}
