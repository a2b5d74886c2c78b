/*
 * Gson model of the whole reply: a status string and data.
 */
package com.norlavia.android.versiontracker;

import android.support.annotation.Keep;

@Keep
class VersionInfoResponse {

    public VersionData data;
    public String status;

}
