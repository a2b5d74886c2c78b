/*
 * Attachment comment data extended with the author's car number, which AttachViewerImage adds to
 * its caption.
 */
package ru.mibevia.parom.model.cmt;

import com.norlavia.android.comments.entity.CmtAttachComment;

public class AttachComment extends CmtAttachComment {
    public String carNumber;
}
