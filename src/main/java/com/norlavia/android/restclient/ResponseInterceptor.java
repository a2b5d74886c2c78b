package com.norlavia.android.restclient;

import android.support.annotation.NonNull;

/**
 * Interface for user code, allowing to modify {@param response}
 *
 * Used in ApiClient.send(Object), after executor.execute(RequestData)
 */
public interface ResponseInterceptor {

    /**
     * The returned value replaces the response for later interceptors and the caller.
     */
    @NonNull Response intercept(@NonNull Response response);

}
