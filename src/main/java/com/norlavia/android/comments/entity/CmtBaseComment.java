/*
 * Base comment whose identity is its id and whose order is by dateTime, then by id.
 */
package com.norlavia.android.comments.entity;

import android.support.annotation.NonNull;

public class CmtBaseComment implements Comparable<CmtBaseComment> {
    public int id;
    public String name;
    public String text;
    public long dateTime;
    public String appName;
    public String os;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CmtBaseComment)) return false;
        final CmtBaseComment comment = (CmtBaseComment) o;
        // Only id decides equality; text, name and time are ignored.
        return id == comment.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public int compareTo(@NonNull CmtBaseComment another) {
        // Ties on dateTime fall back to id, so the result is 0 only when both fields match. For
        // example, equal times with ids 2 and 7 give -1.
        return (dateTime < another.dateTime ? -1 : dateTime > another.dateTime ? 1
                : (id < another.id ? -1 : id == another.id ? 0 : 1));
    }
}
