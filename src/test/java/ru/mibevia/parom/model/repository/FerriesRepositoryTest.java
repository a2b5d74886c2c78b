package ru.mibevia.parom.model.repository;

import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.loader.MainThreadNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.mibevia.parom.App;
import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.entity.Ferry;
import ru.mibevia.parom.interact.task.FetchFerriesBgTask;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FerriesRepositoryTest {

    /** Positions (lat, lng) of Керчь-1 and Тамань in every delivery. */
    private final List<double[]> seen = new ArrayList<>();

    private final LoadCallback<Void, Ferry[]> listener = new LoadCallback<Void, Ferry[]>() {
        @Override
        public void onLoading(Void args) {
        }

        @Override
        public void onSuccess(Void args, Ferry[] result) {
            final double[] at = new double[4];
            for (Ferry ferry : result) {
                final int i = "Керчь-1".equals(ferry.name) ? 0 : "Тамань".equals(ferry.name) ? 2 : -1;
                if (i >= 0) {
                    at[i] = ferry.approximatedLat;
                    at[i + 1] = ferry.approximatedLng;
                }
            }
            seen.add(at);
        }

        @Override
        public void onError(Void args, ErrorInfo error) {
        }
    };

    /**
     * Each second a ferry moves on from its fix by speed (knots) and heading, a waiting one stays;
     * once the freshest fix is older than 12 s the server is asked again.
     */
    @Test
    public void ferriesMoveOnFromTheirFixUntilTheNextFetch() throws Exception {
        final StubServer stub = AppRun.stub();
        final FerriesRepository repository = new FerriesRepository(new MainThreadNotifier(),
                new FetchFerriesBgTask(App.getInstance().getExecutor(), App.getInstance().getMapEndpoint()));
        repository.subscribe(listener);
        try {
            repository.fetch(null);
            assertTrue(AppRun.settleUntil(() -> !seen.isEmpty()));
            assertEquals(45.3221, seen.get(0)[0], 1e-9);
            assertEquals(36.5842, seen.get(0)[1], 1e-9);

            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            final double[] at = seen.get(seen.size() - 1);
            // 5 s at 9 knots (0.514 m/s each) on 80 degrees
            final double metres = 5 * 9 * 0.514;
            final double rad = metres / 6371010.0;
            assertEquals(45.3221 + Math.toDegrees(rad * Math.cos(Math.toRadians(80))), at[0], 1e-8);
            assertEquals(36.5842 + Math.toDegrees(rad * Math.sin(Math.toRadians(80)) / Math.cos(Math.toRadians(45.3221))), at[1], 1e-8);
            assertEquals(45.3405, at[2], 1e-9);
            assertEquals(36.6702, at[3], 1e-9);

            stub.data("ferries.json", AppRun.data("ferries.json").replace("\"lat\": 45.3221, \"lon\": 36.5842", "\"lat\": 45.3300, \"lon\": 36.6000"));
            ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
            assertTrue(AppRun.settleUntil(() -> seen.get(seen.size() - 1)[0] == 45.3300));
            assertEquals(36.6000, seen.get(seen.size() - 1)[1], 1e-9);
        } finally {
            repository.unsubscribe(listener);
            stub.data("ferries.json", AppRun.data("ferries.json"));
        }
    }

    /** An answer with no ferries is asked again, as old data is. */
    @Test
    public void noFerriesAreFetchedAgain() throws Exception {
        final StubServer stub = AppRun.stub();
        stub.data("ferries.json", "[]");
        final FerriesRepository repository = new FerriesRepository(new MainThreadNotifier(),
                new FetchFerriesBgTask(App.getInstance().getExecutor(), App.getInstance().getMapEndpoint()));
        repository.subscribe(listener);
        try {
            repository.fetch(null);
            assertTrue(AppRun.settleUntil(() -> !seen.isEmpty()));
            assertEquals(0, seen.get(0)[0], 0);

            stub.data("ferries.json", AppRun.data("ferries.json"));
            ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
            assertTrue(AppRun.settleUntil(() -> seen.get(seen.size() - 1)[0] != 0));
        } finally {
            repository.unsubscribe(listener);
            stub.data("ferries.json", AppRun.data("ferries.json"));
        }
    }
}
