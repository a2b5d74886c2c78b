/*
 * Tests ChatManagerImpl against the comments stub server. Other users' posts are made over HTTP
 * through ChatRun. setUp resets the server and the chat singletons, and tearDown resets the server
 * again and closes the activities and socket that were started. One test covers restoring history
 * after missed comments. The other covers moving the old chat's name and plate from
 * SharedPreferences into the new profile.
 */
package ru.mibevia.parom.manager;

import android.content.SharedPreferences;

import com.norlavia.android.comments.Cmt;
import com.norlavia.android.comments.chat.ChatArgs;
import com.norlavia.android.comments.util.LazyFetchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ru.mibevia.parom.ChatRun;
import ru.mibevia.parom.model.cmt.Comment;
import stubserver.CmtStub;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerImplTest {

    private StubServer stub;

    @Before
    public void setUp() {
        // Clears the profile, tutorial and unread counters that earlier tests may have left in the
        // singletons.
        stub = ChatRun.fresh();
    }

    @After
    public void tearDown() {
        stub.comments().reset();
        ChatRun.close();
    }

    /** After a reconnect only the comments missed are added to the feed; when more than a page was
     * missed the newest page replaces the feed instead. */
    @Test
    public void restoresMissedCommentsOrReplacesFeed() throws Exception {
        final ChatManagerImpl chat = ChatManagerImpl.getInstance();
        final ChatArgs args = new ChatArgs("drom-static", "parom");
        // The feed is loaded first, from the five seeded comments, before any comments are missed.
        assertEquals(5, chat.initComments(args).items.size());
        ChatRun.post(ChatRun.OLGA, "Раз");
        ChatRun.post(ChatRun.OLGA, "Два");
        // Two missed comments come back as a part, newest first, so "Два" is at index 0.
        LazyFetchResult<Comment> restored = chat.restoreHistory(args);
        assertTrue(restored.isPart);
        assertEquals("Два", restored.items.get(0).text);
        assertEquals(2, restored.items.size());

        // 31 posts exceed the 30-comment page, so the result is a full replacement with hasMore
        // set, rather than a part.
        for (int i = 0; i < 31; i++) {
            ChatRun.post(ChatRun.OLGA, "Ещё " + i);
        }
        restored = chat.restoreHistory(args);
        assertFalse(restored.isPart);
        assertTrue(restored.hasMore);
        assertEquals(30, restored.items.size());
    }

    /** The name and car number of the old chat move into the new profile: the plate cleaned up and
     * its region found; a name over 15 letters or a plate that is not one is left out. */
    @Test
    public void carriesOldNameAndPlateIntoProfile() throws Exception {
        // The preferences are read from SettingsManager's private field so the old-chat keys can
        // be planted directly.
        final SharedPreferences prefs = ReflectionHelpers.getField(SettingsManager.getInstance(), "prefs");
        try {
            // The lower-case plate with a space is expected back as "А123ВС82", and its trailing
            // 82 as the region.
            prefs.edit().putString(SettingsManager.OLD_CHATNAME, "Водитель").putString(SettingsManager.OLD_CAR_NUMBER, "а123вс 82").commit();
            ChatManagerImpl.getInstance().refreshProfileIfNeed();
            CmtStub.Profile saved = stub.comments().profile(Cmt.spy());
            assertEquals("Водитель", saved.displayName);
            assertEquals("А123ВС82", saved.carNumber);
            assertEquals("82", saved.regionId);
            // The local profile must hold the same cleaned plate as the server copy.
            assertEquals("А123ВС82", SettingsManager.getInstance().getProfile().carNumber);

            stub.comments().reset();
            // Both the server and the local profile are cleared, so refreshProfileIfNeed creates a
            // profile again.
            ReflectionHelpers.setField(SettingsManager.getInstance(), "profile", null);
            // A 17-character name and an all-digit plate, both expected to be left out.
            prefs.edit().putString(SettingsManager.OLD_CHATNAME, "Очень длинное имя").putString(SettingsManager.OLD_CAR_NUMBER, "12345").commit();
            ChatManagerImpl.getInstance().refreshProfileIfNeed();
            saved = stub.comments().profile(Cmt.spy());
            // A profile is still saved, only without the name, plate and region.
            assertNull(saved.displayName);
            assertNull(saved.carNumber);
            assertNull(saved.regionId);
        } finally {
            // Removes the old keys so no later test migrates them.
            prefs.edit().remove(SettingsManager.OLD_CHATNAME).remove(SettingsManager.OLD_CAR_NUMBER).commit();
        }
    }
}
