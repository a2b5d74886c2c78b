/*
 * Keeps the pending changes that PushSyncService applies, saved as Gson JSON under two preference
 * keys. current holds changes no sync has taken yet, and pulled holds changes a running sync has
 * taken but not finished. Each public edit updates the in-memory PendingChanges and saves it as
 * current; pullChanges hands a copy to the sync and moves it to pulled. setPulled saves what is
 * left after each server step, and restorePending merges an unfinished batch back into current. At
 * construction both keys are read and merged, so changes from a sync that never finished are kept.
 */
package com.norlavia.android.pushclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.norlavia.android.commons.ApplicationHolder;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

class PushStateStore {

    private PushClient client;
    private Gson gson = new Gson();
    private SharedPreferences configPrefs;

    private PendingChanges pending;

    public PushStateStore(PushClient client) {
        this.client = client;
        configPrefs = ApplicationHolder.getApplication().getSharedPreferences("config_updates", Context.MODE_PRIVATE);

        // fetch current changes
        PendingChanges current = gson.fromJson(configPrefs.getString("current", null), PendingChanges.class);
        PendingChanges pulled = gson.fromJson(configPrefs.getString("pulled", null), PendingChanges.class);

        // Example: current adds a, pulled removes a and adds b; the merge keeps a added because
        // current wins, and adds b as well.
        if (current == null) {
            if (pulled == null) {
                // init with empty
                pending = new PendingChanges();
            } else {
                pending = pulled;
            }
        } else if (pulled == null) {
            pending = current;
        } else {
            // merge
            pending = mergeChanges(current, pulled);
        }
    }

    /**
     * A new auth is dropped again when the device is already registered with equal credentials, so
     * repeating the same login does not force a re-registration.
     */
    public synchronized void setAuthAndChannels(@Nullable String token, @Nullable String provider, @Nullable String... channels) {
        // set new auth
        pending.newAuth = new Credentials(token, provider);

        // check if state equal to current
        PushPreferences pref = client.getPushPreferences();
        if (pref.isRegistered() && pref.getAuthState().equals(pending.newAuth)) {
            pending.newAuth = null;
        }

        // add requested channels to added
        if (channels != null) {
            // Requested channels cancel any pending removal of the same names.
            pending.removedChannels.removeAll(Arrays.asList(channels));
            pending.addedChannels.addAll(Arrays.asList(channels));
        }

        // remove subscribed channels
        if (pref.getChannels().containsAll(pending.addedChannels)) {
            pending.addedChannels.clear();
        }

        // reset removed auth state
        pending.removedAuth = null;

        // save to current
        savePending("current", pending);
    }

    public synchronized void addChannels(String... channels) {
        // An add cancels a pending removal of the same channel, as a removal cancels an add.
        pending.removedChannels.removeAll(Arrays.asList(channels));
        pending.addedChannels.addAll(Arrays.asList(channels));

        // remove subscribed channels
        if (client.getPushPreferences().getChannels().containsAll(pending.addedChannels)) {
            pending.addedChannels.clear();
        }

        savePending("current", pending);
    }

    /**
     * Removals are not checked against the subscribed set, so a name that was never subscribed
     * still reaches the server's unsubscribe.
     */
    public synchronized void removeChannels(String... channels) {
        List<String> list = Arrays.asList(channels);
        pending.addedChannels.removeAll(list);
        pending.removedChannels.addAll(list);

        savePending("current", pending);
    }

    /**
     * Saves pending as pulled and clears current in one apply, then swaps in an empty object, so
     * edits made while the sync runs collect apart from the batch it holds.
     */
    public synchronized PendingChanges pullChanges() {
        configPrefs.edit()
                .putString("pulled", gson.toJson(pending))
                .putString("current", null)
                .apply();

        PendingChanges tmp = new PendingChanges(pending);
        pending = new PendingChanges();

        return tmp;
    }

    /**
     * Called after each server step with what is left; the sync passes null once auth has been
     * removed and nothing remains.
     */
    public synchronized void setPulled(PendingChanges changes) {
        savePending("pulled", changes);
    }

    public synchronized void restorePending(PendingChanges changes) {
        savePending("pulled", null);
        // In the merge the in-memory edits count as newer, so they win over the returned batch.
        pending = mergeChanges(pending, changes);
        // Saved as current, so the merged changes survive a restart before the next sync.
        savePending("current", pending);
    }

    /**
     * A pending auth removal in current discards everything else. Otherwise current's newAuth
     * wins, and without one older's auth state is taken; if that brings a removedAuth, no channels
     * are kept. Channel sets are unioned, except that an older add is dropped when current removes
     * it and an older removal is dropped when current adds it.
     */
    private PendingChanges mergeChanges(PendingChanges current, PendingChanges older) {
        PendingChanges merged = new PendingChanges();

        if (current.removedAuth != null) {
            merged.removedAuth = current.removedAuth;
        } else {
            if (current.newAuth != null) {
                merged.newAuth = current.newAuth;
            } else {
                merged.newAuth = older.newAuth;
                merged.removedAuth = older.removedAuth;
                // don't apply channels
            }

            if (merged.removedAuth == null) {
                merged.addedChannels.addAll(current.addedChannels);
                merged.removedChannels.addAll(current.removedChannels);
                for (String s : older.addedChannels) {
                    // if channel not removed later then add it
                    if (!current.removedChannels.contains(s)) {
                        merged.addedChannels.add(s);
                    }
                }
                for (String r : older.removedChannels) {
                    // if channel not added later then add it to removed
                    if (!current.addedChannels.contains(r)) {
                        merged.removedChannels.add(r);
                    }
                }
            }
        }

        return merged;
    }

    /**
     * apply writes to disk in the background, so later calls read the in-memory pending object,
     * not the stored JSON.
     */
    private void savePending(String key, PendingChanges pending) {
        configPrefs.edit()
                .putString(key, gson.toJson(pending))
                .apply();
    }

}
