/*
 * Gson model of an update rule: update_mode holds the code VersionTracker compares with U and F,
 * and last_version carries the update text.
 */
package com.norlavia.android.versiontracker;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
class VersionUpgradeRule {

    @SerializedName("last_version")
    public UpdateInfo updateInfo;
    @SerializedName("update_mode")
    public String updateMode;

    @Keep
    public static class UpdateInfo {

        @SerializedName("update_text")
        public String updateText;

    }

}
