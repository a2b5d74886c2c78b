/*
 * Process-wide entry point that holds the push configuration and starts syncs. The app builds it
 * through Builder and installs it with setInstance; the other classes read it back through
 * getInstance, so it must be installed before any sync runs. Each public call that changes auth or
 * channels first records the change in the state store, then starts the sync service, which sends
 * pending changes to the server. A sync also starts each time any activity of the app resumes.
 */
package com.norlavia.android.pushclient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlavia.android.commons.ApplicationHolder;

import okhttp3.OkHttpClient;

@SuppressWarnings("unused")
public class PushClient {

    private static final String TAG = PushClient.class.getSimpleName();

    /**
     * volatile, so a client installed on one thread is seen by the sync service's worker thread.
     */
    private volatile static PushClient instance;

    /**
     * Building a client does not install it; until this is called, getInstance returns null.
     */
    public static void setInstance(PushClient instance) {
        PushClient.instance = instance;
    }

    public static PushClient getInstance() {
        return instance;
    }

    private PushStateStore store;
    private PushPreferences prefs;

    private TokenListener listener;
    private String releaseToken;
    private String debugToken;
    private String senderId;
    private boolean debug;
    private OkHttpClient httpClient;
    private AuthTokenProvider authTokenProvider;
    private Class<? extends PushSyncService> syncServiceClass;

    private PushClient(Builder builder) {
        ApplicationHolder.setApplication((Application) builder.context.getApplicationContext());
        // Both read their preferences through the application set just above.
        store = new PushStateStore(this);
        prefs = new PushPreferences();

        releaseToken = builder.releaseToken;
        debugToken = builder.debugToken;
        senderId = builder.senderId;
        debug = builder.debug;
        // Falls back to a default OkHttpClient and to PushSyncService itself when no client or
        // service class was given.
        httpClient = builder.httpClient == null ? new OkHttpClient() : builder.httpClient;
        authTokenProvider = builder.authTokenProvider;
        syncServiceClass = builder.syncServiceClass == null ? PushSyncService.class : builder.syncServiceClass;

        // All three values are required, even though only one app token is used in each mode.
        // Checked before the callbacks are registered, so a refused client leaves none behind.
        if (TextUtils.isEmpty(releaseToken) || TextUtils.isEmpty(debugToken) || TextUtils.isEmpty(senderId)) {
            throw new IllegalArgumentException();
        }

        ApplicationHolder.requireApplication()
                .registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Every resumed activity triggers a sync, so changes left by a failed run
                        // are retried the next time the app comes to the front.
                        startSync();
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
    }

    /**
     * The change is stored before the service starts, so the sync finds it when it pulls pending
     * changes.
     */
    public void updateAuth(String token, String provider, String... channels) {
        store.setAuthAndChannels(token, provider, channels);
        startSync();
    }

    public void addChannels(String... channels) {
        store.addChannels(channels);
        startSync();
    }

    public void removeChannels(String... channels) {
        store.removeChannels(channels);
        startSync();
    }

    /**
     * startService queues an intent for the IntentService; repeated calls run one after another on
     * its worker thread, and each run pulls whatever is pending at that moment.
     */
    public void startSync() {
        ApplicationHolder.requireApplication().startService(new Intent(ApplicationHolder.getApplication(),
                syncServiceClass));
    }

    public AuthTokenProvider getAuthTokenProvider() {
        return authTokenProvider;
    }

    /**
     * Sent as the auth_token query parameter on every server call, so the mode decides which app
     * token the server sees.
     */
    public String getAppToken() {
        return debug ? debugToken : releaseToken;
    }

    public String getSenderId() {
        return senderId;
    }

    public boolean isDebug() {
        return debug;
    }

    public TokenListener getListener() {
        return listener;
    }

    PushPreferences getPushPreferences() {
        return prefs;
    }

    PushStateStore getStore() {
        return store;
    }

    OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Collects the configuration; sender ID, release token and debug token must all be non-empty,
     * or build throws IllegalArgumentException.
     */
    public static class Builder {
        private String releaseToken;
        private String debugToken;
        private String senderId;
        private boolean debug;
        private OkHttpClient httpClient;
        private AuthTokenProvider authTokenProvider;
        private Class<? extends PushSyncService> syncServiceClass;

        private Context context;

        /**
         * The client takes the application context from this context, so any context of the app
         * will do.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSenderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder setReleaseToken(String releaseToken) {
            this.releaseToken = releaseToken;
            return this;
        }

        public Builder setDebugToken(String debugToken) {
            this.debugToken = debugToken;
            return this;
        }

        public Builder setAuthTokenProvider(AuthTokenProvider authTokenProvider) {
            this.authTokenProvider = authTokenProvider;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public PushClient build() {
            return new PushClient(this);
        }
    }
}
