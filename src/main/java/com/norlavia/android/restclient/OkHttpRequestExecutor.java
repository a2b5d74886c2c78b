package com.norlavia.android.restclient;

import android.text.TextUtils;

import b.ab;
import b.ac;
import b.ad;
import b.x;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Okhttp implementation of RequestExecutor
 *
 */
public class OkHttpRequestExecutor implements RequestExecutor {

    private final x client;

    public OkHttpRequestExecutor(x client) {
        this.client = client;
    }

    @Override
    public Response execute(RequestData request) throws RequestException {
        ab.a_2 builder = new ab.a_2();
        builder.a(request.url());

        // Headers may be null. Each value in a header's list is added separately, so a name may
        // repeat.
        if (request.headers() != null) {
            for (Map.Entry<String, List<String>> headerEntry : request.headers().entrySet()) {
                for (String headerValue : headerEntry.getValue()) {
                    builder.b(headerEntry.getKey(), headerValue);
                }
            }
        }

        // A non-empty body is sent form-encoded; otherwise the body is null, e.g. for GET.
        if (!TextUtils.isEmpty(request.body())) {
            ac requestBody = ac.create(
                    b.v.a("application/x-www-form-urlencoded"),
                    request.body());

            builder.a(request.method(), requestBody);
        }
        else {
            builder.a(request.method(), (ac) null);
        }

        ab okRequest = builder.a();
        final ad okResponse;
        final String body;

        // Both the call and reading the body can throw IOException, and either one is wrapped in
        // RequestException.
        try {
            okResponse = client.a(okRequest).b();
            body = okResponse.h().string();
        } catch (IOException e) {
            throw new RequestException(e);
        }

        return new SimpleResponse(request, okResponse, body);
    }

}
