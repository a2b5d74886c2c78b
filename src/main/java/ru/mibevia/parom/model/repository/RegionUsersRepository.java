/*
 * Loads the chat profiles of one region, keeps only those with a car number, and caches the last
 * successful result for TTL. fetch serves the cached array when the requested region matches the
 * stored one and loadedAt is still inside TTL. Otherwise it runs the shared fetchTask with the
 * repository as its callback. onSuccess stores the region, the array and the load time before
 * notifying, so a repeat fetch for that region within the minute skips the query. onError and
 * onLoading only forward.
 */
package ru.mibevia.parom.model.repository;

import android.text.TextUtils;

import com.norlavia.android.comments.Cmt;
import com.norlavia.android.comments.CmtSort;
import com.norlavia.android.comments.CmtWhere;
import com.norlavia.android.commons.data.BaseLoader;
import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.BackgroundTask;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.loader.MainThreadNotifier;
import com.norlavia.android.commons.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import ru.mibevia.parom.App;
import ru.mibevia.parom.model.cmt.Profile;

/**
 * Кэш пользователей региона, у которых указан номер автомобиля.
 */
public class RegionUsersRepository extends BaseLoader<String, Profile[]> implements LoadCallback<String, Profile[]> {

    private static RegionUsersRepository sInstance;
    /**
     * One minute in milliseconds. It is the age limit for reusing the cached profiles.
     */
    private static final long TTL = TimeUtils.minutesToMillis(1L);

    /**
     * A single task instance is reused for every region. The region is passed to it as the
     * argument of each run call.
     */
    private BackgroundTask<String, Profile[]> fetchTask = new BackgroundTask<String, Profile[]>(App.getInstance().getExecutor()) {

        @Override
        protected Profile[] execute(String regionId) throws Exception {
            // Requests at most 50 profiles whose regionId equals the argument, sorted on
            // latestCommentDateTime with order 0.
            Profile[] profiles = Cmt.profiles(
                    Profile.class,
                    new CmtWhere<Profile>()
                            .field("regionId").eq(regionId),
                    CmtSort.field("latestCommentDateTime").order(0),
                    50
            );
            List<Profile> profilesWithAuto = new ArrayList<>();

            // Profiles whose carNumber is null or empty are dropped. For example, 50 fetched
            // profiles of which 12 have a number yield an array of 12.
            for (Profile p : profiles) {
                if (!TextUtils.isEmpty(p.carNumber)) {
                    profilesWithAuto.add(p);
                }
            }

            return profilesWithAuto.toArray(new Profile[profilesWithAuto.size()]);
        }

    };

    /**
     * These three fields are written together, only in onSuccess. They describe the one region
     * whose result is cached.
     */
    private long loadedAt;
    private Profile[] profiles;

    private String regionId;

    public static RegionUsersRepository getInstance() {
        if (sInstance == null) {
            synchronized (RegionUsersRepository.class) {
                if (sInstance == null) {
                    sInstance = new RegionUsersRepository();
                }
            }
        }

        return sInstance;
    }

    protected RegionUsersRepository() {
        super(new MainThreadNotifier());
    }

    @Override
    public void fetch(String region) {
        // region must be non-null because equals is called on it. Before the first success
        // regionId is null, so the check fails and the task runs.
        if (region.equals(regionId) && TimeUtils.isWithin(loadedAt, TTL)) {
            notifySuccess(region, profiles);
        } else {
            fetchTask.run(region, this);
        }
    }

    @Override
    public void onError(String region, ErrorInfo errorInfo) {
        notifyError(region, errorInfo);
    }

    @Override
    public void onSuccess(String region, Profile[] profiles) {
        // The cache is updated only on success. After an error, the previously cached region and
        // array stay in place.
        this.regionId = region;
        this.profiles = profiles;
        this.loadedAt = System.currentTimeMillis();

        notifySuccess(region, profiles);
    }

    @Override
    public void onLoading(String region) {
        notifyLoading(region);
    }

}
