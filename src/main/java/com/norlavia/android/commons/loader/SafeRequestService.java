/*
 * Wraps the subclass's handleSafe so that any exception it throws is posted as an error for the
 * current request key, with the exception itself as the result.
 */
package com.norlavia.android.commons.loader;

import android.os.Bundle;
import android.util.Log;

import com.norlavia.android.commons.error.SilentException;

public abstract class SafeRequestService extends RequestService {
    public SafeRequestService(String name) {
        super(name);
    }

    @Override
    protected void handle(Bundle params) {
        try {
            handleSafe(params);
        } catch (SilentException e) {
            Log.e(EXTRA_REQUEST_KEY, e.getMessage(), e);
            error(e);
        } catch (Exception uncaught) {
            Log.e(EXTRA_REQUEST_KEY, "unknown exception", uncaught);
            onException(uncaught);
            error(uncaught);
        }
    }

    /**
     * основной код запроса выполняется здесь
     */
    protected abstract void handleSafe(Bundle params) throws Exception;
}
