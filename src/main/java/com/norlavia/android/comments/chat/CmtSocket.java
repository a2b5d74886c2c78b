/*
 * Keeps a Socket.IO websocket connection to the comment chat service, tracks which comment threads
 * ("rooms") should be followed, and turns "comment created" events into CmtSocketComment arrays
 * for registered listeners. connect() builds the socket on a background thread through initSocket,
 * which wires every handler. The "connect" handler re-sends joins for rooms not yet confirmed. The
 * error handlers mark every room unjoined and schedule connect() again after six seconds. The
 * socket reference and the rooms map are shared between caller threads and socket callbacks and
 * are guarded by the instance monitor in most paths, while comment and status callbacks are posted
 * to one main-looper Handler so listeners run on the UI thread.
 */
package com.norlavia.android.comments.chat;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norlavia.android.comments.entity.CmtImage;
import com.norlavia.android.comments.entity.CmtSocketComment;
import com.norlavia.android.commons.error.ExceptionHandler;

import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmtSocket {

    /**
     * Returns whatever CmtChat.socket() supplies; this class itself neither creates nor caches
     * that instance.
     */
    public static CmtSocket getInstance() {
        return CmtChat.socket();
    }

    public interface Listener {
        /**
         * Receives every comment parsed from one "comment created" event as a single array, called
         * on the main thread.
         */
        void onNewComment(CmtSocketComment[] comments);
    }

    public interface StatusListener {
        void onSocketStatusChanged(int status);
    }

    /**
     * Logs each event's name and first argument under the "socket" tag, then forwards to the
     * wrapped listener; without a wrapped listener it only logs.
     */
    private class LoggedListener implements Emitter.Listener {

        private final String eventName;
        private final Emitter.Listener listener;

        private LoggedListener(String eventName) { this(eventName, null); }

        private LoggedListener(String eventName, Emitter.Listener listener) {
            this.eventName = eventName;
            this.listener = listener;
        }

        @Override
        public void call(Object ...args) {
            // Only the first argument is logged; an empty or null argument array logs an empty
            // body.
            String message = args != null && args.length > 0 ? args[0].toString() : "";
            Log.d("socket", "event: '" + eventName + "', body: " + message);
            if (listener != null) listener.call(args);
        }
    }

    /**
     * getStatus returns 0, matching neither constant, until the first status notification.
     */
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_CONNECTING = 2;

    /**
     * initSocket picks one of these four from isDev and useHttps.
     */
    private static final String URL_PROD_HTTP = "http://chat-service.example";
    private static final String URL_PROD_HTTPS = "https://chat-service.example";
    private static final String URL_DEV_HTTP = "http://chat-service-dev.example";
    private static final String URL_DEV_HTTPS = "https://chat-service-dev.example";

    /**
     * Incoming server event names; the outgoing "join room" and "leave room" names are literals in
     * the emit calls.
     */
    private static final String EVENT_JOINED = "joined room";
    private static final String EVENT_LEFT = "left room";
    private static final String EVENT_COMMENT = "comment created";

    /**
     * No socket exists until connect() is called; the handler binds later callbacks to the main
     * thread.
     */
    public CmtSocket(boolean isDev, boolean useHttps, boolean logEvents) {
        super();
        this.isDev = isDev;
        this.useHttps = useHttps;
        this.logEvents = logEvents;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each call starts a fresh thread. Locking the instance serializes it with disconnect, room
     * changes and socket callbacks, so overlapping calls share the one socket initSocket builds
     * and call connect only when it is not already connected.
     */
    public void connect() {
        final Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Connecting runs below UI priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                synchronized (CmtSocket.this) {
                    initSocket();
                    if (!socket.connected()) socket.connect();
                }
            }
        });
        connectThread.start();
    }

    /**
     * Rooms stay in currentRooms but are flagged unjoined, and the socket is dropped, so the next
     * connect() builds a new socket whose "connect" handler re-joins them all.
     */
    public synchronized void disconnect() {
        // A reconnect scheduled by an earlier socket error must not bring the socket back.
        handler.removeCallbacks(reconnectCallback);
        if (socket != null) {
            socket.close();
            synchronized (this) {
                for (Room room: currentRooms.keySet()) {
                    room.isJoined = false;
                }
            }
            socket = null;
        }
    }

    /**
     * Builds only when socket is null, so handlers are registered once per socket instance; the
     * caller must hold the monitor, as connect() does.
     */
    private void initSocket() {
        if (socket == null) {
            try {
                IO.Options options = new IO.Options();
                // Restricts the client to the websocket transport, with no polling fallback.
                options.transports = new String[] { "websocket" };

                final String url;
                if (isDev) {
                    url = useHttps ? URL_DEV_HTTPS : URL_DEV_HTTP;
                } else {
                    url = useHttps ? URL_PROD_HTTPS : URL_PROD_HTTP;
                }

                // If the default SSLContext cannot be obtained, the exception goes to
                // ExceptionHandler.hook and the socket is still created, but without the SSL
                // context, verifier or secure flag.
                if (useHttps) {
                    try {
                        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                            @Override
                            public boolean verify(String s, SSLSession sslSession) {
                                HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                                return defaultVerifier.verify(s, sslSession);
                            }
                        };
                        options.sslContext = SSLContext.getDefault();
                        options.hostnameVerifier = hostnameVerifier;
                        options.secure = true;
                    } catch (NoSuchAlgorithmException e) {
                        ExceptionHandler.hook(e);
                    }
                }

                socket = IO.socket(url, options);
            } catch (URISyntaxException e) {
                // не может такого быть
                throw new RuntimeException(e);
            }

            // Sets the Socket.IO manager's timeout to 10 seconds.
            socket.io().timeout(10000L);

            // These logging listeners are added alongside the functional ones, so for shared names
            // such as "error" both run.
            if (logEvents) {
                logEvent("connect");
                logEvent("connect_error");
                logEvent("connect_timeout");
                logEvent("disconnect");
                logEvent("error");
                logEvent("message");
                logEvent("reconnect");
                logEvent("reconnect_attempt");
                logEvent("reconnect_error");
                logEvent("reconnect_failed");
                logEvent("reconnecting");
            }

            // Removing before posting keeps at most one reconnect pending: three errors in quick
            // succession leave a single connect() six seconds after the last one. Clearing
            // isJoined makes the next "connect" re-emit every join.
            Emitter.Listener errorListener = new Emitter.Listener() {
                @Override
                public void call(Object ...args) {
                    synchronized (CmtSocket.this) {
                        handler.removeCallbacks(reconnectCallback);
                        handler.postDelayed(reconnectCallback, 6000);

                        for (Room room: currentRooms.keySet()) {
                            room.isJoined = false;
                        }

                        notifyStatusChanged(STATUS_CONNECTING);
                    }
                }
            };

            socket.on("error", errorListener)
                    .on("connect_error", errorListener)
                    .on("connect_timeout", errorListener);

            // Rooms already flagged joined are skipped. The status is posted after the lock is
            // released.
            socket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object ...args) {
                    synchronized (CmtSocket.this) {
                        for (Room room: currentRooms.keySet()) {
                            if (!room.isJoined) {
                                emitJoinRoom(room);
                            }
                        }
                    }
                    notifyStatusChanged(STATUS_ONLINE);
                }
            });

            // A confirmed room missing from the map is still added, so a join started elsewhere is
            // tracked and re-joined after a reconnect. Malformed payloads give null from
            // Room.fromJson and are ignored.
            bindEvent(EVENT_JOINED, new Emitter.Listener() {
                @Override
                public void call(Object ...args) {
                    synchronized (CmtSocket.this) {
                        Room joined = Room.fromJson((JSONObject) args[0]);
                        if (joined != null) {
                            Room current = currentRooms.get(joined);
                            if (current == null) {
                                joined.isJoined = true;
                                currentRooms.put(joined, joined);
                            } else {
                                current.isJoined = true;
                            }
                        }
                    }
                }
            });

            // Removing the room keeps the "connect" handler from joining it again.
            bindEvent(EVENT_LEFT, new Emitter.Listener() {
                @Override
                public void call(Object ...args) {
                    synchronized (CmtSocket.this) {
                        Room left = Room.fromJson((JSONObject) args[0]);
                        if (left != null) {
                            currentRooms.remove(left);
                        }
                    }
                }
            });

            // Expects {"comments":[...]}; a missing required field, a bad cast or a short room
            // path aborts the whole batch with a log entry, and no listener is called.
            bindEvent(EVENT_COMMENT, new Emitter.Listener() {
                @Override
                public void call(Object ...args) {
                    try {
                        JSONObject object = (JSONObject) args[0];
                        JSONArray array = object.getJSONArray("comments");
                        final CmtSocketComment[] comments = new CmtSocketComment[array.length()];
                        for (int i = 0; i < array.length(); ++i) {
                            JSONObject item = array.getJSONObject(i);
                            CmtSocketComment socketComment = new CmtSocketComment();
                            socketComment.id = item.getInt("id");
                            socketComment.dateTime = item.getLong("dateTime");
                            socketComment.text = item.getString("body");
                            socketComment.name = item.getString("name");
                            // For "/threads/news/42", split gives ["", "threads", "news", "42"],
                            // so index 2 is the type and index 3 the name, matching Room.toString.
                            String[] room = item.getString("room").split("/");
                            socketComment.threadType = room[2];
                            socketComment.threadName = room[3];
                            // optInt yields 0 for any of these ids when the key is absent.
                            socketComment.profileId = item.optInt("profile_id");
                            socketComment.userId = item.optInt("user_id");
                            socketComment.providerUserId = item.optInt("provider_user_id");
                            // Attachments are optional; without them images keeps whatever
                            // CmtSocketComment initializes it to.
                            JSONArray imagesArray = item.optJSONArray("attachments");
                            if (imagesArray != null) {
                                socketComment.images = new CmtImage[imagesArray.length()];
                                for (int imgidx = 0; imgidx < imagesArray.length(); ++imgidx) {
                                    JSONObject imageJson = imagesArray.getJSONObject(imgidx);
                                    CmtImage image = new CmtImage();
                                    image.preview = imageJson.getString("150x150");
                                    image.middle = imageJson.getString("640x480");
                                    image.high = imageJson.getString("1024x768");
                                    image.origin = imageJson.getString("origin");
                                    // Without an "id", the id is parsed from the last path segment
                                    // of the 1024x768 URL up to its first dot, so ".../5531.jpg"
                                    // gives 5531; if parsing fails it stays -1.
                                    int id = imageJson.optInt("id", -1);
                                    if (id == -1) {
                                        try {
                                            String[] parts = image.high.split("/");
                                            String iid = parts[parts.length - 1].split("\\.")[0];
                                            id = Integer.valueOf(iid);
                                        } catch (Exception ignored) {
                                            // do nothing
                                        }
                                    }
                                    image.id = id;
                                    socketComment.images[imgidx] = image;
                                }
                            }
                            // Unlike attachments, both attribute arrays are required, and a
                            // missing one aborts the batch.
                            JSONArray attributeArray = item.getJSONArray("attributes");
                            for (int j = 0; j < attributeArray.length(); ++j) {
                                JSONObject attributeItem = attributeArray.getJSONObject(j);
                                socketComment.attributes.put(
                                        attributeItem.getString("key"),
                                        attributeItem.getString("value")
                                );
                            }
                            JSONArray profileArray = item.getJSONArray("profileAttributes");
                            for (int j = 0; j < profileArray.length(); ++j) {
                                JSONObject attributeItem = profileArray.getJSONObject(j);
                                socketComment.profileAttributes.put(
                                        attributeItem.getString("key"),
                                        attributeItem.getString("value")
                                );
                            }
                            comments[i] = socketComment;
                        }

                        // Every listener receives the same array instance, on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (Listener listener: listeners) {
                                    listener.onNewComment(comments);
                                }
                            }
                        });

                    } catch (Exception e) {
                        Log.e("socket", "failed to parse new comments", e);
                    }
                }
            });
        }
    }

    /**
     * Duplicate joins are ignored. With no socket the room is only recorded, and the "connect"
     * handler joins it later.
     */
    public void joinRoom(String type, String name) {
        synchronized (this) {
            Room room = new Room(type, name);
            if (!currentRooms.containsKey(room)) {
                currentRooms.put(room, room);
                emitJoinRoom(room);
            }
        }
    }

    /**
     * Sends the room's path form, for example "/threads/news/42"; nothing is sent or queued while
     * there is no socket.
     */
    private void emitJoinRoom(Room room) {
        if (socket != null) {
            socket.emit("join room", room.toString());
        }
    }

    /**
     * The field changes at once on the calling thread, while listeners hear about it later on the
     * main thread, so getStatus can report a change before they do.
     */
    private void notifyStatusChanged(final int status) {
        this.status = status;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusListener listener: statusListeners) {
                    listener.onSocketStatusChanged(status);
                }
            }
        });
    }

    public int getStatus() {
        return status;
    }

    /**
     * The room is removed locally first, so a reconnect never re-joins it even when there is no
     * socket to send the leave.
     */
    public void leaveRoom(String type, String name) {
        synchronized (this) {
            Room room = new Room(type, name);
            currentRooms.remove(room);
            if (socket != null) {
                socket.emit("leave room", room.toString());
            }
        }
    }

    /**
     * Sets make a repeated registration count once, and unregistering removes it completely.
     */
    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    public void registerListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void unregisterListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * Needs a non-null socket; it is called only from initSocket after the socket is created.
     */
    private void logEvent(String eventName) {
        socket.on(eventName, new LoggedListener(eventName));
    }

    /**
     * The handler is registered exactly once either way; with logging, the wrapper logs and then
     * forwards to it.
     */
    private void bindEvent(String eventName, Emitter.Listener listener) {
        if (logEvents) {
            socket.on(eventName, new LoggedListener(eventName, listener));
        } else {
            socket.on(eventName, listener);
        }
    }

    /**
     * A single instance lets removeCallbacks in disconnect and in the error handler cancel any
     * pending reconnect.
     */
    private final Runnable reconnectCallback = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    private final Handler handler;
    private final boolean isDev;
    private final boolean useHttps;
    private final boolean logEvents;
    private Socket socket;
    private int status;
    /**
     * Each room maps to itself, so a lookup with an equal key parsed from JSON returns the stored
     * instance whose isJoined flag must change.
     */
    private Map<Room, Room> currentRooms = new HashMap<>();
    private Set<Listener> listeners = new HashSet<>();
    private Set<StatusListener> statusListeners = new HashSet<>();

    /**
     * Identity is type plus name; isJoined is left out of equals and hashCode, so toggling it
     * never moves a room within the map.
     */
    private static class Room {
        public final String threadType;
        public final String threadName;
        public boolean isJoined;

        /**
         * Reads the "room" path; a missing key or a path with fewer than four segments is logged
         * and gives null.
         */
        public static Room fromJson(JSONObject obj) {
            try {
                String[] parts = obj.getString("room").split("/");
                return new Room(parts[2], parts[3]);
            } catch (Exception e) {
                Log.e("socket", "this should never happen!", e);
            }
            return null;
        }

        public Room(String threadType, String threadName) {
            this.threadType = threadType;
            this.threadName = threadName;
        }

        @Override
        public int hashCode() {
            return threadType.hashCode() * 31 + threadName.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Room) {
                Room that = (Room) o;
                return threadType.equals(that.threadType) && threadName.equals(that.threadName);
            }
            return false;
        }

        @Override
        public String toString() {
            // Produces the same path that fromJson and the comment parser split back at indexes 2
            // and 3.
            return "/threads/" + threadType + "/" + threadName;
        }
    }

}
