/*
 * Calls the push server's register, unregister, subscribe and unsubscribe endpoints with POST
 * requests. Each URL carries the device token and the app token as query parameters, and channel
 * names go in one comma-joined path segment. Every call goes through execute, which sends an empty
 * body through PushClient's OkHttpClient, parses the JSON reply and throws unless its result field
 * is ok, in any case. Debug mode switches the host and scheme and logs each URL without its query.
 * Each call blocks on the network; the sync service calls them from its worker thread.
 */
package com.norlavia.android.pushclient;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class NotificationApi {

    private static final String TAG = PushClient.class.getSimpleName();

    private OkHttpClient httpClient;

    public NotificationApi(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    // register new device token to receive notifications
    public void register(@NonNull String deviceToken, @Nullable String userToken, @Nullable String userProvider, @Nullable Set<String> channels) throws Exception {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(getScheme())
                .host(getHost())
                .addPathSegment("register")
                .addQueryParameter("device_token", deviceToken)
                .addQueryParameter("auth_token", PushClient.getInstance().getAppToken());
        // User auth is sent only when both token and provider are non-null; one without the other
        // is dropped.
        if (userToken != null && userProvider != null) {
            builder.addQueryParameter("user_auth", userToken)
                    .addQueryParameter("user_provider", userProvider);
        }

        HttpUrl url = builder.build();

        execute(url);

        // Channels go in a separate subscribe call after the register request, so a failed
        // registration throws before any subscription is sent.
        if (channels != null && channels.size() != 0) {
            subscribe(deviceToken, channels);
        }
    }

    // unregisters device token
    public void unregister(@NonNull String deviceToken) throws Exception {
        HttpUrl url = new HttpUrl.Builder()
                .scheme(getScheme())
                .host(getHost())
                .addPathSegment("unregister")
                .addQueryParameter("device_token", deviceToken)
                .addQueryParameter("auth_token", PushClient.getInstance().getAppToken())
                .build();

        execute(url);
    }

    // subscribe device to listed channels or add to existing
    public void subscribe(@NonNull String deviceToken, @NonNull Set<String> channels) throws Exception {
        // The template holds the shared query; each batch copies it and appends one path segment
        // of joined channel names.
        HttpUrl template = new HttpUrl.Builder()
                .scheme(getScheme())
                .host(getHost())
                .addPathSegment("subscribe")
                .addQueryParameter("device_token", deviceToken)
                .addQueryParameter("auth_token", PushClient.getInstance().getAppToken())
                .build();

        if (PushClient.getInstance().isDebug()) {
            Log.d(TAG, "subscribing to " + channels.size() + " channels...");
        }

        // send channels in batches of 50
        List<String> batch = new ArrayList<>(50);
        for (String s : channels) {
            batch.add(s);
            // Example: 120 channels are sent as batches of 50 and 50, and the last 20 after the
            // loop. An exception in any batch stops the rest, and the earlier batches have already
            // reached the server.
            if (batch.size() == 50) {
                HttpUrl url = template.newBuilder()
                        .addPathSegment(joinChannels(batch))
                        .build();

                execute(url);

                batch.clear();
            }
        }

        // send remaining subs
        if (batch.size() != 0) {
            HttpUrl url = template.newBuilder()
                    .addPathSegment(joinChannels(batch))
                    .build();

            execute(url);
        }
    }

    /**
     * Unlike subscribe, sends every channel in a single path segment, with no batching.
     */
    public void unsubscribe(@NonNull String deviceToken, @NonNull Set<String> channels) throws Exception {
        HttpUrl url = new HttpUrl.Builder()
                .scheme(getScheme())
                .host(getHost())
                .addPathSegment("unsubscribe")
                .addQueryParameter("device_token", deviceToken)
                .addQueryParameter("auth_token", PushClient.getInstance().getAppToken())
                .addPathSegment(joinChannels(channels))
                .build();

        execute(url);
    }

    /**
     * Joins with commas and no trailing comma, so {a, b, c} gives a,b,c and an empty collection
     * gives an empty string; the order is the collection's iteration order.
     */
    private String joinChannels(Collection<String> channels) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String s : channels) {
            sb.append(s);
            if (i < channels.size() - 1) {
                sb.append(',');
            }
            i++;
        }
        return sb.toString();
    }

    private void execute(HttpUrl url) throws Exception {
        if (PushClient.getInstance().isDebug()) {
            // the query holds the tokens, keep it out of the log
            Log.d(TAG, url.newBuilder().query(null).build().toString());
        }

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse(""), ""))
                .build();

        // Blocks until the reply arrives; a network error throws IOException to the caller, and a
        // reply that is not a JSON object with a result field throws JSONException.
        String response = PushClient.getInstance()
                .getHttpClient().newCall(request).execute()
                .body().string();

        String result = new JSONObject(response).getString("result");

        // Any result other than ok, in any case, becomes an Exception whose message is the whole
        // reply body.
        if (!"ok".equalsIgnoreCase(result)) {
            throw new Exception(response);
        }
    }

    /**
     * Host and scheme both follow the debug flag, so debug requests go to a separate host over
     * plain http.
     */
    private String getHost() {
        return PushClient.getInstance().isDebug() ? "devpush.example" : "push.example";
    }

    private String getScheme() {
        return PushClient.getInstance().isDebug() ? "http" : "https";
    }

}
