/*
 * Supplies the base URL for update-service requests, picking the dev or production host from the
 * flag given at construction.
 */
package com.norlavia.android.versiontracker;

import android.support.annotation.Keep;

import com.norlavia.android.restclient.BaseUrlProvider;

@Keep
public class BaseVersionServiceMethod implements BaseUrlProvider {

    private static final String URL_PROD = "https://updateservice.example";
    private static final String URL_DEV = "https://updateservice.dev.example";


    /**
     * Marked transient, so Java serialization and default Gson serialization skip it.
     */
    private final transient boolean isDev;

    public BaseVersionServiceMethod(boolean dev) {
        this.isDev = dev;
    }

    @Override
    public String getBaseUrl() {
        return isDev ? URL_DEV : URL_PROD;
    }

}
