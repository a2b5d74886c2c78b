/*
 * Notified on the sync worker thread after the server accepts a registration.
 */
package com.norlavia.android.pushclient;

public interface TokenListener {

    void onTokenRegistered(String token);

}
