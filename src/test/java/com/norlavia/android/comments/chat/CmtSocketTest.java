/*
 * Robolectric tests of the chat socket, run against the environment ChatRun prepares before each
 * test and closes after it. One test connects, joins a room, posts two comments through ChatRun
 * and checks the fields the chat manager's listener receives. The other calls the socket's error
 * listeners by hand, disconnects, and advances the main looper to see whether the socket comes
 * back.
 */
package com.norlavia.android.comments.chat;

import com.norlavia.android.comments.Cmt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.ChatRun;
import ru.mibevia.parom.model.cmt.Comment;
import ru.mibevia.parom.model.cmt.NewComment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CmtSocketTest {

    @Before
    public void setUp() {
        ChatRun.fresh();
    }

    @After
    public void tearDown() {
        ChatRun.close();
    }

    /** A "comment created" payload reaches the chat manager's listeners as a comment of the room's
     * thread: its image, author profile and mention from the attributes, and nothing for the
     * attributes left out (no region, car number or bot mark). */
    @Test
    public void deliversCommentsOfJoinedRoom() throws Exception {
        final List<Comment> received = new ArrayList<>();
        // The listener is registered before connecting, so no comment can arrive before it is in
        // place.
        CmtChat.<Comment, NewComment>getChatManager().registerListener(new ChatManager.Listener<Comment>() {
            @Override
            public void onNewComment(Comment comment) {
                received.add(comment);
            }

            @Override
            public void onUploadProgress(long uploaded, long total) {
            }
        });
        CmtChat.socket().connect();
        CmtChat.getChatManager().joinRoom("drom-static", "parom");
        // The join is requested before the socket is online; waiting for STATUS_ONLINE and then
        // settling comes before any comment is posted.
        assertTrue(AppRun.settleUntil(() -> CmtChat.socket().getStatus() == CmtSocket.STATUS_ONLINE));
        AppRun.settle();

        // The author's profile id is kept to compare with the received comment's profile.id.
        final int profile = ChatRun.profile(Cmt.spy(), "Антон", null, null).get("id").getAsInt();
        ChatRun.post(Cmt.spy(), "@Ольга смотри", "replyNames", "[\"@Ольга\"]", "replyProfileIds", "[2]");
        ChatRun.postImage(ChatRun.OLGA, "Очередь", ChatRun.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "q.jpg")));
        // The assertions below take received.get(0) as the text post and get(1) as the image post,
        // so they rely on arrival in posting order.
        assertTrue(AppRun.settleUntil(() -> received.size() == 2));

        final Comment mention = received.get(0);
        assertEquals("@Ольга смотри", mention.text);
        assertEquals("Антон", mention.name);
        assertEquals("drom-static", mention.threadType);
        assertEquals("parom", mention.threadName);
        assertEquals(profile, mention.profile.id);
        // The id 2 comes from the replyProfileIds attribute sent with the post.
        assertEquals(2, mention.getReplies().get(0).userId);
        assertNull(mention.regionId);
        assertNull(mention.carNumber);
        assertNull(mention.isBot);
        assertEquals(0, mention.images.length);

        final Comment photo = received.get(1);
        assertEquals(1, photo.images.length);
        // The preview URL is checked only by its ending, which embeds the image's own id under the
        // 150x150 path.
        assertTrue(photo.images[0].preview.endsWith("/images/150x150/" + photo.images[0].id + ".jpg"));
        assertEquals(2, photo.profile.id);
    }

    /** A socket error schedules a reconnect; a disconnect before it comes cancels it. */
    @Test
    public void disconnectCancelsReconnectAfterError() throws Exception {
        final CmtSocket socket = CmtChat.socket();
        socket.connect();
        assertTrue(AppRun.settleUntil(() -> socket.getStatus() == CmtSocket.STATUS_ONLINE));
        // Reads the private field named "socket" by reflection, so the test depends on that field
        // name.
        final Socket io = ReflectionHelpers.getField(socket, "socket");
        // Invoking the registered listeners directly simulates an error without a real network
        // failure.
        for (Emitter.Listener listener : io.listeners("connect_error")) {
            listener.call(new Exception("connection lost"));
        }
        socket.disconnect();
        // Seven seconds of looper time pass, so any reconnect posted with a delay up to that long
        // would already have run.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        AppRun.settle();
        // A null field shows that nothing recreated the socket after disconnect.
        assertNull(ReflectionHelpers.getField(socket, "socket"));
    }
}
