package com.norlavia.android.comments.chat.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import ru.mibevia.parom.model.cmt.Comment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommentEntryTest {

    /** Entries of one comment are equal whatever their view type, so a set holds one of them. */
    @Test
    public void entriesOfOneCommentAreOneInASet() {
        final Comment comment = new Comment();
        comment.id = 7;
        final Set<CommentEntry> entries = new HashSet<>();
        entries.add(new CommentEntry(101, comment));
        entries.add(new CommentEntry(105, comment));
        assertEquals(1, entries.size());
    }
}
