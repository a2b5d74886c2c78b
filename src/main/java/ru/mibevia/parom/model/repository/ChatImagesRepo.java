/*
 * Singleton image repository that wraps each chat image in an AttachViewerImage. The wrapper's
 * comment carries only the date, the author name and the car number. The base repository calls
 * newAttachViewerImage, and the viewer builds its captions from those fields.
 */
package ru.mibevia.parom.model.repository;

import com.norlavia.android.comments.chat.CmtImagesRepository;
import com.norlavia.android.comments.entity.CmtBaseComment;
import com.norlavia.android.comments.entity.CmtImage;

import ru.mibevia.parom.model.cmt.AttachComment;
import ru.mibevia.parom.model.cmt.AttachViewerImage;
import ru.mibevia.parom.model.cmt.Comment;

public class ChatImagesRepo extends CmtImagesRepository<AttachViewerImage> {

    public static final ChatImagesRepo INSTANCE = new ChatImagesRepo();

    /**
     * Private constructor, so INSTANCE is the only instance.
     */
    private ChatImagesRepo() {
        super(AttachViewerImage.class);
    }

    @Override
    protected AttachViewerImage newAttachViewerImage(CmtImage cmtImage, CmtBaseComment cmtBaseComment) {
        AttachViewerImage attachViewerImage = new AttachViewerImage();
        attachViewerImage.image = cmtImage;
        attachViewerImage.comment = new AttachComment();
        attachViewerImage.comment.dateTime = cmtBaseComment.dateTime;
        attachViewerImage.comment.name = cmtBaseComment.name;
        // The cast assumes every comment handed in is this app's Comment; any other CmtBaseComment
        // throws ClassCastException here.
        attachViewerImage.comment.carNumber = ((Comment) cmtBaseComment).carNumber;

        return attachViewerImage;
    }
}
