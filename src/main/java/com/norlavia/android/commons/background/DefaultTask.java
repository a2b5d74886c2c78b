/*
 * Standard task built by DefaultTaskFactory. Two instances are equal when their Task objects share
 * a class and their arguments are equal, so the scheduler treats a repeated request as a
 * duplicate. Failures become error events.
 */
package com.norlavia.android.commons.background;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norlavia.android.commons.background.cache.Callback;
import com.norlavia.android.commons.error.ExceptionHandler;

final class DefaultTask<A, V> extends BackgroundTask<A, V> {

    private final ExceptionHandler exceptionHandler;

    public DefaultTask(Task<A, V> task, A argument, @Nullable Callback<A, V> callback, TaskScheduler scheduler, ExceptionHandler exceptionHandler) {
        super(task, argument, callback, scheduler);
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj != null && obj.getClass().equals(getClass())) {
            if (obj == this)
                ret = true;
            else {
                final DefaultTask<?, ?> other = (DefaultTask<?, ?>) obj;
                // The Task instances themselves are not compared, and two null arguments match.
                // Example: two separate instances of one Task class, each with argument 5, are
                // equal.
                ret = other.task.getClass().equals(this.task.getClass()) && (this.argument == null && other.argument == null ||
                        (this.argument != null && this.argument.equals(other.argument)));
            }
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // Hashes the class name, an underscore and the argument's hash, for example "Foo_5", so it
        // agrees with equals; a null argument adds nothing after the underscore.
        return new StringBuilder()
                .append(task.getClass().getName())
                .append("_")
                .append(argument == null ? "" : argument.hashCode()).toString().hashCode();
    }

    @Override
    @NonNull
    public Object getKey() {
        // Returning itself works here because equals and hashCode are overridden above and never
        // call getKey.
        return this;
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (BackgroundException e) {
            Log.e("bg", "", e);
            notifyError(e.bgError);
        } catch (Throwable e) {
            exceptionHandler.onException(e);
            notifyError(new BackgroundError(-1, ""));
        }
    }
}
