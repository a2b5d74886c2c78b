/*
 * Checks a remote service for an update rule for the running app version and keeps it in private
 * preferences. It turns the rule into an UpdateType and, for mode U, a notification posted once
 * per version. An instance from VersionTrackerBuilder is published through setInstance, and its
 * constructor schedules a periodic GCM task that calls syncUpdateInfo through VersionSyncService.
 * checkForUpdateAsync runs the same sync on the reporter's task runner. A sync is skipped while
 * the saved check time is within the update interval, and a new time is saved only after the
 * request and parsing succeed.
 */
package com.norlavia.android.versiontracker;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.norlavia.android.commons.ApplicationHolder;
import com.norlavia.android.commons.background.BackgroundContext;
import com.norlavia.android.commons.background.Task;
import com.norlavia.android.commons.ui.Presenter;
import com.norlavia.android.commons.util.AppUtils;
import com.norlavia.android.commons.util.TimeUtils;
import com.norlavia.android.restclient.ApiClient;
import com.norlavia.android.restclient.DefaultClient;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.gson.Gson;

public class VersionTracker {

    /**
     * Divisor that turns the task period into its flex window.
     */
    private final static long PERIODIC_SYNC_FLEX_PROPORTION = 12;
    /**
     * Null until setInstance is called. It is volatile so a tracker set on one thread is seen by
     * VersionSyncService and NotSupportedActivity on others.
     */
    private static volatile VersionTracker instance;
    private final ApiClient apiClient;
    private final String appName;
    private final Application application;
    private final boolean dev;
    private final Gson gson = new Gson();
    private final NotificationFactory notificationFactory;
    /**
     * Preferences file version_tracker, holding update_time, update_for_version, update_type,
     * update_text and update_notif_shown.
     */
    private final SharedPreferences preferences;
    private final Presenter presenter;
    private final BackgroundContext reporter;
    private final String versionName;
    /**
     * Minimum gap between checks, also used as the scheduled task's period; the builder turns 0
     * into 12 hours.
     */
    private final long updateIntervalMs;

    public static VersionTracker getInstance() {
        return instance;
    }

    public static void setInstance(VersionTracker instance) {
        VersionTracker.instance = instance;
    }

    private VersionTracker(@NonNull ApiClient apiClient, String appName, BackgroundContext reporter,
            long updateIntervalMs, boolean dev, NotificationFactory notificationFactory, String version, Presenter presenter) {
        this.presenter = presenter;
        application = ApplicationHolder.requireApplication();
        this.apiClient = apiClient;
        this.appName = appName;
        this.reporter = reporter;
        this.updateIntervalMs = updateIntervalMs;
        this.dev = dev;
        this.notificationFactory = notificationFactory;
        this.preferences = application.getSharedPreferences("version_tracker", Context.MODE_PRIVATE);
        // A null or empty version falls back to the app's own version name. VersionTrackerBuilder
        // never sets its versionName, so trackers from it always take this fallback.
        this.versionName = TextUtils.isEmpty(version) ? AppUtils.getVersionName() : version;
        // Called last because it reads application and updateIntervalMs.
        schedulePeriodicSync();
    }

    public void checkForUpdateAsync() {
        // Checked here to avoid queueing a task at all; syncUpdateInfo checks again because
        // another sync may finish in between.
        if (isCheckedRecently()) {
            return;
        }
        reporter.getTaskRunner().execute(new Task<Object, Object>() {
            @Override
            public Object run(Object args) throws Exception {
                syncUpdateInfo();
                return null;
            }
        }, null, null);
    }

    /**
     * Blocks on the network. Being synchronized, with the repeated time check inside, a caller
     * waiting on the lock returns at once if the call before it saved a time.
     */
    @WorkerThread
    public synchronized void syncUpdateInfo() throws Exception {
        if (isCheckedRecently()) {
            return;
        }
        VersionInfoMethod method = new VersionInfoMethod.VersionInfoMethodBuilder()
                .setVersion(versionName)
                .setAppName(appName)
                .setDev(dev)
                .build();
        // An exception from send or from Gson escapes before saveCheckTime, so the next call
        // retries instead of waiting out the interval.
        String responseStr = apiClient.send(method).getBody();
        VersionInfoResponse response = gson.fromJson(responseStr, VersionInfoResponse.class);
        // A status other than success, or a success without an update, only records the check
        // time; a rule stored earlier stays as it was.
        if (response.status.equalsIgnoreCase("success")) {
            if (response.data.isUpdateAvailable) {
                // A shown flag left from a rule for another version is cleared with the new rule.
                preferences.edit()
                        .putBoolean("update_notif_shown", preferences.getBoolean("update_notif_shown", false)
                                && versionName.equals(preferences.getString("update_for_version", "")))
                        .putString("update_for_version", versionName)
                        .putString("update_type", response.data.rule.updateMode)
                        .putString("update_text", response.data.rule.updateInfo.updateText)
                        .apply();
                // Only mode U posts a notification; an F rule is just stored and read back by
                // getUpdateType.
                if (response.data.rule.updateMode.equals("U")) {
                    showUpdateNotification(response.data.rule.updateInfo.updateText);
                }
            }
        }
        saveCheckTime();
    }

