package com.norlavia.android.comments.util;

import android.util.Log;

import b.ab;
import b.ac;
import b.ad;
import b.ae;
import b.t;
import b.u;
import b.v;

import c.c_2;
import c.e;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * Purpose: Print request/response data to logcat
 */
public class OkhttpLogInterceptor implements u {

    private static final String TAG = "CMT_LIB_REQ";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public ad intercept(a_2 chain) throws IOException {
        ab request = chain.a();
        ac requestBody = request.d();
        StringBuilder logOutput = new StringBuilder();
        logOutput.append("<---------------------------BEGIN---------------------------------->")
                .append("\n");
        logOutput.append("Request encoded url: ").append(request.b()).append(" ").append(requestPath(request.a()))
                .append("\n");
        logOutput.append("Request decoded url: ").append(request.b()).append(" ").append(requestDecodedPath(request.a()));
        if (requestBody != null) {
            c_2 buffer = new c_2();
            requestBody.writeTo(buffer);
            Charset charset = UTF8;
            v contentType = requestBody.contentType();
            if (contentType != null) {
                charset = contentType.a(UTF8);
            }
            Log.d(TAG, buffer.a(charset));
        }
        long startNs = System.nanoTime();
        ad response = chain.a(request);
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
        ae responseBody = response.h();
        logOutput.append("\n");
        logOutput.append("Response timeout: ").append(tookMs).append("ms");
        logOutput.append("\n");
        logOutput.append("Response message: ").append(response.e());
        logOutput.append("\n");
        logOutput.append("Response code: ").append(response.c());
        e source = responseBody.source();
        source.b(Long.MAX_VALUE); // Buffer the entire body.
        c_2 buffer = source.b();
        Charset charset = UTF8;
        v contentType = responseBody.contentType();
        if (contentType != null) {
            charset = contentType.a(UTF8);
        }
        if (responseBody.contentLength() != 0) {
            logOutput.append("\n");
            logOutput.append("Response body: \n").append(buffer.v().a(charset));
        }
        Log.d(TAG, logOutput.append("\n").append("<-----------------------------END--------------------------------->").toString());
        return response;
    }

    private String requestDecodedPath(t url) {
        String decodedHost = "Can't decode url";
        try {
            String originalPath = URLDecoder.decode(url.i(), "UTF-8");
            String originalQuery = url.l() != null ? URLDecoder.decode(url.l(), "UTF-8") : null;
            decodedHost = url.c() + "://" + url.g() + (originalQuery != null ? originalPath + "?" + originalQuery : originalPath);
        } catch (Exception ignored) {
        }
        return decodedHost;
    }

    private static String requestPath(t url) {
        String originalPath = url.i();
        String originalFragment = url.l();
        return url.c() + "://" + url.g() + (originalFragment != null ? originalPath + "?" + originalFragment : originalPath);
    }
}
