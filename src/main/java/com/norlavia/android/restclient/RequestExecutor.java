package com.norlavia.android.restclient;

/**
 * Interface for perform requests
 *
 */
public interface RequestExecutor {

    /**
     * Executes request. Will be called in every send request/response action
     */
    Response execute(RequestData request) throws RequestException;

}
