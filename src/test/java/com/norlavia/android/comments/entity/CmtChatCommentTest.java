package com.norlavia.android.comments.entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.mibevia.parom.model.cmt.Comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CmtChatCommentTest {

    /** Each name is found wherever it stands in the text, with the id at its index; the JSON may
     * come wrapped in quotes. */
    @Test
    public void findsEveryMentionWithItsId() {
        final Comment comment = comment("@Bob и @Al, снова @Bob", "\"[\"@Bob\",\"@Al\"]\"", "\"[5,7]\"");
        final List<CmtChatComment.Reply> replies = comment.getReplies();
        assertEquals(3, replies.size());
        assertReply(replies.get(0), "@Bob", 5, 0, 4);
        assertReply(replies.get(1), "@Bob", 5, 18, 22);
        assertReply(replies.get(2), "@Al", 7, 7, 10);
        assertTrue(comment.containsReplyId(7));
        assertFalse(comment.containsReplyId(6));
    }

    /** The offsets index the text as shown, with shortcodes turned into emoji ("🚢 жду @Ася"): a
     * mention at the end ends with the shown text. */
    @Test
    public void offsetsIndexTextWithEmoji() {
        final Comment comment = comment(":ship: жду @Ася", "[\"@Ася\"]", "[5]");
        assertReply(comment.getReplies().get(0), "@Ася", 5, 7, 11);
    }

    /** Names and ids that do not pair up, or do not parse, give no mentions. */
    @Test
    public void unpairedOrBrokenRepliesGiveNone() {
        assertEquals(0, comment("@Bob @Al", "[\"@Bob\",\"@Al\"]", "[5]").getReplies().size());
        assertEquals(0, comment("@Bob", "[\"@Bob\"]", "[x]").getReplies().size());
        assertEquals(0, comment("@Bob", null, "[5]").getReplies().size());
        assertEquals(0, comment("@Bob", "[\"@Bob\"]", null).getReplies().size());
    }

    private static Comment comment(String text, String names, String ids) {
        final Comment comment = new Comment();
        comment.text = text;
        comment.replyNames = names;
        comment.replyProfileIds = ids;
        return comment;
    }

    private static void assertReply(CmtChatComment.Reply reply, String name, int id, int start, int end) {
        assertEquals(name, reply.name);
        assertEquals(id, reply.userId);
        assertEquals(start, reply.replyStart);
        assertEquals(end, reply.replyEnd);
    }
}
