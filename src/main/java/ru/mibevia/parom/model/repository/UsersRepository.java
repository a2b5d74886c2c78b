/*
 * Supplies a user list fetched by a TrackUsersBgTask, which is built from the app executor, map
 * endpoint and location repository. While anyone is subscribed, the list is polled again on a
 * timer. fetch answers from userSet when it holds users and otherwise runs the task for the user
 * built by getUser. Each successful result replaces userSet and, if there are subscribers, queues
 * a Tracker message TRACK_DELAY later. That message runs the task again, so polling continues as a
 * chain of success, queue and track. subscribe starts tracking once data exists, and unsubscribe
 * stops it when the last subscriber leaves.
 */
package ru.mibevia.parom.model.repository;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.norlavia.android.commons.data.BaseLoader;
import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.BackgroundTask;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.loader.MainThreadNotifier;
import com.norlavia.android.commons.util.TimeUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.mibevia.parom.App;
import ru.mibevia.parom.entity.User;
import ru.mibevia.parom.interact.task.TrackUsersBgTask;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.cmt.Profile;

public class UsersRepository extends BaseLoader<Void, User[]> {

    private static UsersRepository sInstance;
    /**
     * Ten seconds in milliseconds, the gap between one successful load and the next poll.
     */
    private static final long TRACK_DELAY = TimeUtils.secondsToMillis(10L);

    public static UsersRepository getInstance() {
        if (sInstance == null) {
            synchronized (UsersRepository.class) {
                if (sInstance == null) {
                    // Tracker is created along with the instance. A no-argument Handler binds to
                    // the Looper of the constructing thread, so the first getInstance call needs a
                    // thread that has one.
                    sInstance = new UsersRepository(
                            new MainThreadNotifier(),
                            new TrackUsersBgTask(App.getInstance().getExecutor(), App.getInstance().getMapEndpoint(), App.getInstance().getLocationRepository())
                    );
                }
            }
        }

        return sInstance;
    }

    private final BackgroundTask<User, User[]> fetchHumanSetTask;
    /**
     * A copy-on-write set: reads and toArray in fetch get a snapshot while onSuccess clears and
     * refills it.
     */
    private final Set<User> userSet = new CopyOnWriteArraySet<>();
    private final Tracker handler = new Tracker();

    /**
     * Guards subscribe from queuing a second poll chain while one is already running.
     */
    private boolean isTracked;

    protected UsersRepository(MainThreadNotifier notifier, BackgroundTask<User, User[]> fetchHumanSetTask) {
        super(notifier);
        this.fetchHumanSetTask = fetchHumanSetTask;
    }

    @Override
    public void fetch(Void aVoid) {
        User user = getUser();
        // A non-empty set is served as is, without a network call. Fresher data arrives only
        // through the tracking polls.
        if (userSet.size() > 0) {
            notifySuccess(aVoid, userSet.toArray(new User[userSet.size()]));
        } else {
            fetchHumanSetTask.run(user, fetchHumanSetListener);
        }
    }

    @Override
    public void subscribe(LoadCallback<Void, User[]> callback) {
        super.subscribe(callback);
        // Tracking starts only once a first load has filled userSet. Before that, the first
        // onSuccess starts it instead.
        if (receivers.size() > 0 && userSet.size() > 0 && !isTracked) {
            startTrack();
        }
    }

    @Override
    public void unsubscribe(LoadCallback<Void, User[]> callback) {
        super.unsubscribe(callback);

        // Polling stops only when no receiver is left.
        if (receivers.size() == 0 && isTracked) {
            stopTrack();
        }
    }

    private void startTrack() {
        isTracked = true;
        handler.queue();
    }

    private void stopTrack() {
        isTracked = false;
        // Drops the pending poll, so no request fires once tracking is off.
        handler.removeMessages(Tracker.TRACK);
    }

    /**
     * Each poll rebuilds the user from the current profile, so profile changes take effect on the
     * next request.
     */
    private void track() {
        fetchHumanSetTask.run(getUser(), fetchHumanSetListener);
    }

    public User getUser() {
        Profile profile = SettingsManager.getInstance().getProfile();
        User user = new User();
        if (profile != null) {
            user.carNumber = profile.carNumber;
            // A positive userId wins, and otherwise the profile's own id is used. For example,
            // userId 0 and id 42 give profileId 42.
            user.profileId = profile.userId > 0 ? profile.userId : profile.id;
            user.name = profile.displayName;
        }

        // Without a stored profile, the returned User keeps its default field values.
        return user;
    }

    /**
     * Subscribers receive null as the key, because the User key of the task is not exposed through
     * this Void loader.
     */
    private final LoadCallback<User, User[]> fetchHumanSetListener = new LoadCallback<User, User[]>() {

        @Override
        public void onError(User humanInfo, ErrorInfo errorInfo) {
            notifyError(null, errorInfo);
        }

        @Override
        public void onSuccess(User humanInfo, User[] users) {
            notifySuccess(null, users);

            // The set is replaced rather than merged, so users missing from the new result
            // disappear.
            userSet.clear();
            userSet.addAll(Arrays.asList(users));

            // Queues the next poll after every success while there are subscribers, even if
            // tracking is already on. handleMessage removes extra queued TRACK messages.
            if (receivers.size() > 0) {
                startTrack();
            }
        }

        @Override
        public void onLoading(User humanInfo) {
            notifyLoading(null);
        }

    };

    @SuppressLint("HandlerLeak")
    private class Tracker extends Handler {

        static final int TRACK = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TRACK:
                    track();
                    // Clears any other TRACK messages still queued, so several queue calls
                    // collapse into this one poll.
                    removeMessages(TRACK);
                    break;
            }
        }

        void queue() {
            queue(TRACK_DELAY);
        }

        void queue(long delay) {
            sendEmptyMessageDelayed(TRACK, delay);
        }

    }

}
