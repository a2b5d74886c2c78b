/*
 * Singleton loader for points of interest with three tiers: the in-memory set, a JSON copy in
 * default shared preferences, and the network. fetch serves the memory set when it is filled.
 * Otherwise it loads the stored copy, publishes it, and refetches when that copy is empty, older
 * than a day, or below version 1. A network result is published, replaces the memory set, and is
 * saved with the current version and time.
 */
package ru.mibevia.parom.model.repository;

import android.content.Context;
import android.preference.PreferenceManager;

import com.norlavia.android.commons.ApplicationHolder;
import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.BackgroundTask;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.loader.MainThreadNotifier;
import com.norlavia.android.commons.data.BaseLoader;
import com.norlavia.android.commons.util.TimeUtils;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.mibevia.parom.App;
import ru.mibevia.parom.entity.Poi;
import ru.mibevia.parom.interact.task.FetchPoiBgTask;
import ru.mibevia.parom.interact.task.LoadCachedPoiSetBgTask;

public class PoiRepository extends BaseLoader<Void, Poi[]> {

    /**
     * One day; a stored copy older than this is refetched.
     */
    private static final long UPDATE_INTERVAL = TimeUtils.daysToMillis(1);

    private static PoiRepository sInstance;

    /**
     * Application context, taken from ApplicationHolder in the constructor and used for shared
     * preferences.
     */
    private final Context context;
    private final Gson gson = new Gson();
    private final BackgroundTask<Void, Poi[]> fetchPoiSetTask;
    private final BackgroundTask<Void, Poi[]> loadCachedPoiSetTask;
    /**
     * Copy-on-write set that fetch reads and both listeners fill.
     */
    private final Set<Poi> poiSet = new CopyOnWriteArraySet<>();

    private final LoadCallback<Void, Poi[]> fetchPoiSetListener = new LoadCallback<Void, Poi[]>() {

        @Override
        public void onError(Void args, ErrorInfo error) {
            notifyError(args, error);
        }

        @Override
        public void onSuccess(Void args, Poi[] result) {
            // Listeners see the network result before the memory set and the stored copy change.
            notifySuccess(args, result);

            poiSet.clear();
            poiSet.addAll(Arrays.asList(result));

            // Saves the JSON, version 1 and the timestamp in one asynchronous apply;
            // loadCachedPoiSetListener reads the version and timestamp back.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("poi_set", gson.toJson(result))
                    .putInt("poi_set_version", 1)
                    .putLong("poi_set_update_time", System.currentTimeMillis())
                    .apply();
        }

        @Override
        public void onLoading(Void args) {
            notifyLoading(args);
        }
    };

    private final LoadCallback<Void, Poi[]> loadCachedPoiSetListener = new LoadCallback<Void, Poi[]>() {
        @Override
        public void onError(Void args, ErrorInfo error) {
            notifyError(args, error);
        }

        @Override
        public void onSuccess(Void args, Poi[] result) {
            notifySuccess(args, result);
            // Adds to, rather than replaces, the memory set; fetch starts this load only when the
            // set is empty.
            poiSet.addAll(Arrays.asList(result));

            // -1 when no copy was ever saved, which makes the age check below true.
            long updateTime = PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong("poi_set_update_time", -1);

            // 0 when missing, which is below 1 and forces a refetch.
            int version = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("poi_set_version", 0);

            // Example: a copy saved 25 hours ago gives 90,000,000 ms, which exceeds 86,400,000 ms,
            // so the network fetch runs and its listener publishes a second success.
            if (result.length == 0 || System.currentTimeMillis() - updateTime > UPDATE_INTERVAL || version < 1) {
                fetchPoiSetTask.run(args, fetchPoiSetListener);
            }
        }

        @Override
        public void onLoading(Void args) {
            notifyLoading(args);
        }
    };

    /**
     * Double-checked lazy creation; the fetch task gets both the map and gas endpoints.
     */
    public static PoiRepository getInstance() {
        if (sInstance == null) {
            synchronized (PoiRepository.class) {
                if (sInstance == null) {
                    sInstance = new PoiRepository(
                            new MainThreadNotifier(),
                            new FetchPoiBgTask(
                                    App.getInstance().getExecutor(),
                                    App.getInstance().getMapEndpoint(),
                                    App.getInstance().getGasEndpoint()
                            ),
                            new LoadCachedPoiSetBgTask(App.getInstance().getExecutor())
                    );
                }
            }
        }

        return sInstance;
    }

    protected PoiRepository(
            MainThreadNotifier notifier,
            BackgroundTask<Void, Poi[]> fetchPoiSetTask,
            BackgroundTask<Void, Poi[]> loadCachedPoiSetTask
    ) {
        super(notifier);
        this.fetchPoiSetTask = fetchPoiSetTask;
        this.loadCachedPoiSetTask = loadCachedPoiSetTask;
        // ApplicationHolder must already hold the application when the first instance is built.
        this.context = ApplicationHolder.getApplication();
    }

    @Override
    public void fetch(Void args) {
        // With no memory set, even an expired stored copy is published first and then refreshed by
        // loadCachedPoiSetListener.
        if (poiSet.size() > 0) {
            notifySuccess(args, poiSet.toArray(new Poi[poiSet.size()]));
        } else {
            loadCachedPoiSetTask.run(args, loadCachedPoiSetListener);
        }
    }
}
