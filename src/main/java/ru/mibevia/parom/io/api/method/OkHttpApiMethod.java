/*
 * Runs one synchronous HTTP call. execute builds a fresh client and the subclass's request, adds a
 * gzip Accept-Encoding header, and sends the request. It then checks the response with
 * isResponseSuccessful and reads the body with consumeResponse. Subclasses may override the
 * success check, the body reading and the client creation. Both unsuccessful responses and
 * IOExceptions come out of execute as SilentException.
 */
package ru.mibevia.parom.io.api.method;

import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.norlavia.android.commons.error.SilentException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import ru.mibevia.parom.io.api.OkHttpResponse;
import ru.mibevia.parom.util.Utils;

public abstract class OkHttpApiMethod implements ApiMethod<OkHttpResponse> {
    private static final String TAG = OkHttpApiMethod.class.getSimpleName();

    public static final MediaType TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");

    /**
     * Sends the request synchronously and returns the response.
     * Unsuccessful responses and I/O errors are reported as {@link SilentException}.
     */
    @Override
    public OkHttpResponse execute() throws SilentException {
        // Each call gets a new client with a 10 second connect timeout, so no client state is
        // shared between calls.
        final OkHttpClient client = makeNewClient();
        final Request request = makeNewRequest()
            .header("Accept-Encoding", "gzip")
            .build();

        try {
            final Response response = client
                .newCall(request)
                .execute();

            if (!isResponseSuccessful(response)) {
                // contentLength is -1 when the length is unknown, so such bodies are logged too;
                // only an explicit zero length is skipped. The logged body is read as is, without
                // unzipping.
                if (response.body().contentLength() != 0) {
                    Log.e(TAG, "body: " + response.body().string());
                }
                throw new SilentException(
                    "Unexpected response code: " + response.code() + " for url=" + request.urlString()
                );
            }
            return consumeResponse(response);

        } catch (IOException e) {
            throw new SilentException(e);
        }
    }

    protected boolean isResponseSuccessful(Response response) {
        return response.isSuccessful();
    }

    /**
     * Creates the builder of the request to send; called from {@link #execute()}.
     *
     * @return request builder
     */
    protected abstract Request.Builder makeNewRequest();

    protected OkHttpResponse consumeResponse(Response response) throws IOException {
        final String responseStr;

        // The "" default sends a response with no Content-Encoding header to the plain branch
        // without a null check.
        if (response.header("Content-Encoding", "").equals("gzip")) {
            final GZIPInputStream gzip = new GZIPInputStream(
                new BufferedInputStream(response.body().byteStream())
            );
            try {
                responseStr = Utils.readStringFromStream(gzip);
            } finally {
                // Closing the gzip stream also closes the response body stream it wraps, even when
                // reading fails.
                gzip.close();
            }
        } else {
            responseStr = response.body().string();
        }

        return new OkHttpResponse(response.code(), response.headers(), responseStr);
    }

    protected OkHttpClient makeNewClient() {
        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        return client;
    }
}
