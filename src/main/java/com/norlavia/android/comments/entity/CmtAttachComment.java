/*
 * Serializable comment ordered by dateTime alone, oldest first.
 */
package com.norlavia.android.comments.entity;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class CmtAttachComment implements Serializable, Comparable<CmtAttachComment> {
    public String name;
    public long dateTime;

    @Override
    public int compareTo(@NonNull CmtAttachComment another) {
        // Equal times compare as 0 whatever the names are.
        return dateTime < another.dateTime ? -1 : dateTime == another.dateTime ? 0 : 1;
    }
}
