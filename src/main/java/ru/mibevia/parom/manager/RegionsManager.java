/*
 * Loads the region list once from a raw tab-separated resource and answers lookups by region id or
 * by one of a region's codes. ensureCache does the load lazily under double-checked locking, and
 * both lookups call it first, so callers need no setup. A failed load throws and leaves the cache
 * empty, so the next lookup tries again.
 */
package ru.mibevia.parom.manager;

import android.support.annotation.Nullable;

import com.norlavia.android.commons.ApplicationHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.mibevia.parom.R;
import ru.mibevia.parom.model.Region;

public class RegionsManager {

    private static RegionsManager sInstance;

    public static RegionsManager getInstance() {
        if (sInstance == null) {
            synchronized (RegionsManager.class) {
                if (sInstance == null) {
                    sInstance = new RegionsManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Written last in loadRegions; because it is volatile, seeing it non-null also makes the
     * gaiIndex filled before it visible to other threads.
     */
    private volatile Region[] regions;
    private Map<String, Region> gaiIndex;

    public void ensureCache() {
        if (regions == null) {
            synchronized (this) {
                if (regions == null) {
                    loadRegions();
                }
            }
        }
    }

    private void loadRegions() {
        BufferedReader reader = null;
        try {
            List<Region> list = new ArrayList<>();
            InputStream stream = ApplicationHolder.getApplication().getResources().openRawResource(R.raw.regions);
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;

            gaiIndex = new HashMap<>();

            while ((line = reader.readLine()) != null)  {
                // Each line needs at least three tab-separated columns. The third lists codes
                // separated by a comma and a space, so "77, 97" gives two codes.
                String[] split = line.split("\t");
                String[] gaiCodes = split[2].split(", ");
                Region region = new Region(split[1], split[0], gaiCodes);
                list.add(region);

                for (String gaiId : gaiCodes) {
                    // A code repeated across lines maps to the last region read.
                    gaiIndex.put(gaiId, region);
                }
            }

            regions = list.toArray(new Region[list.size()]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (reader != null) try {
                reader.close();
            } catch (IOException e) { /*ignore*/ }
        }
    }

    @Nullable
    public Region getRegionByGaiId(String gaiId) {
        ensureCache();
        return gaiIndex.get(gaiId);
    }

    @Nullable
    public Region getRegionById(String id) {
        ensureCache();
        // Linear scan that returns null when no id matches, including when the id is null.
        for (Region region : regions) {
            if (region.id.equals(id)) {
                return region;
            }
        }
        return null;
    }
}
