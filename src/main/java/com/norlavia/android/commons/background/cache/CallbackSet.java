/*
 * Set of callbacks that are notified in turn. Being a HashSet, it keeps only one of two equal
 * callbacks, and the notification order is unspecified.
 */
package com.norlavia.android.commons.background.cache;

import com.norlavia.android.commons.background.BackgroundError;

import java.util.HashSet;
import java.util.Set;

public class CallbackSet<A, V> {

    protected final Set<Callback<A, V>> callbacks = new HashSet<>();

    public void add(Callback<A, V> callback) {
        callbacks.add(callback);
    }

    public void remove(Callback<A, V> callback) {
        callbacks.remove(callback);
    }

    public void notifySuccess(A arg, V value) {
        // Callbacks must not add to or remove from this set from inside a notification, since the
        // HashSet iterator fails fast.
        for (Callback<A, V> callback : callbacks) {
            callback.onSuccess(arg, value);
        }
    }

    public void notifyError(A arg, BackgroundError error) {
        for (Callback<A, V> callback : callbacks) {
            callback.onError(arg, error);
        }
    }

    public void notifyLoading(A arg) {
        for (Callback<A, V> callback : callbacks) {
            callback.onLoading(arg);
        }
    }

    public int size() {
        return callbacks.size();
    }
}
