/*
 * Wraps the request data, the raw OkHttp response and its body string, which is read before
 * construction; getBody returns that stored string.
 */
package com.norlavia.android.restclient;

/**
 * Base immutable implementation of Response
 */
public class SimpleResponse implements Response {

    private final RequestData request;
    private final okhttp3.Response rawResponse;
    private final String body;

    public SimpleResponse(RequestData request, okhttp3.Response rawResponse, String body) {
        this.request = request;
        this.rawResponse = rawResponse;
        this.body = body;
    }

    @Override
    public String getBody() {
        return body;
    }

}
