/*
 * Wraps a cache so that registration, removal and every event sent through the callbacks it hands
 * out run under one lock. This keeps ResultCache's store and replay steps from interleaving across
 * threads.
 */
package com.norlavia.android.commons.background.cache;

import com.norlavia.android.commons.background.BackgroundError;

public class SynchronizedCache implements Cache {

    /**
     * One private lock per wrapper, shared with its SynchronizedCallback instances through the
     * inner class.
     */
    private final Object lock = new Object();

    private final Cache delegate;

    public SynchronizedCache(Cache delegate) {
        this.delegate = delegate;
    }

    @Override
    public <A, V> void addCallback(Object tag, Callback<A, V> callback) {
        synchronized (lock) {
            delegate.addCallback(tag, callback);
        }
    }

    @Override
    public <A, V> void removeCallback(Object tag, Callback<A, V> callback) {
        synchronized (lock) {
            delegate.removeCallback(tag, callback);
        }
    }

    @Override
    public <A, V> Callback<A, V> getCallback(Object tag) {
        synchronized (lock) {
            // The wrapped callback takes the same lock as the cache, so listener code runs while
            // holding it. A listener that calls back into this cache on the same thread re-enters
            // the lock, since Java monitors are reentrant.
            return new SynchronizedCallback<>(delegate.getCallback(tag));
        }
    }

    private class SynchronizedCallback<A, V> implements Callback<A, V> {

        private final Callback<A, V> delegate;

        public SynchronizedCallback(Callback<A, V> delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onError(A arg, BackgroundError error) {
            synchronized (lock) {
                delegate.onError(arg, error);
            }
        }

        @Override
        public void onSuccess(A arguemnt, V value) {
            synchronized (lock) {
                delegate.onSuccess(arguemnt, value);
            }
        }

        @Override
        public void onLoading(A argument) {
            synchronized (lock) {
                delegate.onLoading(argument);
            }
        }
    }
}
