/*
 * Sets up the application process once in onCreate and then serves as the process-wide access
 * point for shared services. onCreate registers this object with ApplicationHolder so getInstance
 * works, installs the exception logger, and configures the comments and chat libraries with the
 * background executor. It also sets up the push client and version tracker, then starts tracking
 * the resumed activity. The map and gas HTTP clients and the location repository are built on
 * first request and reused, so later callers get the same instances.
 */
package ru.mibevia.parom;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.norlavia.android.comments.Cmt;
import com.norlavia.android.comments.chat.CmtChat;
import com.norlavia.android.commons.ApplicationHolder;
import com.norlavia.android.commons.error.ExceptionHandler;
import com.norlavia.android.commons.loader.BackgroundExecutor;
import com.norlavia.android.emoji.EmojiConfig;
import com.norlavia.android.pushclient.AuthTokenProvider;
import com.norlavia.android.pushclient.PushClient;
import com.norlavia.android.versiontracker.DefaultNotificationFactory;
import com.norlavia.android.versiontracker.VersionTracker;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.mibevia.parom.interact.client.GasEndpoint;
import ru.mibevia.parom.interact.client.MapEndpoint;
import ru.mibevia.parom.io.service.GcmService;
import ru.mibevia.parom.manager.ChatManagerImpl;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.cmt.CmtSocketCounter;
import ru.mibevia.parom.model.repository.StandardLocationRepository;
import ru.mibevia.parom.util.EmptyResponseBodyConverterFactory;

public class App extends Application {

    /**
     * Created in onCreate and shared with the comments library and with every caller of
     * getExecutor; null before onCreate runs.
     */
    private BackgroundExecutor backgroundTaskExecutor;
    private StandardLocationRepository locationRepository;
    /**
     * Non-null only between an activity's onResume and onPause, as set by the lifecycle callbacks
     * registered in onCreate.
     */
    @Nullable private Activity currentActivity;

    private MapEndpoint mapEndpoint;
    private GasEndpoint gasEndpoint;

    /**
     * Casts whatever ApplicationHolder holds, so it relies on onCreate having already called
     * setApplication.
     */
    public static App getInstance() {
        return (App) ApplicationHolder.getApplication();
    }

    @Override public void onCreate() {
        super.onCreate();

        // Done first so that getInstance works for code run during the remaining setup.
        ApplicationHolder.setApplication(this);
        EmojiConfig.init(this);

        // Each exception passed to the shared handler is written to the Android log and, when the
        // crash-reporting flag is on, also sent to Crashlytics as a non-fatal report.
        ExceptionHandler.setInstance(new ExceptionHandler() {
            @Override
            public void onException(Throwable e) {
                Log.e(App.class.getSimpleName(), "", e);
                if (BuildConfig.FABRIC_ENABLED) {
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            }
        });

        getSystemService(Context.CONNECTIVITY_SERVICE);
        if (BuildConfig.FABRIC_ENABLED) {
            io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        }
        // Must exist before the comments config below, which receives it.
        backgroundTaskExecutor = new BackgroundExecutor();

        Cmt.ConfigBuilder configBuilder = new Cmt.ConfigBuilder(this);

        configBuilder
                .appName("Крым Паром")
                .dev(BuildConfig.CMT_DEV)
                .taskExecutor(backgroundTaskExecutor)
                .enableLogging(BuildConfig.DEBUG);

        Cmt.config(configBuilder.build());
        // Chat gets its own config with the socket enabled and logging always off, while the
        // comments config above logs only in debug builds.
        CmtChat.config(new CmtChat.ConfigBuilder()
                        .chatManager(new ChatManagerImpl())
                        .enableSocket(true)
                        .dev(BuildConfig.CMT_DEV)
                        .enableLogging(false)
                        .providerAuthority("ru.mibevia.parom.cmtprovider")
                        .build()
        );

        CmtChat.socket().registerListener(new CmtSocketCounter());

        String debugToken = "PUSH_DEBUG_TOKEN";
        String releaseToken = "PUSH_RELEASE_TOKEN";
        // Built with separate debug and release tokens but debug mode off, plus an auth provider
        // the client calls for a token.
        PushClient.setInstance(new PushClient.Builder(this)
                .setReleaseToken(releaseToken)
                .setDebugToken(debugToken)
                .setSenderId("GCM_SENDER_ID")
                .setDebug(false).setAuthTokenProvider(new AuthTokenProvider() {

                    @Nullable
                    @Override
                    public String getAuthToken() {
                        // If the profile refresh throws, the provider returns null and skips
                        // Cmt.spy; otherwise Cmt.spy supplies the token.
                        try {
                            ChatManagerImpl.getInstance().refreshProfileIfNeed();
                        } catch (Exception ignored) {
                            return null;
                        }
                        return Cmt.spy();
                    }
                })
                .build());

        PushClient.getInstance().updateAuth(null, "CMT",
                new String[]{"dromparom_broadcast", "dromparom_update", "cmt_replies"});

        SettingsManager.getInstance().updateFirstStartTime();

        VersionTracker.setInstance(new VersionTracker.VersionTrackerBuilder()
                .setAppName("DromParom")
                .setDev(BuildConfig.UPDATE_DEV)
                .setNotificationFactory(new DefaultNotificationFactory(
                        GcmService.NEED_UPDATE_PUSH_ID, R.drawable.ic_push,
                        ContextCompat.getColor(this, R.color.red))
                )
                .build());

        // Only resume and pause do anything here; the other callbacks are empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            // Every resume of any activity records it as current and starts an asynchronous update
            // check. The check therefore repeats on each return to the foreground and each switch
            // between activities.
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                VersionTracker.getInstance().checkForUpdateAsync();
            }
            // Cleared on any pause, so during a switch from one activity to another the field is
            // briefly null until the next one resumes.
            public void onActivityPaused(Activity activity) {
                currentActivity = null;
            }
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    @Nullable public Activity getCurrentActivity() {
        return currentActivity;
    }

    public BackgroundExecutor getExecutor() {
        return backgroundTaskExecutor;
    }

    /**
     * Built once on first call and cached. Retrofit tries converters in the order added, so the
     * empty-body converter gets the first chance at each response type before Gson.
     */
    public MapEndpoint getMapEndpoint() {
        if (mapEndpoint == null) {
            mapEndpoint = new Retrofit.Builder()
                    .addConverterFactory(new EmptyResponseBodyConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl("http://api.map.example")
                    .build()
                    .create(MapEndpoint.class);
        }
        return mapEndpoint;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Created on first call from the system location service and reused afterwards.
     */
    public StandardLocationRepository getLocationRepository() {
        if (locationRepository == null) {
            locationRepository = new StandardLocationRepository(
                    (LocationManager) getSystemService(Context.LOCATION_SERVICE));
        }
        return locationRepository;
    }

    /**
     * Built like getMapEndpoint but with another base URL and interface, as a separate Retrofit
     * instance.
     */
    public GasEndpoint getGasEndpoint() {
        if (gasEndpoint == null) {
            gasEndpoint = new Retrofit.Builder()
                    .addConverterFactory(new EmptyResponseBodyConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl("http://www.portal.example")
                    .build()
                    .create(GasEndpoint.class);
        }
        return gasEndpoint;
    }
}
