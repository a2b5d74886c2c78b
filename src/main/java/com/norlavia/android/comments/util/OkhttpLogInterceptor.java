/*
 * An OkHttp interceptor that writes each call to logcat under one tag. Before the call it logs the
 * request body; it then proceeds down the chain while timing it, and logs one block with the
 * method and URL in encoded and decoded form, the elapsed milliseconds, and the response message,
 * code and body. The response is returned unchanged; its body is buffered in memory so that
 * logging does not consume it.
 */
package com.norlavia.android.comments.util;

import android.util.Log;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * Purpose: Print request/response data to logcat
 */
public class OkhttpLogInterceptor implements Interceptor {

    private static final String TAG = "CMT_LIB_REQ";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RequestBody requestBody = request.body();
        StringBuilder logOutput = new StringBuilder();
        logOutput.append("<---------------------------BEGIN---------------------------------->")
                .append("\n");
        // Both URL lines hold only scheme, host, path and query; port, user info and fragment are
        // left out.
        logOutput.append("Request encoded url: ").append(request.method()).append(" ").append(requestPath(request.url()))
                .append("\n");
        logOutput.append("Request decoded url: ").append(request.method()).append(" ").append(requestDecodedPath(request.url()));
        // The request body goes to logcat in its own entry, ahead of the combined block. It is
        // serialised into a local buffer and decoded with the charset from its content type, or
        // UTF-8.
        if (requestBody != null) {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            Charset charset = UTF8;
            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            Log.d(TAG, buffer.readString(charset));
        }
        // The measured time covers the rest of the chain, including the network call.
        long startNs = System.nanoTime();
        Response response = chain.proceed(request);
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
        ResponseBody responseBody = response.body();
        logOutput.append("\n");
        logOutput.append("Response timeout: ").append(tookMs).append("ms");
        logOutput.append("\n");
        logOutput.append("Response message: ").append(response.message());
        logOutput.append("\n");
        logOutput.append("Response code: ").append(response.code());
        BufferedSource source = responseBody.source();
        // Buffering the whole body lets this code read it from a clone while the returned response
        // can still be read in full.
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        Buffer buffer = source.buffer();
        Charset charset = UTF8;
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            charset = contentType.charset(UTF8);
        }
        // A length of 0 skips the body; -1 (unknown length) still logs whatever was buffered.
        if (responseBody.contentLength() != 0) {
            logOutput.append("\n");
            logOutput.append("Response body: \n").append(buffer.clone().readString(charset));
        }
        Log.d(TAG, logOutput.append("\n").append("<-----------------------------END--------------------------------->").toString());
        return response;
    }

    /**
     * Percent-decodes the path and query with URLDecoder, which also turns '+' into a space; for
     * example, /a%20b?q=x%26y becomes /a b?q=x&y. On any decoding error the placeholder text is
     * returned.
     */
    private String requestDecodedPath(HttpUrl url) {
        String decodedUrl = "Can't decode url";
        try {
            String originalPath = URLDecoder.decode(url.encodedPath(), "UTF-8");
            String originalQuery = url.encodedQuery() != null ? URLDecoder.decode(url.encodedQuery(), "UTF-8") : null;
            decodedUrl = url.scheme() + "://" + url.host() + (originalQuery != null ? originalPath + "?" + originalQuery : originalPath);
        } catch (Exception ignored) {
        }
        return decodedUrl;
    }

    /**
     * Same layout as requestDecodedPath, but left in encoded form.
     */
    private static String requestPath(HttpUrl url) {
        String originalPath = url.encodedPath();
        String originalQuery = url.encodedQuery();
        return url.scheme() + "://" + url.host() + (originalQuery != null ? originalPath + "?" + originalQuery : originalPath);
    }
}
