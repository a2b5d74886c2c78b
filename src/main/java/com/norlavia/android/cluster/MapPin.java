package com.norlavia.android.cluster;

/**
 * A pin on the map and the object it shows.
 */
public interface MapPin {
    Object getData();
}
