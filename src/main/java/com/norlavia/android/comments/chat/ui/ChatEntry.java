/*
 * A row of the chat list keyed by view type and timestamp; equality and hashing use only these two
 * fields and the exact class.
 */
package com.norlavia.android.comments.chat.ui;

import com.norlavia.android.commons.ui.adapter.AdapterItem;

public class ChatEntry extends AdapterItem {

    public final long timestamp;

    public ChatEntry(int type, long timestamp) {
        super(type);
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class check keeps a subclass entry from equaling a plain ChatEntry with the same
        // type and timestamp.
        if (o == null || getClass() != o.getClass()) return false;

        ChatEntry entry = (ChatEntry) o;

        return entry.type == type && timestamp == entry.timestamp;

    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    // Comment view types start above 100
    public boolean isComment() {
        return type > 100;
    }
}
