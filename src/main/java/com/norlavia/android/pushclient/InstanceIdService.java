/*
 * Starts a push sync whenever the instance ID token is refreshed, so the new token gets
 * registered.
 */
package com.norlavia.android.pushclient;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIdService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        PushClient.getInstance().startSync();
    }

}
