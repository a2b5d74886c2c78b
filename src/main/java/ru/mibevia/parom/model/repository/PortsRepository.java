/*
 * Singleton loader for port statuses with a cached array, a one-minute TTL, and itself as the task
 * callback. fetch fetches when nothing is cached or force is set. Otherwise it serves the cached
 * ports and also refetches once they are older than the TTL.
 */
package ru.mibevia.parom.model.repository;

import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.loader.MainThreadNotifier;
import com.norlavia.android.commons.data.BaseLoader;
import com.norlavia.android.commons.util.TimeUtils;

import ru.mibevia.parom.App;
import ru.mibevia.parom.interact.task.FetchPortsBgTask;
import ru.mibevia.parom.model.ForceArgs;
import ru.mibevia.parom.model.news.Port;

public class PortsRepository extends BaseLoader<ForceArgs, Port[]> implements LoadCallback<ForceArgs, Port[]> {

    private static final long TTL = TimeUtils.minutesToMillis(1);

    private static PortsRepository sInstance;

    /**
     * Typed as the concrete FetchPortsBgTask, so any replacement task passed to the constructor
     * must subclass it.
     */
    private FetchPortsBgTask task;
    private Port[] ports;
    private long loadedAt;

    public static PortsRepository getInstance() {
        if (sInstance == null) {
            synchronized (PortsRepository.class) {
                if (sInstance == null) {
                    sInstance = new PortsRepository(
                            new MainThreadNotifier(),
                            new FetchPortsBgTask(App.getInstance().getExecutor())
                    );
                }
            }
        }

        return sInstance;
    }

    protected PortsRepository(MainThreadNotifier notifier, FetchPortsBgTask task) {
        super(notifier);
        this.task = task;
    }

    @Override
    public void fetch(ForceArgs args) {
        // args is read here, so callers must pass a ForceArgs, never null.
        if (ports == null || args.force) {
            task.run(args, this);
        } else {
            notifySuccess(args, ports);
            // Stale cache: the old array is delivered now and the new one later from onSuccess.
            if (!TimeUtils.isWithin(loadedAt, TTL)) {
                task.run(args, this);
            }
        }
    }

    @Override
    public void onError(ForceArgs args, ErrorInfo errorInfo) {
        // Errors leave ports and loadedAt untouched, so the next fetch serves the old array and
        // retries if it is still stale.
        notifyError(args, errorInfo);
    }

    @Override
    public void onSuccess(ForceArgs args, Port[] result) {
        // Stamped before notifying, so a fetch started by a listener already treats the new array
        // as fresh.
        loadedAt = System.currentTimeMillis();
        ports = result;
        notifySuccess(args, result);
    }

    @Override
    public void onLoading(ForceArgs args) {
        notifyLoading(args);
    }
}