    /**
     * Worked cases: stored F for the running version gives FORCE. Stored U, or any other code, for
     * that version gives SOFT. A rule saved for another version, or none saved, gives NONE.
     */
    @NonNull
    public UpdateType getUpdateType() {
        // a stored rule only counts for the version it was fetched for
        if (!preferences.getString("update_for_version", "").equals(AppUtils.getVersionName())) {
            return UpdateType.NONE;
        }

        return preferences.getString("update_type", "").equals("F") ? UpdateType.FORCE : UpdateType.SOFT;
    }

    /**
     * For a FORCE rule it starts intent with window animations off, finishes activity and returns
     * true; otherwise it does nothing and returns false.
     */
    public boolean startIfForced(Activity activity, Intent intent) {
        if (getUpdateType() == UpdateType.FORCE) {
            activity.startActivity(intent);
            activity.getWindow().setWindowAnimations(0);
            activity.finish();
            return true;
        }
        return false;
    }

    @NonNull
    public BackgroundContext getReporter() {
        return reporter;
    }

    @Nullable
    public Presenter getPresenter() {
        return presenter;
    }

    /**
     * The shown flag is set only after notify succeeds, so a failure is reported and the next U
     * rule tries again.
     */
    private void showUpdateNotification(String description) {
        if (preferences.getString("update_for_version", "").equals(AppUtils.getVersionName())) {
            if (preferences.getBoolean("update_notif_shown", false)) {
                return;
            }
        }
        try {
            NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(notificationFactory.getNotificationId(), notificationFactory.createNotification(application, description));
            preferences.edit().putBoolean("update_notif_shown", true).apply();
        } catch (Throwable e) {
            reporter.getExceptionHandler().onException(e);
        }
    }

    private void schedulePeriodicSync() {
        // the periodic task takes its period and flex in seconds
        long periodTime = updateIntervalMs / 1000;
        // Example: the 12-hour default is 43,200,000 ms, giving a period of 43,200 s and a flex of
        // 3,600 s.
        long flexTime = periodTime / PERIODIC_SYNC_FLEX_PROPORTION;
        PeriodicTask task = new PeriodicTask.Builder()
                .setService(VersionSyncService.class)
                .setTag("version_sync")
                .setPeriod(periodTime)
                .setFlex(flexTime)
                .build();
        GcmNetworkManager.getInstance(application).schedule(task);
    }

    private boolean isCheckedRecently() {
        // Before any check has been saved, the stored time read here is 0.
        return TimeUtils.isWithin(preferences.getLong("update_time", 0), updateIntervalMs);
    }

    private void saveCheckTime() {
        // apply updates the in-memory preferences at once, which lets a caller waiting in
        // syncUpdateInfo see this time.
        preferences.edit().putLong("update_time", System.currentTimeMillis()).apply();
    }

    /**
     * Only appName, dev and notificationFactory have setters. build substitutes DefaultClient,
     * BackgroundContext.getInstance() and a 12-hour interval for the unset fields, and passes
     * presenter and versionName as null.
     */
    public final static class VersionTrackerBuilder {
        private String appName;
        private ApiClient apiClient;
        private long updateIntervalMs;
        /**
         * Defaults to true, so without setDev(false) requests go to the dev host.
         */
        private boolean dev = true;
        private NotificationFactory notificationFactory;
        private String versionName;
        private BackgroundContext reporter;
        private Presenter presenter;

        public VersionTrackerBuilder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public VersionTrackerBuilder setDev(boolean dev) {
            this.dev = dev;
            return this;
        }

        public VersionTrackerBuilder setNotificationFactory(NotificationFactory notificationFactory) {
            this.notificationFactory = notificationFactory;
            return this;
        }

        /**
         * Throws IllegalArgumentException when appName or notificationFactory is missing. Building
         * also schedules the periodic sync, but does not call setInstance.
         */
        public VersionTracker build() {
            if (appName == null) {
                throw new IllegalArgumentException("appName should not be null");
            }
            if (notificationFactory == null) {
                throw new IllegalArgumentException("notificationFactory should not be null");
            }
            ApiClient apiClient = this.apiClient;
            if (apiClient == null) {
                apiClient = new DefaultClient();
            }
            BackgroundContext reporter = this.reporter;
            if (reporter == null) {
                reporter = BackgroundContext.getInstance();
            }
            long updateInterval = updateIntervalMs;
            if (updateInterval == 0) {
                updateInterval = TimeUtils.hoursToMillis(12);
            }
            return new VersionTracker(apiClient, appName, reporter, updateInterval, dev, notificationFactory, versionName, presenter);
        }
    }
}
