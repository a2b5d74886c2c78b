package com.norlavia.android.comments.chat;

import android.net.Uri;

import com.norlavia.android.comments.CommentsWhere;
import com.norlavia.android.comments.entity.CmtSocketComment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.mibevia.parom.ChatRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CmtCounterTest {

    @Before
    public void setUp() {
        ChatRun.fresh();
    }

    @After
    public void tearDown() {
        ChatRun.close();
    }

    /** One counter per filter, whichever form names it; a region makes another filter. */
    @Test
    public void keepsOneCounterPerFilter() {
        final CommentsWhere where = new CommentsWhere().byThreadTypeAndThreadName("drom-static", "parom");
        assertEquals("{\"threadName\":\"parom\",\"threadType\":\"drom-static\"}", where.build());
        assertSame(CmtCounter.getInstance(where), CmtCounter.getInstance(where.build()));
        final CommentsWhere region = new CommentsWhere().byThreadTypeAndThreadName("drom-static", "parom");
        region.field("regionId").eq("82");
        assertEquals("{\"regionId\":\"82\",\"threadName\":\"parom\",\"threadType\":\"drom-static\"}", region.build());
        assertNotSame(CmtCounter.getInstance(where), CmtCounter.getInstance(region));
    }

    /** Live comments count only once the count is known; the server counts the comments after
     * the last one read; opening and leaving the chat reset it and record the filter and the last
     * comment read, as the provider tells. */
    @Test
    public void countsAfterLastReadAndResetsOnRead() throws Exception {
        final String where = "{\"threadName\":\"parom\",\"threadType\":\"drom-static\"}";
        final CmtCounter counter = CmtCounter.getInstance(where);
        counter.onNewSocketComment(new CmtSocketComment());
        assertNull(counter.getCachedUnreadCount());
        assertEquals(5, (int) counter.getUnreadCount());

        counter.onChatPause(3);
        assertEquals("3", ChatRun.provider("last_comment_id?where=" + Uri.encode(where)));
        assertEquals(0, (int) counter.getCachedUnreadCount());
        assertEquals(2, (int) counter.getUnreadCount());
        counter.onNewSocketComment(new CmtSocketComment());
        assertEquals(3, (int) counter.getCachedUnreadCount());

        counter.onChatInit();
        assertEquals(0, (int) counter.getCachedUnreadCount());
        assertEquals(where, ChatRun.provider("last_where"));
        counter.onChatPause(null);
        assertEquals("3", ChatRun.provider("last_comment_id?where=" + Uri.encode(where)));
    }
}
