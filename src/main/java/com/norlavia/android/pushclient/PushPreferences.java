/*
 * Persists the push state the server has confirmed. The last registered device token sits in its
 * own preferences file; a second file holds the registered flag, the credentials used and the
 * subscribed channel set. Methods are synchronized because both the app's thread and the sync
 * worker reach them. Channels load lazily into an in-memory set, and each add or remove writes the
 * whole set back.
 */
package com.norlavia.android.pushclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.norlavia.android.commons.ApplicationHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class PushPreferences {

    private SharedPreferences tokenPrefs;
    private SharedPreferences pushPrefs;
    private Set<String> channels;

    /**
     * Requires the application to be set in ApplicationHolder already; PushClient sets it before
     * creating this object.
     */
    public PushPreferences() {
        tokenPrefs = ApplicationHolder.getApplication().getSharedPreferences("gcm_token", Context.MODE_PRIVATE);
        pushPrefs = ApplicationHolder.getApplication().getSharedPreferences("push_prefs", Context.MODE_PRIVATE);
    }

    // return current token
    public synchronized String getToken() {
        return tokenPrefs.getString("token", null);
    }

    private void saveToken(String token) {
        tokenPrefs.edit().putString("token", token).apply();
    }

    // return current auth state
    @NonNull
    public synchronized Credentials getAuthState() {
        return new Credentials(pushPrefs);
    }

    // true if current token is registered
    public synchronized boolean isRegistered() {
        return pushPrefs.getBoolean("registered", false);
    }

    // save registration details
    public synchronized void saveRegistration(String token, Credentials authState) {
        Credentials.saveTo(pushPrefs.edit(), authState)
                .putBoolean("registered", true)
                .apply();

        saveToken(token);
    }

    @NonNull
    public synchronized Set<String> getChannels() {
        if (channels == null) {
            // Copied into a new HashSet, so later adds and removes change a private set and not
            // the one the preferences returned.
            channels = new HashSet<>(pushPrefs.getStringSet("channels", Collections.<String>emptySet()));
        }
        return channels;
    }

    public synchronized void addChannels(Collection<String> add) {
        getChannels().addAll(add);
        pushPrefs.edit().putStringSet("channels", channels).apply();
    }

    public synchronized void removeChannels(Collection<String> remove) {
        getChannels().removeAll(remove);
        pushPrefs.edit().putStringSet("channels", channels).apply();
    }

    /**
     * Resets the stored credentials and device token, and empties both the stored channel key and
     * the in-memory set, so the next token counts as changed.
     */
    public synchronized void clear() {
        Credentials.saveTo(pushPrefs.edit(), null)
                .putString("channels", null)
                .apply();
        saveToken(null);
        channels = new HashSet<>();
    }
}
