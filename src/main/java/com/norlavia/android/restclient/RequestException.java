package com.norlavia.android.restclient;

/**
 * Default exception thrown by client during performing request
 *
 */
public class RequestException extends Exception {

    public RequestException() {
    }

    /**
     * Wraps the underlying failure, e.g. an IOException from the executor.
     */
    public RequestException(Exception e) {
        super(e);
    }
}
