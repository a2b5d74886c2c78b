/*
 * Records the auth and channel changes requested since the last sync: a new credential, a removed
 * one, and channels to add or remove. The state store saves it as Gson JSON, and the sync service
 * clears each part once the server has applied it.
 */
package com.norlavia.android.pushclient;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

class PendingChanges {
    @Nullable
    public Credentials newAuth;
    @Nullable
    public Credentials removedAuth;

    @NonNull
    public final Set<String> addedChannels;
    @NonNull
    public final Set<String> removedChannels;

    public PendingChanges() {
        addedChannels = new HashSet<>();
        removedChannels = new HashSet<>();
    }

    /**
     * Copies the channel sets so later edits on either object don't reach the other; the
     * credentials can be shared because their fields are final.
     */
    public PendingChanges(PendingChanges copy) {
        newAuth = copy.newAuth;
        removedAuth = copy.removedAuth;
        addedChannels = new HashSet<>(copy.addedChannels);
        removedChannels = new HashSet<>(copy.removedChannels);
    }

    /**
     * True when nothing is pending; the sync service then makes no server call unless the device
     * token changed.
     */
    public boolean isEmpty() {
        return newAuth == null &&
                removedAuth == null &&
                addedChannels.isEmpty() &&
                removedChannels.isEmpty();
    }
}
