package com.norlavia.android.restclient;

import android.support.annotation.NonNull;

/**
 * Interface for user code, allowing to modify {@param request}
 *
 * Used in ApiClient.send(Object), before executor.execute
 */
public interface RequestInterceptor {

    /**
     * The returned value replaces the request for later interceptors and the executor.
     */
    @NonNull RequestData intercept(@NonNull RequestData request);

}
