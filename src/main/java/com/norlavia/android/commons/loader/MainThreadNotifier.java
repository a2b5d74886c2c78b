/*
 * Delivers loading, success and error events to a set of LoadCallback listeners on the main
 * thread. Each post method wraps its data in a NotifyRunnable and queues it on a Handler bound to
 * the main Looper. Listeners therefore run later, in posting order, not on the caller's thread.
 * The set is read when the runnable runs, so listeners added or removed after posting are seen.
 */
package com.norlavia.android.commons.loader;

import android.os.Handler;
import android.os.Looper;

import com.norlavia.android.commons.error.ErrorInfo;

import java.util.Set;

/**
 * <code>LoadCallback</code> evaluates in main thread using handler.
 */
@Deprecated
public class MainThreadNotifier {
    /**
     * Bound to the main Looper explicitly, so a notifier can be constructed on any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <A, V> void postError(Set<LoadCallback<A, V>> listeners, A argument, ErrorInfo errorInfo) {
        mainHandler.post(new NotifyRunnable<>(listeners, argument, errorInfo));
    }

    public <A, V> void postSuccess(Set<LoadCallback<A, V>> listeners, A argument, V value) {
        mainHandler.post(new NotifyRunnable<>(listeners, argument, value));
    }

    public <A, V> void postLoading(Set<LoadCallback<A, V>> listeners, A argument) {
        mainHandler.post(new NotifyRunnable<>(listeners, argument));
    }

    private static class NotifyRunnable<A, V> implements Runnable {
        private final Set<LoadCallback<A, V>> listeners;
        private final A argument;
        private final V value;
        private final ErrorInfo error;

        NotifyRunnable(Set<LoadCallback<A, V>> listeners, A argument) {
            this(listeners, argument, null, null);
        }

        NotifyRunnable(Set<LoadCallback<A, V>> listeners, A argument, V value) {
            this(listeners, argument, value, null);
        }

        NotifyRunnable(Set<LoadCallback<A, V>> listeners, A argument, ErrorInfo error) {
            this(listeners, argument, null, error);
        }

        /**
         * The other three constructors delegate here, leaving whichever of value and error they do
         * not take as null.
         */
        NotifyRunnable(Set<LoadCallback<A, V>> listeners, A argument, V value, ErrorInfo error) {
            this.listeners = listeners;
            this.argument = argument;
            this.value = value;
            this.error = error;
        }

        @Override
        public void run() {
            // The kind of event is inferred from the fields. A non-null value means success,
            // otherwise a non-null error means error, otherwise loading.
            if (value != null) {
                for (LoadCallback<A, V> listener : listeners) {
                    listener.onSuccess(argument, value);
                }
            } else if (error != null) {
                for (LoadCallback<A, V> listener : listeners) {
                    listener.onError(argument, error);
                }
            } else {
                for (LoadCallback<A, V> listener : listeners) {
                    listener.onLoading(argument);
                }
            }

        }
    }

}
