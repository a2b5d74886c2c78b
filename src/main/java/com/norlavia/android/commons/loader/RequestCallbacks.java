/*
 * Holds the listener interface that receives loading, error and success events for a request
 * identified by its string key.
 */
package com.norlavia.android.commons.loader;

public class RequestCallbacks {
    public interface ResultCallback {
        void onLoading(String key);

        void onError(String key, Object result);

        void onSuccess(String key, Object value);
    }
}
