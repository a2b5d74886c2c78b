package com.norlavia.android.restclient;

import b.x;

public class DefaultClient extends ApiClient {

    public DefaultClient(x httpClient) {
        super(new OkHttpRequestExecutor(httpClient), new DefaultRequestBuilderFactory(), new ReflectiveRequestFactory());
    }

    /**
     * Delegates with a new x made by its no-argument constructor.
     */
    public DefaultClient() {
        this(new x());
    }

}
