/*
 * Sends every comments-server call through one shared OkHttpClient and one Gson. A public method
 * builds its url with url(), which always appends the spy_key from spy(), then hands the request
 * and a TypeToken-built reply type to execute(). execute() runs the call synchronously, records
 * the server clock offset from the Date header, and turns HTTP and I/O failures into
 * SilentException. It then checks the success envelope before parsing the typed reply. The static
 * state (config, the cached spy key, remoteOffset) is shared by all callers, and config(Config)
 * must run before every request method, cancel, spy and the context and executor getters, because
 * they all read config.
 */
package com.norlavia.android.comments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.norlavia.android.comments.entity.CmtAddResponse;
import com.norlavia.android.comments.entity.CmtFetchPart;
import com.norlavia.android.comments.entity.CmtFetchResponse;
import com.norlavia.android.comments.entity.CmtImage;
import com.norlavia.android.comments.entity.CmtImageWithComment;
import com.norlavia.android.comments.entity.CmtImagesNearby;
import com.norlavia.android.comments.entity.CmtNewComment;
import com.norlavia.android.comments.entity.CmtNewProfile;
import com.norlavia.android.comments.entity.CmtProfile;
import com.norlavia.android.comments.entity.CmtProfileResponse;
import com.norlavia.android.comments.entity.CmtProfilesResponse;
import com.norlavia.android.comments.entity.CmtResponse;
import com.norlavia.android.comments.entity.CmtUploadImageResponse;
import com.norlavia.android.comments.util.OkhttpLogInterceptor;
import com.norlavia.android.commons.error.SilentException;
import com.norlavia.android.commons.loader.BackgroundExecutor;
import com.norlavia.android.commons.util.Md5Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Static facade of the comments server: configuration, the per-install spy key and the REST calls.
 * Every call throws CmtException for an error reply and
 * SilentException for a transport failure.
 */
public class Cmt {

