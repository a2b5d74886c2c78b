/*
 * Adds a one-slot memory per tag, so an event sent while nobody listens is not lost, as
 * BackgroundCaller.executeOnce relies on. The notify methods store and addCallback replays. Both
 * touch a plain map, so callers serialize them, as SynchronizedCache does.
 */
package com.norlavia.android.commons.background.cache;

import com.norlavia.android.commons.background.BackgroundError;

import java.util.HashMap;
import java.util.Map;

// Keeps the last event for a tag without callbacks and replays it to the next callback added.
public class ResultCache extends MapCache {

    private Map<Object, Result> results = new HashMap<>();

    @Override
    public <A, V> void addCallback(Object tag, Callback<A, V> callback) {
        super.addCallback(tag, callback);

        // Removes rather than gets, so each stored event is replayed once; the replay runs on the
        // thread calling addCallback, not through the main looper.
        final Result result = results.remove(tag);
        if (result != null) {
            switch (result.kind) {
                case Result.SUCCESS:
                    callback.onSuccess((A) result.arg, (V) result.value);
                    break;
                case Result.LOADING:
                    callback.onLoading((A) result.arg);
                    break;
                case Result.ERROR:
                    callback.onError((A) result.arg, result.error);
                    break;
            }
        }
    }

    @Override
    public <A, V> void notifySuccess(Object tag, A arg, V value) {
        final CallbackSet callbackSet = getCallbackSet(tag);
        // The event is stored only when no callback is registered, and a later event replaces an
        // earlier one. For example, loading followed by success with no listener leaves just the
        // success.
        if (callbackSet.size() == 0) {
            results.put(tag, new Result(arg, value));
        }

        callbackSet.notifySuccess(arg, value);
    }

    @Override
    public <A> void notifyError(Object tag, A arg, BackgroundError error) {
        final CallbackSet callbackSet = getCallbackSet(tag);
        if (callbackSet.size() == 0) {
            results.put(tag, new Result(arg, error));
        }

        callbackSet.notifyError(arg, error);
    }

    @Override
    public <A> void notifyLoading(Object tag, A arg) {
        final CallbackSet callbackSet = getCallbackSet(tag);
        if (callbackSet.size() == 0) {
            results.put(tag, new Result(arg));
        }

        callbackSet.notifyLoading(arg);
    }

    private static class Result {

        public static final int SUCCESS = 1;
        public static final int LOADING = 0;
        public static final int ERROR = 2;

        public Object arg;
        public Object value;
        public BackgroundError error;
        /**
         * Tells addCallback which callback method to replay; arg and the matching value or error
         * field hold the payload.
         */
        public final int kind;

        public Result(Object arg, Object value) {
            this.kind = SUCCESS;
            this.arg = arg;
            this.value = value;
        }

        public Result(Object arg, BackgroundError error) {
            this.kind = ERROR;
            this.arg = arg;
            this.error = error;
        }

        public Result(Object arg) {
            this.kind = LOADING;
            this.arg = arg;
        }
    }
}
