/*
 * Loads ferries synchronously through MapEndpoint on the background executor and stamps each one
 * before returning it. A missing body, a missing ferry array and a network IOException each become
 * a SilentException.
 */
package ru.mibevia.parom.interact.task;

import android.os.SystemClock;

import com.norlavia.android.commons.error.SilentException;
import com.norlavia.android.commons.loader.BackgroundExecutor;
import com.norlavia.android.commons.loader.BackgroundTask;

import java.io.IOException;

import retrofit2.Call;

import ru.mibevia.parom.entity.Ferry;
import ru.mibevia.parom.interact.client.MapEndpoint;
import ru.mibevia.parom.interact.client.entity.VlFerryResponse;

/**
 * Fetches ferries from Vl server.
 */
public class FetchFerriesBgTask extends BackgroundTask<Void, Ferry[]> {

    private final MapEndpoint mapEndpoint;

    public FetchFerriesBgTask(BackgroundExecutor exec, MapEndpoint endpoint) {
        super(exec);
        mapEndpoint = endpoint;
    }

    @Override
    protected Ferry[] execute(Void input) throws Exception {
        Call<VlFerryResponse> ferryApi = mapEndpoint.ferries();
        try {
            VlFerryResponse ferryResponse = ferryApi.execute().body();
            // Retrofit gives a null body on a failed HTTP status, so that case also ends here as a
            // SilentException.
            if (ferryResponse == null || ferryResponse.ferries == null) {
                throw new SilentException("No ferries in the response");
            }
            Ferry[] ferries = ferryResponse.ferries;

            // One timestamp serves all ferries. It comes from elapsedRealtime, the time since
            // boot, so lastUpdateTime must be compared against that clock and not against wall
            // time.
            long now = SystemClock.elapsedRealtime();
            for (Ferry ferry : ferries) {
                // The approximated position starts at the reported position.
                ferry.approximatedLat = ferry.lat;
                ferry.approximatedLng = ferry.lng;
                ferry.lastUpdateTime = now;
            }

            return ferries;

        } catch (IOException e) {
            throw new SilentException(e);
        }
    }
}
