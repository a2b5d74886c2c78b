/*
 * Image paired with a comment, ordered by the comment's time but equal and hashed by image id
 * alone.
 */
package com.norlavia.android.comments.entity;

import android.support.annotation.NonNull;

public class CmtAttachViewerImage<C extends CmtAttachComment>
        extends CmtImageWithComment<CmtImage, C>
        implements Comparable<CmtAttachViewerImage<C>> {
    @Override
    public int compareTo(@NonNull CmtAttachViewerImage<C> another) {
        // Ordering follows the comment's dateTime, so images with the same time compare as 0 even
        // when their ids differ.
        return comment.compareTo(another.comment);
    }

    @Override
    public int hashCode() {
        return image.id;
    }

    @Override
    public boolean equals(Object o) {
        // Only image ids are compared and the comment is ignored, which keeps equals consistent
        // with hashCode.
        return o instanceof CmtAttachViewerImage && image.id == ((CmtAttachViewerImage) o).image.id;
    }
}
