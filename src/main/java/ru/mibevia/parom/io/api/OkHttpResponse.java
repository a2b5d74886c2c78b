package ru.mibevia.parom.io.api;

import com.f.a.o;

/**
 * Immutable result; body holds the already decoded text.
 */
public class OkHttpResponse {
    public final int code;
    public final o headers;
    public final String body;

    public OkHttpResponse(int code, o headers, String body) {
        this.code = code;
        this.headers = headers;
        this.body = body;
    }
}
