package com.norlavia.android.restclient;

/**
 * Creates requests data of user's models using RequestBuilder
 *
 */
public interface RequestFactory {

    /**
     * Fills the given builder from source and returns what the builder builds.
     */
    RequestData createRequest(Object source, RequestBuilder builder);
}
