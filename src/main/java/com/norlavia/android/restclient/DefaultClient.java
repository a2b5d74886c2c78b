package com.norlavia.android.restclient;

import okhttp3.OkHttpClient;

public class DefaultClient extends ApiClient {

    public DefaultClient(OkHttpClient httpClient) {
        super(new OkHttpRequestExecutor(httpClient), new DefaultRequestBuilderFactory(), new ReflectiveRequestFactory());
    }

    /**
     * Delegates with a new OkHttpClient made by its no-argument constructor.
     */
    public DefaultClient() {
        this(new OkHttpClient());
    }

}
