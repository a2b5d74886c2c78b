/*
 * Holds headers, URL, body and method exactly as given, for the executor and interceptors to read.
 * There are no setters, and the header map is stored by reference, not copied.
 */
package com.norlavia.android.restclient;

import java.util.List;
import java.util.Map;

/**
 * Default immutable container for http request data
 *
 */
public class SimpleRequestData implements RequestData {

    private Map<String, List<String>> headers;
    private String body;
    private String method;
    private String url;

    /**
     * Argument order is headers, url, body, method, which differs from the field order.
     */
    public SimpleRequestData(Map<String, List<String>> headers, String url, String body, String method) {
        this.headers = headers;
        this.url = url;
        this.body = body;
        this.method = method;
    }

    @Override
    public Map<String, List<String>> headers() {
        return headers;
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public String method() {
        return method;
    }

    @Override
    public String body() {
        return body;
    }

}
