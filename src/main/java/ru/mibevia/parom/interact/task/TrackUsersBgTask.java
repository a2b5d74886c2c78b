/*
 * On each run it first reports the device's current location to a tracking URL, then fetches all
 * devices and returns them without this one. Reporting is best-effort: it is skipped when the
 * setting is off or there is no usable fix, and every send error is swallowed, so only the device
 * fetch can fail the task. The same getUdid value tags the report and filters the list.
 */
package ru.mibevia.parom.interact.task;

import android.location.Location;

import com.norlavia.android.comments.Cmt;
import com.norlavia.android.commons.error.SilentException;
import com.norlavia.android.commons.loader.BackgroundExecutor;
import com.norlavia.android.commons.loader.BackgroundTask;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

import ru.mibevia.parom.entity.User;
import ru.mibevia.parom.interact.client.MapEndpoint;
import ru.mibevia.parom.interact.client.entity.VlUserLocation;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.repository.StandardLocationRepository;

/**
 * Tracks Users on server.
 */
public class TrackUsersBgTask extends BackgroundTask<User, User[]> {

    private static final String SEND_URL = "https://tracker.example/api/mobile/track/save";
    private final MapEndpoint mapEndpoint;
    private final StandardLocationRepository locationRepository;

    public TrackUsersBgTask(BackgroundExecutor exec,
                            MapEndpoint mapEndpoint,
                            StandardLocationRepository locationRepository) {
        super(exec);
        this.mapEndpoint = mapEndpoint;
        this.locationRepository = locationRepository;
    }

    @Override
    protected User[] execute(User self) throws Exception {
        sendLocation(self);
        return fetchUsers();
    }

    private User[] fetchUsers() throws SilentException {
        Call<User[]> userApi = mapEndpoint.devices();
        try {
            User[] users = userApi.execute().body();

            // Exclude self.
            List<User> usersExcludingSelf = new ArrayList<>();
            String udid = getUdid();
            for (User user : users) {
                // Comparing udid against user.id drops this device's own entry; udid is never null
                // here, so entries with null ids are kept.
                if (!udid.equals(user.id)) {
                    usersExcludingSelf.add(user);
                }
            }

            return usersExcludingSelf.toArray(new User[usersExcludingSelf.size()]);
        } catch (IOException e) {
            throw new SilentException(e);
        }
    }

    /**
     * Sends current location to server.
     */
    public void sendLocation(User currentUser) {
        if (!SettingsManager.getInstance().isSendMyLocationEnabled()) {
            return;
        }

        Location currentLocation = locationRepository.current();
        // A latitude or longitude of exactly 0 is treated as no fix, as is a missing location, and
        // nothing is sent.
        if (currentLocation == null || currentLocation.getLatitude() == 0 || currentLocation.getLongitude() == 0) {
            return;
        }

        VlUserLocation item = new VlUserLocation();
        item.udid = getUdid();
        item.carNumber = currentUser.carNumber;
        item.profileId = currentUser.profileId;
        item.name = currentUser.name;
        // Location time is in milliseconds since the epoch; dividing by 1000 gives whole seconds,
        // e.g. 5999 ms becomes 5.
        item.sent = String.valueOf((int) (currentLocation.getTime() / 1000));
        // The single row holds a leading constant 1, then latitude, longitude, altitude, accuracy,
        // speed, bearing and time in seconds, in that order.
        item.points = new Object[][]{{1,
                currentLocation.getLatitude(),
                currentLocation.getLongitude(),
                currentLocation.getAltitude(),
                currentLocation.getAccuracy(),
                currentLocation.getSpeed(),
                currentLocation.getBearing(),
                currentLocation.getTime() / 1000}};
        try {
            mapEndpoint
                    .send(SEND_URL, new Gson().toJson(item))
                    .execute();
        } catch (Exception e) {
            // ignore
        }
    }

    public static String getUdid() {
        // substring(0, 12) requires Cmt.spy() to return at least 12 characters; with fewer it
        // throws.
        return "cra" + Cmt.spy().substring(0, 12);
    }
}
