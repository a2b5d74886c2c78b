/*
 * Chat comment extended with the author's profile, car number, region and bot marker; it supplies
 * mention and reply ids and emoji-rendered text to the comments library.
 */
package ru.mibevia.parom.model.cmt;

import com.norlavia.android.comments.SelectChildren;
import com.norlavia.android.comments.entity.CmtChatComment;

import ru.mibevia.parom.util.EmojiParser;

public class Comment extends CmtChatComment {

    public static final String THREAD_TYPE = "drom-static";
    public static final String THREAD_NAME = "parom";

    /**
     * getMentionUserId reads profile.id, so this must be set before mentions are resolved.
     */
    @SelectChildren("profile")
    public Profile profile;

    public String carNumber;
    public String regionId;

    @Override
    public int getMentionUserId() {
        return profile.id;
    }

    /**
     * Raw reply ids string, returned unchanged by getReplyIds.
     */
    public String replyProfileIds;

    @Override
    public String getReplyIds() {
        return replyProfileIds;
    }

    /**
     * Shortcodes shown as their emoji.
     */
    @Override
    public String getShownText() {
        return EmojiParser.demojizedText(text);
    }

    public Integer isBot;
}
