/*
 * Supplies the user auth token for registration; returning null postpones the registration to a
 * later sync.
 */
package com.norlavia.android.pushclient;

import android.support.annotation.Nullable;

public interface AuthTokenProvider {

    @Nullable
    String getAuthToken();

}
