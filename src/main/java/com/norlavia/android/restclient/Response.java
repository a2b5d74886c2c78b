package com.norlavia.android.restclient;

/**
 * Response of an http request
 *
 */
public interface Response {

    /**
     * @return Response body string
     */
    String getBody();

}
