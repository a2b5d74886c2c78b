package com.norlavia.android.comments;

/**
 * Progress of an upload: bytes sent so far out of total.
 */
public interface CmtProgressListener {
    void transferred(long transferred, long total);
}
