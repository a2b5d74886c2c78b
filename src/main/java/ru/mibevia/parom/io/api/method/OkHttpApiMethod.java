package ru.mibevia.parom.io.api.method;

import android.util.Log;

import com.f.a.r;
import com.f.a.s;
import com.f.a.v;
import com.f.a.x;
import com.norlavia.android.commons.error.SilentException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import ru.mibevia.parom.io.api.OkHttpResponse;
import ru.mibevia.parom.util.Utils;

public abstract class OkHttpApiMethod implements ApiMethod<OkHttpResponse> {
    private static final String TAG = OkHttpApiMethod.class.getSimpleName();

    public static final r TYPE_JSON = r.a("application/json; charset=utf-8");
    public static final r MEDIA_TYPE_STREAM = r.a("application/octet-stream");

    /**
     * Sends the request synchronously and returns the response.
     * Unsuccessful responses and I/O errors are reported as {@link SilentException}.
     */
    @Override
    public OkHttpResponse execute() throws SilentException {
        final s client = makeNewClient();
        final v request = makeNewRequest()
            .a("Accept-Encoding", "gzip")
            .c();

        try {
            final x response = client
                .a(request)
                .a();

            // Subclasses can widen what counts as success by overriding isResponseSuccessful.
            if (!isResponseSuccessful(response)) {
                if (response.h().b() != 0) {
                    Log.e(TAG, "body: " + response.h().f());
                }
                throw new SilentException(
                    "Unexpected response code: " + response.c() + " for url=" + request.c()
                );
            }
            return consumeResponse(response);

        } catch (IOException e) {
            // I/O failures are wrapped, so callers only handle SilentException.
            throw new SilentException(e);
        }
    }

    protected boolean isResponseSuccessful(x response) {
        return response.d();
    }

    /**
     * Creates the builder of the request to send; called from {@link #execute()}.
     *
     * @return request builder
     */
    protected abstract v.a_2 makeNewRequest();

    protected OkHttpResponse consumeResponse(x response) throws IOException {
        final String responseStr;

        // The "" default avoids a null comparison when the header is absent.
        if (response.a("Content-Encoding", "").equals("gzip")) {
            final GZIPInputStream gzip = new GZIPInputStream(
                new BufferedInputStream(response.h().d())
            );
            try {
                responseStr = Utils.readStringFromStream(gzip);
            } finally {
                gzip.close();
            }
        } else {
            responseStr = response.h().f();
        }

        return new OkHttpResponse(response.c(), response.g(), responseStr);
    }

    protected s makeNewClient() {
        // A new client is built for every execute() call.
        final s client = new s();
        client.a(10, TimeUnit.SECONDS);
        return client;
    }
}
