package ru.mibevia.parom.model.cmt;

import com.norlavia.android.comments.chat.CmtCounter;
import com.norlavia.android.comments.entity.CmtSocketComment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.mibevia.parom.ChatRun;
import ru.mibevia.parom.manager.ChatManagerImpl;
import ru.mibevia.parom.manager.SettingsManager;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CmtSocketCounterTest {

    @Before
    public void setUp() {
        ChatRun.fresh();
    }

    @After
    public void tearDown() {
        ChatRun.close();
    }

    /** Live comments count up the counter of the chat's current filter: every comment for the
     * whole chat, only my region's with the region filter on. */
    @Test
    public void countsLiveCommentsOfTheCurrentFilter() {
        final Profile profile = new Profile();
        profile.regionId = "82";
        SettingsManager.getInstance().setProfile(profile);
        final ChatManagerImpl chat = ChatManagerImpl.getInstance();
        final CmtCounter all = CmtCounter.getInstance(chat.getCurrentCommentsWhere());
        all.onChatInit();
        chat.setRegionFilterEnabled(true);
        final CmtCounter mine = CmtCounter.getInstance(chat.getCurrentCommentsWhere());
        mine.onChatInit();

        final CmtSocketComment[] comments = {comment("82"), comment("23"), comment(null)};
        new CmtSocketCounter().onNewComment(comments);
        assertEquals(1, (int) mine.getCachedUnreadCount());
        assertEquals(0, (int) all.getCachedUnreadCount());
        chat.setRegionFilterEnabled(false);
        new CmtSocketCounter().onNewComment(comments);
        assertEquals(3, (int) all.getCachedUnreadCount());
        assertEquals(1, (int) mine.getCachedUnreadCount());
    }

    private static CmtSocketComment comment(String regionId) {
        final CmtSocketComment comment = new CmtSocketComment();
        if (regionId != null) {
            comment.attributes.put("regionId", regionId);
        }
        return comment;
    }
}
