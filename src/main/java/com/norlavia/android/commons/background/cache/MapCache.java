/*
 * Keeps a set of callbacks per tag and hands out adapters that relay events to the set for their
 * tag. An adapter looks the set up only when an event arrives, so a callback added after the task
 * started still receives its later events. A set is created on first use of a tag and stays in the
 * map.
 */
package com.norlavia.android.commons.background.cache;

import com.norlavia.android.commons.background.BackgroundError;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MapCache implements Cache {

    private Map<Object, CallbackSet> callbackSets = Collections.synchronizedMap(new HashMap<Object, CallbackSet>());

    @Override
    public <A, V> void addCallback(Object tag, Callback<A, V> callback) {
        final CallbackSet<A, V> callbackSet = getCallbackSet(tag);
        callbackSet.add(callback);
    }

    @Override
    public <A, V> void removeCallback(Object tag, Callback<A, V> callback) {
        final CallbackSet<A, V> callbackSet = getCallbackSet(tag);
        callbackSet.remove(callback);
    }

    @Override
    public <A, V> Callback<A, V> getCallback(Object tag) {
        // Returns a new adapter on each call; it holds the tag, not a snapshot of the current
        // callbacks.
        return new CallbackAdapter<>(this, tag);
    }

    public <A, V> void notifySuccess(Object tag, A arg, V value) {
        final CallbackSet<A, V> callbackSet = getCallbackSet(tag);
        callbackSet.notifySuccess(arg, value);
    }

    public <A> void notifyLoading(Object tag, A arg) {
        final CallbackSet<A, ?> callbackSet = getCallbackSet(tag);
        callbackSet.notifyLoading(arg);
    }

    public <A> void notifyError(Object tag, A arg, BackgroundError error) {
        final CallbackSet<A, ?> callbackSet = getCallbackSet(tag);
        callbackSet.notifyError(arg, error);
    }

    protected <A, V> CallbackSet<A, V> getCallbackSet(Object tag) {
        // Double-checked under this cache's monitor, so two threads meeting a new tag cannot each
        // create a set and lose callbacks added to the one replaced. As a result, removeCallback
        // or an event for an unknown tag leaves an empty set behind.
        CallbackSet callbackSet = callbackSets.get(tag);
        if (callbackSet == null) {
            synchronized (this) {
                callbackSet = callbackSets.get(tag);
                if (callbackSet == null) {
                    callbackSet = new CallbackSet<>();
                    callbackSets.put(tag, callbackSet);
                }
            }
        }

        return callbackSet;
    }

    private static class CallbackAdapter<A, V> implements Callback<A, V> {

        private final MapCache cache;
        private final Object tag;

        public CallbackAdapter(MapCache cache, Object tag) {
            this.cache = cache;
            this.tag = tag;
        }

        @Override
        public void onError(A arg, BackgroundError error) {
            cache.notifyError(tag, arg, error);
        }

        @Override
        public void onSuccess(A arg, V value) {
            cache.notifySuccess(tag, arg, value);
        }

        @Override
        public void onLoading(A arg) {
            cache.notifyLoading(tag, arg);
        }
    }
}
