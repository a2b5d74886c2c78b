/*
 * Gson model of the reply's data object: whether an update exists, and its rule.
 */
package com.norlavia.android.versiontracker;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
class VersionData {

    @SerializedName("update_available")
    public boolean isUpdateAvailable;
    public VersionUpgradeRule rule;

}
