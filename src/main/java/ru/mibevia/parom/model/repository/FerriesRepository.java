/*
 * Singleton loader for ferry positions. It fetches them, then extrapolates each ferry's location
 * between fetches while anyone is subscribed. A successful fetch replaces the cached set and, if
 * receivers exist, starts a one-second tick. Each tick moves every ferry along its heading by
 * speed times elapsed seconds (capped at 12) and publishes the set. It then schedules the next
 * tick, or refetches once the freshest ferry is over 12 s old. Subscribing starts ticking when
 * ferries are cached, and the last unsubscribe stops it; ticks run on the looper of the thread
 * that first creates the instance.
 */
package ru.mibevia.parom.model.repository;

import android.os.Handler;
import android.os.SystemClock;

import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.BackgroundTask;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.loader.MainThreadNotifier;
import com.norlavia.android.commons.data.BaseLoader;
import com.norlavia.android.commons.util.TimeUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.mibevia.parom.App;
import ru.mibevia.parom.entity.Ferry;
import ru.mibevia.parom.interact.task.FetchFerriesBgTask;

public class FerriesRepository extends BaseLoader<Void, Ferry[]> {

    /**
     * Interval between extrapolation ticks.
     */
    private static final long APPROXIMATE_DELAY = TimeUtils.secondsToMillis(1);
    /**
     * Age after which the freshest ferry triggers a refetch; approximate compares it in whole
     * seconds (12).
     */
    private static final long UPDATE_DELAY = TimeUtils.secondsToMillis(12);

    /**
     * Mean Earth radius used by getDestinationLocation, so distances passed in must be in km.
     */
    public static final double EARTH_RADIUS_KM = 6371.01;
    /**
     * Metres per second in one knot; multiplying a speed in knots by this gives m/s.
     */
    public static final double KNOT_TO_METER = 0.514;

    private static FerriesRepository sInstance;

    /**
     * Copy-on-write set: iteration in approximate sees a snapshot even if a fetch result clears
     * and refills the set.
     */
    private final Set<Ferry> ferries = new CopyOnWriteArraySet<>();
    private final Handler handler = new Handler();

    /**
     * True from startTrack until stopTrack, including while a refetch runs; subscribe checks it so
     * it does not start a second tick chain.
     */
    private boolean isTracked = false;

    private final LoadCallback<Void, Ferry[]> fetchFerriesListener = new LoadCallback<Void, Ferry[]>() {

        @Override
        public void onError(Void args, ErrorInfo error) {
            FerriesRepository.this.notifyError(null, error);
        }

        @Override
        public void onSuccess(Void args, Ferry[] result) {
            // Cancels any pending tick so the old set is not extrapolated again; a new chain
            // starts below if needed.
            handler.removeCallbacks(approximateListener);

            // Listeners receive the raw fetched array before the cache is replaced.
            notifySuccess(args, result);
            ferries.clear();
            ferries.addAll(Arrays.asList(result));

            // Ticking resumes only if someone is still subscribed; otherwise the cache sits idle
            // until the next subscribe.
            if (receivers.size() > 0) {
                startTrack();
            }
        }

        @Override
        public void onLoading(Void args) {
            notifyLoading(args);
        }
    };

    private final Runnable approximateListener = new Runnable() {
        @Override
        public void run() {
            // Removes any other queued copy of this runnable before running a pass.
            handler.removeCallbacks(this);
            approximate();
        }
    };

    private final BackgroundTask<Void, Ferry[]> fetchFerryTask;

    /**
     * Double-checked lazy creation that wires the ferry fetch task to the app's executor and map
     * endpoint.
     */
    public static FerriesRepository getInstance() {
        if (sInstance == null) {
            synchronized (FerriesRepository.class) {
                if (sInstance == null) {
                    sInstance = new FerriesRepository(
                            new MainThreadNotifier(),
                            new FetchFerriesBgTask(
                                    App.getInstance().getExecutor(),
                                    App.getInstance().getMapEndpoint()
                            )
                    );
                }
            }
        }

        return sInstance;
    }

    protected FerriesRepository(MainThreadNotifier notifier, BackgroundTask<Void, Ferry[]> fetchFerriesTask) {
        super(notifier);
        this.fetchFerryTask = fetchFerriesTask;
    }

    @Override
    public void fetch(Void args) {
        // Serves cached ferries immediately, carrying their last approximated coordinates;
        // otherwise starts a network fetch whose result goes through fetchFerriesListener.
        if (ferries.size() > 0) {
            notifySuccess(null, ferries.toArray(new Ferry[ferries.size()]));
        } else {
            fetchFerryTask.run(null, fetchFerriesListener);
        }
    }

