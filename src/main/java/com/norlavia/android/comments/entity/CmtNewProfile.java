/*
 * Profile change body; displayName is written to JSON as display_name.
 */
package com.norlavia.android.comments.entity;

import com.google.gson.annotations.SerializedName;

public class CmtNewProfile {
    @SerializedName("display_name")
    public String displayName;
}
