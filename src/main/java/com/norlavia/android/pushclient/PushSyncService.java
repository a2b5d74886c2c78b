/*
 * Applies pending push changes to the server, one intent at a time on the IntentService worker
 * thread. It pulls the changes from the state store and fetches the instance ID token. When the
 * token changed or changes are pending, it unregisters, registers with new or existing
 * credentials, or subscribes, then unsubscribes removed channels. After each server step it
 * records the result in PushPreferences and saves what is left with setPulled. An exception, a
 * null token or a missing user token puts the unapplied changes back with restorePending, so a
 * later sync retries them.
 */
package com.norlavia.android.pushclient;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.norlavia.android.commons.error.ExceptionHandler;
import com.norlavia.android.commons.error.SilentException;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class PushSyncService extends IntentService {

    private static final String TAG = PushSyncService.class.getSimpleName();

    public PushSyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no work, and nothing has been pulled yet, so there is nothing to
        // restore.
        if (intent == null) {
            return;
        }

        PushPreferences pref = PushClient.getInstance().getPushPreferences();
        PushStateStore store = PushClient.getInstance().getStore();
        // From here the changes live only in this object and the pulled key, so failure paths
        // below hand them back to the store.
        PendingChanges pending = store.pullChanges();

        try {
            String token;
            try {
                token = InstanceID.getInstance(this)
                        .getToken(PushClient.getInstance().getSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            } catch (IOException e) {
                // Wrapped in SilentException and caught by the outer catch, which restores the
                // changes and reports the error.
                throw new SilentException(e);
            }

            // Without a token the changes are restored and the sync ends without reporting an
            // error.
            if (token == null) {
                Log.e(TAG, "GCM token is null");
                store.restorePending(pending);
                return;
            }

            // A token equal to this literal is treated as a failure, reported together with the
            // stored old token.
            if (token.equals("MESSENGER")) {
                throw new Exception("new token=MESSENGER; old token=" + pref.getToken());
            }

            // Compared with the token last saved by saveRegistration; on a first sync there is
            // none, so the token counts as changed.
            final boolean isTokenChanged = !token.equals(pref.getToken());

            if (isTokenChanged || !pending.isEmpty()) {
                NotificationApi api = new NotificationApi(PushClient.getInstance().getHttpClient());

                // An auth removal overrides every other pending change: the stored token is
                // unregistered if there is one, then local state and pulled are cleared.
                if (pending.removedAuth != null) {
                    // unregister from notifications
                    if (!TextUtils.isEmpty(pref.getToken())) {
                        api.unregister(pref.getToken());
                    }
                    pref.clear();
                    store.setPulled(null);
                } else {
                    AuthTokenProvider provider = PushClient.getInstance().getAuthTokenProvider();
                    if (pending.newAuth != null) {
                        Set<String> channels = new HashSet<>(pending.addedChannels);
                        // A new token also registers the channels already subscribed, not only the
                        // newly added ones.
                        if (isTokenChanged) {
                            // add all subscribed channels to register with
                            channels.addAll(pref.getChannels());
                        }

                        // With a provider, its token is sent instead of the one passed to
                        // updateAuth, but the saved credentials still hold the updateAuth token.
                        String authToken = provider != null ? provider.getAuthToken() : pending.newAuth.token;
                        if (provider != null && authToken == null) {
                            // cannot get user token, keep the changes for the next sync
                            store.restorePending(pending);
                            return;
                        }

                        // Local state changes only after the server accepted the call, so a throw
                        // here leaves the preferences as they were and the changes are restored.
                        api.register(token, authToken, pending.newAuth.provider, channels);

                        pref.saveRegistration(token, pending.newAuth);
                        pref.addChannels(channels);
                        // Clears what the server applied and saves the rest as pulled; removed
                        // channels are still handled below.
                        pending.newAuth = null;
                        pending.addedChannels.clear();
                        store.setPulled(pending);

                        TokenListener listener = PushClient.getInstance().getListener();
                        if (listener != null) {
                            listener.onTokenRegistered(token);
                        }
                    } else if (isTokenChanged && pref.isRegistered()) {
                        Set<String> channels = new HashSet<>(pending.addedChannels);
                        channels.addAll(pref.getChannels());

                        String authToken = provider != null ? provider.getAuthToken() : pref.getAuthState().token;
                        if (provider != null && authToken == null) {
                            // cannot get user token, keep the changes for the next sync
                            store.restorePending(pending);
                            return;
                        }

                        api.register(token, authToken, pref.getAuthState().provider, channels);

                        pref.saveRegistration(token, pref.getAuthState());
                        pref.addChannels(channels);
                        pending.addedChannels.clear();
                        store.setPulled(pending);

                        TokenListener listener = PushClient.getInstance().getListener();
                        if (listener != null) {
                            listener.onTokenRegistered(token);
                        }
                    } else if (!pending.addedChannels.isEmpty()) {
                        // subscribe to notifications
                        api.subscribe(token, pending.addedChannels);
                        pref.addChannels(pending.addedChannels);
                        pending.addedChannels.clear();
                        store.setPulled(pending);
                    }

                    // Runs after whichever branch above, registration included, unless that branch
                    // returned early.
                    if (!pending.removedChannels.isEmpty()) {
                        api.unsubscribe(token, pending.removedChannels);
                        pref.removeChannels(pending.removedChannels);
                        pending.removedChannels.clear();
                        store.setPulled(pending);
                    }
                }
            }
        } catch (Exception e) {
            // Steps that already succeeded were cleared from pending and saved, so only the
            // unapplied rest is restored here.
            Log.e(TAG, "Failed to complete push sync", e);

            // restore pending changes and report error
            store.restorePending(pending);
            reportError(e);
        }
    }

    public void reportError(Exception e) {
        ExceptionHandler.hook(e);
    }
}
