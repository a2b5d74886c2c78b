package ru.mibevia.parom.model.repository;

import android.location.Location;
import android.location.LocationManager;

import java.util.List;

/**
 * Picks one location from the last known fixes of all enabled providers, without requesting new
 * ones.
 */
public class StandardLocationRepository {

    private static final String EMPTY_PROVIDER = "empty";

    private final LocationManager mLocationManager;

    public StandardLocationRepository(LocationManager locationManager) {
        mLocationManager = locationManager;
    }

    public Location current() {
        List<String> providers = mLocationManager.getProviders(true);
        final int N = providers.size();
        // Placeholder with accuracy 0 and time 0, returned when no enabled provider has a fix, so
        // this never returns null.
        Location bestLocation = new Location(EMPTY_PROVIDER);
        for (int i = 0; i < N; i++) {
            String provider = providers.get(i);
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null) {
                float accuracy = location.getAccuracy();
                // The first fix replaces the placeholder; a later one replaces the current pick if
                // its accuracy radius is smaller, that is, it is more precise.
                if (EMPTY_PROVIDER.equals(bestLocation.getProvider()) || accuracy < bestLocation.getAccuracy()) {
                    bestLocation = location;
                }
            }
        }

        return bestLocation;
    }

}