    @Override
    public void subscribe(LoadCallback<Void, Ferry[]> listener) {
        super.subscribe(listener);

        // Starts ticking once ferries are cached; with an empty cache, ticking starts after the
        // fetch succeeds instead.
        if (receivers.size() > 0 && ferries.size() > 0 && !isTracked) {
            startTrack();
        }
    }

    @Override
    public void unsubscribe(LoadCallback<Void, Ferry[]> listener) {
        super.unsubscribe(listener);

        // The last subscriber is gone, so extrapolation stops and no ticks run unobserved.
        if (receivers.size() == 0 && isTracked) {
            stopTrack();
        }
    }

    private void startTrack() {
        isTracked = true;
        // The first pass runs one second after scheduling, not immediately.
        handler.postDelayed(approximateListener, APPROXIMATE_DELAY);
    }

    private void stopTrack() {
        isTracked = false;
        handler.removeCallbacks(approximateListener);
    }

    /**
     * One extrapolation pass over the cached ferries, followed by a reschedule or a refetch.
     */
    private void approximate() {
        long updateDateTime = SystemClock.elapsedRealtime();

        long minSeconds = Long.MAX_VALUE;

        for (Ferry ferry : ferries) {
            // Converts knots to m/s; e.g. 10 knots gives 5.14 m/s.
            Double speed = KNOT_TO_METER * ferry.speed;
            // Whole seconds since the ferry's last position update on the elapsedRealtime clock,
            // so lastUpdateTime must come from that same clock.
            long seconds = (updateDateTime - ferry.lastUpdateTime) / 1000;

            // Distance in km is the seconds (capped at 12) times m/s, divided by 1000. Example: 10
            // knots for 20 s uses 12 s, giving 12 × 5.14 = 61.68 m, or 0.06168 km along
            // ferry.direction.
            double[] loc = getDestinationLocation(
                    ferry.lat,
                    ferry.lng,
                    ferry.direction,
                    (Math.min(seconds, 12) * speed) / 1000
            );

            // Only the approximated fields change; lat and lng keep the fetched position, so each
            // pass extrapolates from the fetch, not from the previous pass.
            ferry.approximatedLat = loc[0];
            ferry.approximatedLng = loc[1];

            minSeconds = minSeconds > seconds ? seconds : minSeconds;
        }

        notifySuccess(null, ferries.toArray(new Ferry[ferries.size()]));

        if (isTracked && receivers.size() > 0) {
            // minSeconds is the age of the freshest ferry (Long.MAX_VALUE with none). Once it
            // passes 12 s (12000 ms), fetch anew; otherwise run another pass in a second.
            if (minSeconds > UPDATE_DELAY / 1000) {
                // The tick chain continues from fetchFerriesListener.onSuccess once this refetch
                // succeeds.
                fetchFerryTask.run(null, fetchFerriesListener);
            } else {
                startTrack();
            }
        }
    }

    /**
     * Destination point on a sphere for a start point, a bearing in degrees and a distance in km.
     */
    private double[] getDestinationLocation(
            double initialLat,
            double initialLng,
            float bearing,
            double distanceKM
    ) {
        // The trigonometry works in radians, while the inputs are in degrees.
        initialLat = Math.toRadians(initialLat);
        initialLng = Math.toRadians(initialLng);

        // Destination latitude on a sphere, using the angular distance distanceKM /
        // EARTH_RADIUS_KM.
        double destinationLat = Math.asin(
                Math.sin(initialLat) * Math.cos(distanceKM / EARTH_RADIUS_KM) +
                Math.cos(initialLat) * Math.sin(distanceKM / EARTH_RADIUS_KM) * Math.cos(Math.toRadians(bearing))
        );

        // Longitude offset from the bearing, scaled by the cosine of the start latitude.
        double destinationLng = initialLng + Math.atan2(
                Math.sin(Math.toRadians(bearing)) * Math.sin(distanceKM / EARTH_RADIUS_KM) * Math.cos(initialLat),
                Math.cos(distanceKM / EARTH_RADIUS_KM) - Math.sin(initialLat) * Math.sin(destinationLat)
        );

        // Wraps the longitude into [-π, π); e.g. 3.2 rad becomes (3.2 + 3π) mod 2π − π ≈ −3.083.
        destinationLng = (destinationLng + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

        // Returns [lat, lng] in degrees.
        return new double[]{Math.toDegrees(destinationLat), Math.toDegrees(destinationLng)};
    }
}
