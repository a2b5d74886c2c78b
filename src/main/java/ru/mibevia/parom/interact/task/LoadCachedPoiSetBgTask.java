/*
 * Reads a cached Poi array stored as JSON in the default shared preferences and returns an empty
 * array when the cache is absent or unusable.
 */
package ru.mibevia.parom.interact.task;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norlavia.android.commons.ApplicationHolder;
import com.norlavia.android.commons.loader.BackgroundExecutor;
import com.norlavia.android.commons.loader.BackgroundTask;
import com.google.gson.Gson;

import ru.mibevia.parom.entity.Poi;

/**
 * Loads cached poi data.
 */
public class LoadCachedPoiSetBgTask extends BackgroundTask<Void, Poi[]> {
    public LoadCachedPoiSetBgTask(BackgroundExecutor exec) {
        super(exec);
    }

    @Override
    protected Poi[] execute(Void input) throws Exception {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ApplicationHolder.getApplication());
        Poi[] cachedPoi = new Poi[0];

        // The cache is used only when poi_set_version is at least 1 and both poi_set_update_time
        // and poi_set are present; the update time itself is not read.
        if (sp.getInt("poi_set_version", 0) >= 1 && sp.contains("poi_set_update_time") && sp.contains("poi_set")) {
            try {
                Gson gson = new Gson();
                // A parse failure keeps the empty array.
                cachedPoi = gson.fromJson(sp.getString("poi_set", ""), Poi[].class);
            } catch (Exception e) {
                // ignore
            }
        }

        return cachedPoi;
    }
}
