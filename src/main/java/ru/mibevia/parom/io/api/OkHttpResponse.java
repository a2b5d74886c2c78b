/*
 * An immutable holder for the status code, headers and decoded body text of an HTTP response.
 */
package ru.mibevia.parom.io.api;

import com.squareup.okhttp.Headers;

public class OkHttpResponse {
    public final int code;
    public final Headers headers;
    public final String body;

    public OkHttpResponse(int code, Headers headers, String body) {
        this.code = code;
        this.headers = headers;
        this.body = body;
    }
}
