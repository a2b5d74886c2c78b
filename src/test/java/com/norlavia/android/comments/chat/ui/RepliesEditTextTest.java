package com.norlavia.android.comments.chat.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RepliesEditTextTest {

    /** Text typed before a mention moves it: deleting its "@" where it now stands removes it whole. */
    @Test
    public void deletingMovedMentionsStartRemovesIt() {
        final RepliesEditText edit = new RepliesEditText(RuntimeEnvironment.getApplication());
        edit.addReply("Bob", 5);
        edit.getText().insert(0, "Hello ");
        edit.getText().delete(6, 7);
        assertEquals("Hello  ", edit.getText().toString());
        assertEquals(0, edit.getReplies().size());
    }

    /** One deletion across the end of one mention and the start of the next removes both. */
    @Test
    public void deletionAcrossTwoMentionsRemovesBoth() {
        final RepliesEditText edit = new RepliesEditText(RuntimeEnvironment.getApplication());
        edit.addReply("Al", 1);
        edit.addReply("Bob", 2);
        assertEquals("@Al @Bob ", edit.getText().toString());
        edit.getText().delete(2, 5);
        assertEquals(" ", edit.getText().toString());
        assertEquals(0, edit.getReplies().size());
    }
}
