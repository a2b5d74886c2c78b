/*
 * Update levels that VersionTracker.getUpdateType derives from the stored rule.
 */
package com.norlavia.android.versiontracker;

public enum UpdateType {
    NONE,
    SOFT,
    FORCE;
}
