/*
 * Image-viewer entry whose caption combines the comment author's name with their car number.
 */
package ru.mibevia.parom.model.cmt;

import android.text.TextUtils;

import com.norlavia.android.comments.entity.CmtAttachViewerImage;

public class AttachViewerImage extends CmtAttachViewerImage<AttachComment> {

    /**
     * Returns "name (carNumber)", e.g. "Pilot (A123BC)"; returns only the name when carNumber is
     * null or empty.
     */
    public String getFullUserName() {
        return TextUtils.isEmpty(comment.carNumber) ? comment.name : comment.name + " (" + comment.carNumber + ")";
    }

}