    private static final String URL_PROD = "https://chat-service.example/api/";
    private static final String URL_DEV = "https://chat-service-dev.example/api/";
    /**
     * Media type of the JSON bodies posted by saveProfile and addComment.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One shared instance is enough because Gson is usable from several threads. Every request
     * body and reply goes through it, so the Transient rule applies to all of them.
     */
    private static final Gson gson = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // A field is skipped only when it carries this package's Transient annotation,
                    // both when writing and when reading.
                    return f.getAnnotation(Transient.class) != null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    // No whole class is ever excluded.
                    return false;
                }
            })
            .create();

    /**
     * Set by config(). Every method that dereferences it fails with a NullPointerException until
     * then.
     */
    private static Config config;
    /**
     * Cached per-install key, filled lazily by spy() under the class lock.
     */
    private static String spy;
    /**
     * Server time minus local time, from the Date header of the last reply; null before any reply.
     */
    private static volatile Long remoteOffset;

    /**
     * Immutable settings, made only through ConfigBuilder.
     */
    public static class Config {
        private final Context context;
        private final String appName;
        private final String baseUrl;
        private final BackgroundExecutor taskExecutor;
        private final OkHttpClient client;

        /**
         * Each Config builds its own OkHttpClient, so all requests made under it share that
         * client's dispatcher, which is what cancel() searches.
         */
        private Config(ConfigBuilder builder) {
            context = builder.context;
            appName = builder.appName;
            baseUrl = builder.dev ? URL_DEV : URL_PROD;
            taskExecutor = builder.taskExecutor;
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            // The interceptor joins the client's chain, so it sees every call that execute()
            // makes.
            if (builder.enableLogging) client.addInterceptor(new OkhttpLogInterceptor());
            this.client = client.build();
        }
    }

    /**
     * Fluent builder whose setters return this. Unset fields keep their defaults: null appName and
     * executor, the production base url and no logging.
     */
    public static class ConfigBuilder {
        private final Context context;
        private String appName;
        private boolean dev;
        private BackgroundExecutor taskExecutor;
        private boolean enableLogging;

        /**
         * Keeps the application context, so a Config does not hold on to an activity that was
         * passed in.
         */
        public ConfigBuilder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Written into every new comment by addComment.
         */
        public ConfigBuilder appName(String appName) {
            this.appName = appName;
            return this;
        }

        /**
         * false, the default, selects the production base url.
         */
        public ConfigBuilder dev(boolean dev) {
            this.dev = dev;
            return this;
        }

        /**
         * Only stored and handed out by getTaskExecutor; no call in this class runs on it.
         */
        public ConfigBuilder taskExecutor(BackgroundExecutor taskExecutor) {
            this.taskExecutor = taskExecutor;
            return this;
        }

        public ConfigBuilder enableLogging(boolean enableLogging) {
            this.enableLogging = enableLogging;
            return this;
        }

        /**
         * Each build makes a new Config with a new OkHttpClient.
         */
        public Config build() {
            return new Config(this);
        }
    }

    /**
     * Replaces the shared configuration. Calls already started keep the client they were made on,
     * and cancel() afterwards only searches the new client.
     */
    public static void config(Config config) {
        Cmt.config = config;
    }

    public static Context getContext() {
        return config.context;
    }

    public static BackgroundExecutor getTaskExecutor() {
        return config.taskExecutor;
    }

    /**
     * Gson that honours SerializedName and skips fields marked {@link Transient}.
     */
    public static Gson getGson() {
        return gson;
    }

    /**
     * The anonymous per-install key (32 hex chars), made once and kept in the preferences.
     */
    public static synchronized String spy() {
        // The preferences are read only on the first call; later calls return the cached field.
        if (spy == null) {
            SharedPreferences prefs = config.context.getSharedPreferences("cmt", Context.MODE_PRIVATE);
            spy = prefs.getString("spy", null);
            if (spy == null) {
                // With no stored key, as on first run or after app data is cleared, a hashed
                // random UUID becomes the key.
                spy = Md5Utils.md5(UUID.randomUUID().toString());
                // apply() writes in the background, but the key is already in the field, so later
                // calls in this process do not wait for the write.
                prefs.edit().putString("spy", spy).apply();
            }
        }
        return spy;
    }

    /**
     * Server time in ms, or -1 while no reply has told it.
     */
    public static long remoteTime() {
        // Read once into a local so that the null check and the sum use the same value while
        // execute() may replace it. For example, an offset of 1500 with a local time of 1,000,000
        // gives 1,001,500.
        Long offset = remoteOffset;
        return offset == null ? -1 : System.currentTimeMillis() + offset;
    }

    public static <T extends CmtProfile> T profileBySpy(Class<T> cls) throws CmtException, SilentException {
        // A GET carrying only spy_key. The parameterized type makes Gson read profile as cls
        // rather than as a map.
        CmtProfileResponse<T> response = execute(new Request.Builder().url(url("profile").build()),
                TypeToken.getParameterized(CmtProfileResponse.class, cls).getType());
        return response.profile;
    }

    public static <T extends CmtProfile> T saveProfile(Class<T> cls, CmtNewProfile profile) throws CmtException, SilentException {
        // Same path as profileBySpy, but POSTed with the new profile as its JSON body.
        CmtProfileResponse<T> response = execute(new Request.Builder().url(url("profile").build())
                        .post(RequestBody.create(JSON, gson.toJson(profile))),
                TypeToken.getParameterized(CmtProfileResponse.class, cls).getType());
        return response.profile;
    }

    public static <T> T[] profiles(Class<T> cls, CmtWhere<T> where, CmtSort sort, int limit) throws CmtException, SilentException {
        // where is sent as encoded JSON: {"regionId":"25"} becomes
        // %7B%22regionId%22%3A%2225%22%7D. addEncodedQueryParameter keeps it from being encoded a
        // second time.
        HttpUrl url = url("profiles")
                .addEncodedQueryParameter("where", encode(where.build()))
                .addQueryParameter("sort", sort.field)
                .addQueryParameter("order", sort.order == 0 ? "desc" : "asc")
                .addQueryParameter("limit", String.valueOf(limit))
                .build();
        // The reply's profiles array is read as elements of cls through the parameterized type.
        CmtProfilesResponse<T> response = execute(new Request.Builder().url(url),
                TypeToken.getParameterized(CmtProfilesResponse.class, cls).getType());
        return response.profiles;
    }

    /**
     * One page of comments, newest first, starting at where's fromId.
     */
    public static <T> CmtFetchPart<T> comments(Class<T> cls, CommentsWhere where, int limit) throws CmtException, SilentException {
        // The builder stays open because the cursor parameter is optional.
        HttpUrl.Builder url = url("comments")
                .addEncodedQueryParameter("where", encode(where.build()))
                .addQueryParameter("limit", String.valueOf(limit));
        // A null fromId leaves the parameter out, so the first page carries no cursor.
        if (where.fromId != null) url.addQueryParameter("fromId", String.valueOf(where.fromId));
        CmtFetchResponse<T> response = execute(new Request.Builder().url(url.build()),
                TypeToken.getParameterized(CmtFetchResponse.class, cls).getType());
        // The page keeps the reply's nextCommentId beside its comments.
        return new CmtFetchPart<>(response.comments, response.nextCommentId);
    }

    /**
     * Number of comments matching the built where with id above afterId (all when it is null).
     */
    public static int commentsCount(String where, Integer afterId) throws CmtException, SilentException {
        // where is a filter string that has already been built, for example by CmtWhere.build(),
        // and is encoded the same way as in comments().
        HttpUrl.Builder url = url("comments/count").addEncodedQueryParameter("where", encode(where));
        if (afterId != null) url.addQueryParameter("afterId", String.valueOf(afterId));
        // CountResponse only adds count to the envelope and is not generic, so a plain class
        // serves as the reply type.
        CountResponse response = execute(new Request.Builder().url(url.build()), CountResponse.class);
        return response.count;
    }

    /**
     * Uploads the image at uri as multipart, reporting progress to listener on the calling thread.
     * The request is tagged with the listener, so {@link #cancel(Object)} with it aborts the upload.
     */
    public static CmtImage uploadImage(Uri uri, final CmtProgressListener listener) throws CmtException, SilentException {
        // The whole file is read into memory first. That way contentLength is known before
        // sending, and writeTo can replay the bytes if it is called again.
        final byte[] data;
        final ContentResolver resolver = config.context.getContentResolver();
        try {
            // A uri that cannot be opened throws an IOException here, which becomes a
            // SilentException just like a transport failure.
            InputStream in = resolver.openInputStream(uri);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                data = out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new SilentException(e);
        }
        String type = resolver.getType(uri);
        // Falls back to image/jpeg when the resolver reports no type.
        final MediaType mediaType = MediaType.parse(type != null ? type : "image/jpeg");
        RequestBody file = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return data.length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Writes in 8192-byte steps and reports progress after each step. A 20,000-byte
                // image reports 8192, 16384 and then 20000, each out of 20000.
                for (int sent = 0; sent < data.length; ) {
                    int count = Math.min(8192, data.length - sent);
                    sink.write(data, sent, count);
                    sent += count;
                    listener.transferred(sent, data.length);
                }
            }
        };
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "image.jpg", file)
                .build();
        CmtUploadImageResponse<CmtImage> response = execute(new Request.Builder().url(url("images").build())
                        .post(body).tag(listener),
                TypeToken.getParameterized(CmtUploadImageResponse.class, CmtImage.class).getType());
        // Only the reply's image is returned; the envelope was already checked by execute().
        return response.image;
    }

    /**
     * Cancels the running or queued requests tagged with tag.
     */
    public static void cancel(Object tag) {
        // Queued calls are searched first, then running ones. Tags are compared by identity, so
        // the very object given to uploadImage is needed, not an equal one.
        for (Call call : config.client.dispatcher().queuedCalls()) {
            if (call.request().tag() == tag) call.cancel();
        }
        for (Call call : config.client.dispatcher().runningCalls()) {
            // Cancelling a running call makes its execute() throw an IOException, which reaches
            // the caller as a SilentException.
            if (call.request().tag() == tag) call.cancel();
        }
    }

    /**
     * Posts a new comment with the uploaded images (may be null) and an access token (may be null)
     * and returns it as the server stored it. os, appName and spy are filled in here.
     */
    public static <T> T addComment(Class<T> cls, CmtNewComment comment, int[] imageIds, String accessToken) throws CmtException, SilentException {
        // These three fields overwrite whatever the caller set, so every comment carries this
        // install's platform, app name and key.
        comment.os = "android";
        comment.appName = config.appName;
        comment.spy = spy();
        // Built as a tree so that imageIds and accessToken can be added as members beside the
        // comment's own fields.
        JsonObject json = gson.toJsonTree(comment).getAsJsonObject();
        // A null argument leaves its member out of the JSON entirely.
        if (imageIds != null) json.add("imageIds", gson.toJsonTree(imageIds));
        if (accessToken != null) json.addProperty("accessToken", accessToken);
        CmtAddResponse<T> response = execute(new Request.Builder().url(url("comments").build())
                        .post(RequestBody.create(JSON, gson.toJson(json))),
                TypeToken.getParameterized(CmtAddResponse.class, cls).getType());
        return response.comment;
    }

    /**
     * Images of the thread around the image imageId: up to left older and up to right newer ones,
     * each with its comment read as commentClass.
     */
    public static <C> CmtImagesNearby<CmtImageWithComment<CmtImage, C>> imagesNearby(Class<C> commentClass, int imageId, int left, int right) throws CmtException, SilentException {
        HttpUrl url = url("images/nearby")
                .addQueryParameter("imageId", String.valueOf(imageId))
                .addQueryParameter("left", String.valueOf(left))
                .addQueryParameter("right", String.valueOf(right))
                .build();
        // The item type CmtImageWithComment<CmtImage, C> is built first and then wrapped in
        // CmtImagesNearby, so Gson reads each comment as commentClass rather than as a map.
        Type item = TypeToken.getParameterized(CmtImageWithComment.class, CmtImage.class, commentClass).getType();
        // The parsed reply itself is returned, not one field of it.
        return execute(new Request.Builder().url(url), TypeToken.getParameterized(CmtImagesNearby.class, item).getType());
    }

    /**
     * The where JSON fully percent-encoded: its braces are not valid in a URL as they stand.
     */
    private static String encode(String where) {
        try {
            // UTF-8 is a charset every Java runtime must support, so the catch only satisfies the
            // checked exception.
            return URLEncoder.encode(where, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpUrl.Builder url(String path) {
        // Every request carries spy_key. Because that goes through the synchronized spy(), the
        // first request may also read the preferences.
        return HttpUrl.parse(config.baseUrl + path).newBuilder().addQueryParameter("spy_key", spy());
    }

    /**
     * Runs the request, notes the server time and reads the reply as type once its envelope says
     * success.
     */
    private static <R> R execute(Request.Builder request, Type type) throws CmtException, SilentException {
        String body;
        try {
            // execute() is synchronous and blocks the calling thread until the reply arrives, so
            // callers run these methods off Android's main thread.
            Response response = config.client.newCall(request.build()).execute();
            try {
                Date date = response.headers().getDate("Date");
                // Updated from every reply that has a Date header, even a failed one. For example,
                // a server clock 2000 ms ahead gives an offset of 2000.
                if (date != null) remoteOffset = date.getTime() - System.currentTimeMillis();
                // A non-2xx status is thrown as an IOException, so it ends up as the same
                // SilentException as a network failure and not as a CmtException.
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                body = response.body().string();
            } finally {
                // Closing in finally releases the connection even when the status check throws.
                response.close();
            }
        } catch (IOException e) {
            throw new SilentException(e);
        }
        // The body is parsed twice: first as the bare envelope to check success, then as the full
        // reply type.
        CmtResponse envelope = gson.fromJson(body, CmtResponse.class);
        // Only a 2xx reply gets this far. There, success=false is still an error and carries the
        // server's error array.
        if (!envelope.success) throw new CmtException(envelope.error);
        return gson.fromJson(body, type);
    }

    /**
     * Reply of comments/count: the envelope plus the count.
     */
    private static class CountResponse extends CmtResponse {
        int count;
    }
}
