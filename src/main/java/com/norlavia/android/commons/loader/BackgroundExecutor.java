/*
 * Runs BackgroundTask work on a thread pool and reports each outcome straight to its LoadCallback
 * on the worker thread, not the main thread. submit wraps the task, argument and callback in a
 * TaskRunnable and records it in pendingTasks, keyed by task class and argument. It then hands the
 * FutureTask to the pool. Once the callbacks finish, the runnable removes its own entry, so an
 * equal request can be submitted again.
 */
package com.norlavia.android.commons.loader;

import android.util.Log;

import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.error.ErrorInfoException;
import com.norlavia.android.commons.error.ExceptionHandler;
import com.norlavia.android.commons.error.SilentException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@Deprecated
public class BackgroundExecutor {
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    private final ConcurrentHashMap<TaskRunnable, Future<?>> pendingTasks = new ConcurrentHashMap<>();

    /**
     * The queue is unbounded, so work beyond the three core threads waits in the queue instead of
     * starting extra threads. At most three tasks run at once, and the 120-second keep-alive has
     * no thread to apply to.
     */
    private ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
            3, 5, 120L,
            keepAliveUnit, new LinkedBlockingQueue<Runnable>());

    /**
     * asyncTask must be non-null. Argument and callback are stored as given and only used when the
     * task runs.
     */
    public <A, V> void submit(BackgroundTask<A, V> asyncTask, A argument, LoadCallback<A, V> loadCallback) {
        if (asyncTask == null) {
            throw new IllegalArgumentException("Background Task can't null");
        }
        TaskRunnable<A, V> task = new TaskRunnable<>(asyncTask, argument, loadCallback, this);
        // A task equal to one still pending is dropped, and the new callback never hears of it.
        // The entry goes in before the task can run, so its removal at the end always finds it.
        FutureTask<?> pendingTask = new FutureTask<>(task, null);
        // putIfAbsent returns null only when no equal entry was present, so only the first of
        // several equal submissions is executed.
        if (pendingTasks.putIfAbsent(task, pendingTask) == null) {
            threadPool.execute(pendingTask);
        }
    }

    private void removeTask(TaskRunnable task) {
        pendingTasks.remove(task);
    }

    private static class TaskRunnable<A, V> implements Runnable {
        final LoadCallback<A, V> callback;
        final A argument;
        private final BackgroundTask<A, V> task;
        private final BackgroundExecutor executor;

        TaskRunnable(BackgroundTask<A, V> task, A argument, LoadCallback<A, V> callback, BackgroundExecutor executor) {
            this.task = task;
            this.argument = argument;
            this.callback = callback;
            this.executor = executor;
        }

        /**
         * Equality ignores the callback and the task instance. Two runnables match when their
         * tasks have the same class and their arguments are equal or both null. For example, two
         * separate FooTask instances submitted with argument "a" count as duplicates.
         */
        @Override
        public boolean equals(Object other) {
            return other != null &&
                    (other == this || (other.getClass().equals(this.getClass()) &&
                            task.getClass().equals(((TaskRunnable) other).task.getClass()) && ((argument != null && argument.equals(((TaskRunnable) other).argument))
                            || (argument == null && ((TaskRunnable) other).argument == null))));
        }

        /**
         * The hash is built from the task's canonical class name, "_" and the argument's hash, so
         * runnables that are equal by equals also share a hash.
         */
        @Override
        public int hashCode() {
            return new StringBuilder().append(task.getClass().getCanonicalName()).append("_")
                    .append(argument == null ? "" : argument.hashCode()).toString().hashCode();
        }

        @Override
        public void run() {
            try {
                // onLoading and onSuccess run inside the try. If either throws, the exception is
                // handled like a task failure and reported to onError.
                callback.onLoading(argument); //notify Loading
                V result = task.execute(argument);
                callback.onSuccess(argument, result);
            } catch (ErrorInfoException error) {
                Log.d("BACKGROUND_TASK_ERROR", "Trace: ", error);
                callback.onError(argument, error.errorInfo);
            } catch (SilentException error) {
                Log.d("BACKGROUND_TASK_ERROR", "Trace: ", error);
                callback.onError(argument, new ErrorInfo(11, ""));
            } catch (Exception error) {
                Log.d("BACKGROUND_TASK_ERROR", "Trace: ", error);
                ExceptionHandler.hook(error);
                callback.onError(argument, new ErrorInfo(12, ""));
            }
            executor.removeTask(this);
        }
    }

}
