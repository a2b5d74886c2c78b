package com.norlavia.android.comments.chat;

/**
 * The thread a chat task works on. force asks for a fresh first page; it also keeps a forced load
 * from being dropped as equal to a running plain one.
 */
public class ChatArgs {
    public final String threadType;
    public final String threadName;
    public final boolean force;

    public ChatArgs(String threadType, String threadName) {
        this(threadType, threadName, false);
    }

    public ChatArgs(String threadType, String threadName, boolean force) {
        this.threadType = threadType;
        this.threadName = threadName;
        this.force = force;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChatArgs)) return false;
        ChatArgs that = (ChatArgs) o;
        return force == that.force && threadType.equals(that.threadType) && threadName.equals(that.threadName);
    }

    @Override
    public int hashCode() {
        return (threadType.hashCode() * 31 + threadName.hashCode()) * 31 + (force ? 1 : 0);
    }
}
