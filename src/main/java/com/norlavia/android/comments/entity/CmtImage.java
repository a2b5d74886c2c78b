/*
 * Serializable image record whose three size variants come from JSON keys named by dimensions; for
 * example, 150x150 fills preview.
 */
package com.norlavia.android.comments.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CmtImage implements Serializable {
    public int id;
    public String origin;
    @SerializedName("150x150")
    public String preview;
    @SerializedName("640x480")
    public String middle;
    @SerializedName("1024x768")
    public String high;
}
