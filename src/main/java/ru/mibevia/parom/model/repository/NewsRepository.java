/*
 * Singleton loader for the news list with an in-memory cache and a one-minute freshness window.
 * fetch serves cached data at once and also refetches when the cache is older than the TTL. With
 * no cache, or with force set, it only fetches. The repository is its own task callback, so
 * onSuccess stores the list and load time before passing results on.
 */
package ru.mibevia.parom.model.repository;

import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.BackgroundTask;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.loader.MainThreadNotifier;
import com.norlavia.android.commons.data.BaseLoader;
import com.norlavia.android.commons.util.TimeUtils;

import java.util.List;

import ru.mibevia.parom.App;
import ru.mibevia.parom.interact.task.FetchNewsBgTask;
import ru.mibevia.parom.model.ForceArgs;
import ru.mibevia.parom.model.news.News;

public class NewsRepository extends BaseLoader<ForceArgs, List<News>> implements LoadCallback<ForceArgs, List<News>> {

    /**
     * One minute; cached news older than this is served first, then refreshed.
     */
    private static final long TTL = TimeUtils.minutesToMillis(1);

    private static NewsRepository sInstance;

    private final BackgroundTask<ForceArgs, List<News>> task;

    private List<News> data;
    private long loadedAt;

    public static NewsRepository getInstance() {
        if (sInstance == null) {
            synchronized (NewsRepository.class) {
                if (sInstance == null) {
                    sInstance = new NewsRepository(
                            new MainThreadNotifier(),
                            new FetchNewsBgTask(App.getInstance().getExecutor())
                    );
                }
            }
        }

        return sInstance;
    }

    protected NewsRepository(MainThreadNotifier notifier, BackgroundTask<ForceArgs, List<News>> task) {
        super(notifier);
        this.task = task;
    }

    @Override
    public void fetch(ForceArgs args) {
        // args must not be null because force is read; a forced fetch sends no cached data first.
        if (data == null || args.force) {
            task.run(args, this);
        } else {
            notifySuccess(args, data);
            // Stale data: listeners get the old list now and the new one later from onSuccess, so
            // one call can produce two successes.
            if (!TimeUtils.isWithin(loadedAt, TTL)) {
                task.run(args, this);
            }
        }
    }

    @Override
    public void onError(ForceArgs args, ErrorInfo errorInfo) {
        // Errors leave data and loadedAt untouched, so the next fetch still serves the old list.
        notifyError(args, errorInfo);
    }

    @Override
    public void onSuccess(ForceArgs args, List<News> result) {
        // Load time that fetch later checks against TTL through TimeUtils.isWithin.
        loadedAt = System.currentTimeMillis();
        data = result;
        notifySuccess(args, result);
    }

    @Override
    public void onLoading(ForceArgs args) {
        notifyLoading(args);
    }

    /**
     * Clears the list so the next fetch goes to the network; loadedAt is left as is but is not
     * consulted until new data arrives.
     */
    public void resetCache() {
        data = null;
    }
}
