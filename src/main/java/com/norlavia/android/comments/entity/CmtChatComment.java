/*
 * Turns replyNames and the ids from getReplyIds into Reply spans over getShownText. Both arrive as
 * JSON array strings, possibly wrapped in quotes, and are parsed with the shared Gson on the first
 * getReplies call, then cached. Each name is matched at every position in the text where its exact
 * characters appear, and each match records the paired user id and the offsets. Unequal array
 * lengths or any exception give an empty list.
 */
package com.norlavia.android.comments.entity;

import android.text.TextUtils;

import com.norlavia.android.comments.Cmt;
import com.norlavia.android.comments.SelectChildren;
import com.norlavia.android.comments.Transient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replies are built lazily from replyNames, getReplyIds() and getShownText().
 */
public abstract class CmtChatComment extends CmtBaseComment {
    public abstract int getMentionUserId();

    public abstract String getReplyIds();

    /**
     * JSON array of names, paired by position with the id array from getReplyIds.
     */
    public String replyNames;

    @SelectChildren("images")
    public CmtImage[] images;

    @Transient
    public String threadName;

    @Transient
    public String threadType;

    /**
     * Holds the result of parseReplies. It stays null until first read and is never recomputed, so
     * later changes to text or replyNames do not change it.
     */
    @Transient
    private List<Reply> replies;

    public List<Reply> getReplies() {
        if (replies == null) replies = parseReplies();
        return replies;
    }

    /**
     * Scans the parsed replies in order and returns true if any of them belongs to userId.
     */
    public boolean containsReplyId(int userId) {
        final List<Reply> replies = getReplies();
        for (Reply reply : replies) {
            if (reply.userId == userId) return true;
        }
        return false;
    }

    /**
     * The text as the chat shows it, which the replies' offsets index.
     */
    public String getShownText() {
        return text;
    }

    private List<Reply> parseReplies() {
        try {
            final String replyNames = cleanUpGsonObject(this.replyNames);
            if (TextUtils.isEmpty(replyNames)) return Collections.emptyList();

            final String[] names = Cmt.getGson().fromJson(replyNames, String[].class);

            final String replyIds = cleanUpGsonObject(getReplyIds());
            if (TextUtils.isEmpty(replyIds)) return Collections.emptyList();

            final int[] ids = Cmt.getGson().fromJson(replyIds, int[].class);

            // Names and ids are paired by position, so arrays of unequal length give no replies at
            // all.
            if (ids.length != names.length) return Collections.emptyList();

            // A null text throws inside the loop below, and the catch then returns an empty list.
            final String text = getShownText();

            List<Reply> replies = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                final String nameToAdd = names[i];
                final int userId = ids[i];

                // Each name rescans the whole text from 0, so one name can give several replies.
                int offset = 0;
                while (offset < text.length()) {
                    // Moves offset past any span, claimed by an earlier match, that it falls
                    // inside.
                    for (Reply reply : replies) {
                        if (offset >= reply.replyStart && offset < reply.replyEnd) {
                            offset = reply.replyEnd;
                        }
                    }

                    // Counts how many characters of the name match at offset, stopping at the
                    // first mismatch or the end of the text. For example, text "hi Ann and Ann"
                    // with name Ann matches at 3 and at 11, giving spans [3,6) and [11,14).
                    int count = 0;
                    while (count < nameToAdd.length() && offset + count < text.length()
                            && text.charAt(offset + count) == nameToAdd.charAt(count)) {
                        count++;
                    }

                    // мы нашли ник, которого ищем
                    if (count == nameToAdd.length()) {
                        final String foundNick = text.substring(offset, offset + count);
                        replies.add(new Reply(foundNick, userId, offset, offset + count));
                        offset += count;
                        // The character right after a match is tried as the next start.
                        continue;
                    }
                    // There is no full match here, so the next position is tried.
                    offset++;
                }
            }

            return replies;
        } catch (Exception ignored) {
            // не удалось распарсить
            return Collections.emptyList();
        }
    }

    /**
     * Removes at most one double quote from each end, so a value written as "[1,2]" inside quotes
     * becomes [1,2]. Null and empty values come back unchanged.
     */
    private String cleanUpGsonObject(String value) {
        if (!TextUtils.isEmpty(value)) {
            if (value.startsWith("\"")) value = value.substring(1);
            if (value.endsWith("\"")) value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * A name found in the shown text, the user id paired with it, and its half-open span from
     * replyStart up to replyEnd.
     */
    public static class Reply {
        public final String name;
        public final int userId;
        public final int replyStart;
        public final int replyEnd;

        public Reply(String name, int userId, int replyStart, int replyEnd) {
            this.name = name;
            this.userId = userId;
            this.replyStart = replyStart;
            this.replyEnd = replyEnd;
        }
    }
}
