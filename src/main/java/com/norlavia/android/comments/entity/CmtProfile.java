/*
 * Profile mapped from snake_case JSON keys. id and user_id are separate values, and avatar is read
 * from avatar_100.
 */
package com.norlavia.android.comments.entity;

import com.google.gson.annotations.SerializedName;

public class CmtProfile {
    @SerializedName("id")
    public int id;

    @SerializedName("user_id")
    public int userId;

    @SerializedName("display_name")
    public String displayName;

    @SerializedName("avatar_100")
    public String avatar;
}
