/*
 * Runs request data synchronously on an OkHttp client. Headers are copied one value per entry, and
 * a non-empty body is sent as a form-encoded request body. The fully read response body is wrapped
 * with the raw response in a SimpleResponse.
 */
package com.norlavia.android.restclient;

import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Okhttp implementation of RequestExecutor
 *
 */
public class OkHttpRequestExecutor implements RequestExecutor {

    private final OkHttpClient client;

    public OkHttpRequestExecutor(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Response execute(RequestData request) throws RequestException {
        Request.Builder builder = new Request.Builder();
        builder.url(request.url());

        if (request.headers() != null) {
            for (Map.Entry<String, List<String>> headerEntry : request.headers().entrySet()) {
                // addHeader rather than header keeps every value of a multi-valued header.
                for (String headerValue : headerEntry.getValue()) {
                    builder.addHeader(headerEntry.getKey(), headerValue);
                }
            }
        }

        // TextUtils.isEmpty is true for both null and an empty string, so either one sends the
        // method with no body.
        if (!TextUtils.isEmpty(request.body())) {
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/x-www-form-urlencoded"),
                    request.body());

            builder.method(request.method(), requestBody);
        }
        else {
            builder.method(request.method(), (RequestBody) null);
        }

        Request okRequest = builder.build();
        final okhttp3.Response okResponse;
        final String body;

        // The body is read to a string inside the try, so an I/O failure during the call or during
        // the read surfaces as a RequestException.
        try {
            okResponse = client.newCall(okRequest).execute();
            body = okResponse.body().string();
        } catch (IOException e) {
            throw new RequestException(e);
        }

        return new SimpleResponse(request, okResponse, body);
    }

}
