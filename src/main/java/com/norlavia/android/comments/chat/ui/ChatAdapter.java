/*
 * Feeds a RecyclerView with a chat made of comments, day headers and a loading or retry row, all
 * kept in one SortedList ordered newest first. addComment adds a day header the first time a local
 * calendar day is seen. It then adds a comment entry whose view type depends on whether the
 * comment is the user's own, a bot's, one mentioning the user or plain, and on whether it carries
 * images. onCreateViewHolder maps each view type to a holder, and each holder's bind reads the
 * entry at its position from the shared list. SortedList changes reach the RecyclerView only while
 * notifyUpdates is true, which setComments turns on after its full refresh; message text goes
 * through prepareMessage, which adds links and clickable mention spans that report to the
 * Callbacks.
 */
package com.norlavia.android.comments.chat.ui;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.norlavia.android.comments.chat.R;
import com.norlavia.android.comments.entity.CmtChatComment;
import com.norlavia.android.comments.entity.CmtImage;
import com.norlavia.android.commons.ui.holder.BaseViewHolder;
import com.norlavia.android.commons.ui.widget2.LoadingViewHolder;
import com.norlavia.android.commons.ui.widget2.RetryViewHolder;
import com.norlavia.android.commons.ui.widget.TwoWordView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses decide which comments are the user's own and which mention the user, and handle image
 * taps; they may also override isBot, getCommentTextSpan, getCommentName and newCommentEntry.
 */
public abstract class ChatAdapter<T extends CmtChatComment> extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Loading, fail and day types sit below 100 and comment types above it, which is what
     * ChatEntry.isComment tests.
     */
    private static final int TYPE_LOADING              = 0;
    private static final int TYPE_FAIL                 = 1;
    private static final int TYPE_DAY                  = 2;
    private static final int TYPE_COMMENT              = 103;
    private static final int TYPE_USER_COMMENT         = 104;
    private static final int TYPE_MENTION_ME_COMMENT   = 105;
    private static final int TYPE_COMMENT_IMG          = 106;
    private static final int TYPE_USER_COMMENT_IMG     = 107;
    private static final int TYPE_MENTION_ME_COMMENT_IMG = 108;
    private static final int TYPE_BOT                  = 109;
    private static final int TYPE_BOT_IMAGE            = 110;

    /**
     * Starts false, so entries added before the first setComments change the SortedList without
     * notifying the RecyclerView.
     */
    private boolean notifyUpdates;

    /**
     * Indexed by Calendar.MONTH, where January is 0, to build the day header text.
     */
    private static final String[] MONTHES_GENITIVE = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля",
            "августа", "сентября", "октября", "ноября", "декабря"};
    /**
     * Formats comment times as 24-hour hours and minutes in the default time zone; one instance is
     * shared by all holders of this adapter.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    /**
     * Single shared instances with timestamp 0, so they sort after entries with larger timestamps
     * and can be removed again by equality.
     */
    private final ChatEntry loadingEntry = new ChatEntry(TYPE_LOADING, 0);
    private final ChatEntry failEntry    = new ChatEntry(TYPE_FAIL, 0);

    public static final Pattern URL_PATTERN = Pattern.compile(
            "((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Lowercases the scheme or "www." that starts the matched text, leaving host, path and query
     * as written, and puts http:// before an address that starts with www, so it is the link
     * target.
     */
    public static final Linkify.TransformFilter TRANSFORM_FILTER = new Linkify.TransformFilter() {
        public final String transformUrl(final Matcher match, String url) {
            final String prefix = match.group(1).toLowerCase();
            return (prefix.startsWith("www") ? "http://" : "") + prefix + url.substring(prefix.length());
        }
    };

    protected final SortedList<ChatEntry> entries;
    /**
     * Day-start times that already have a header, so each local day gets exactly one.
     */
    private final   Set<Long>             days;
    private final   Callbacks<T>          callbacks;

    private Calendar calendar = Calendar.getInstance();
    private long     timeZoneOffset;

    public ChatAdapter(final Callbacks<T> callbacks) {
        days = new HashSet<>();
        this.callbacks = callbacks;
        entries = new SortedList<>(ChatEntry.class, new SortedList.Callback<ChatEntry>() {
            // Newest entries first; comments with equal timestamps are ordered by id
            @Override
            public int compare(ChatEntry e1, ChatEntry e2) {
                // Only two comment entries of the same view type are compared by id; a comment
                // against a day header, or two comments of different types, fall through to the
                // timestamp rule.
                if (e1.type == e2.type && e1.isComment()) {
                    // Same id and type compare equal, so SortedList treats the entry as already
                    // present and asks areItemsTheSame whether to replace it.
                    if (((CommentEntry) e1).comment.id == ((CommentEntry) e2).comment.id) {
                        return 0;
                    }

                    if (e1.timestamp == e2.timestamp) {
                        // With equal timestamps, the larger (newer) id sorts first.
                        return ((CommentEntry) e2).comment.id - ((CommentEntry) e1).comment.id;
                    }
                }

                // Larger timestamp first: an entry at 200 sorts before one at 100, and entries
                // with equal timestamps that reach this line compare equal.
                return (e1.timestamp == e2.timestamp) ? 0 : (e1.timestamp > e2.timestamp) ? -1 : 1;
            }

            @Override
            public void onInserted(int position, int count) {
                // Suppressed during setComments, which posts one notifyDataSetChanged instead.
                if (notifyUpdates) {
                    notifyItemRangeInserted(position, count);
                }
            }

            @Override
            public void onRemoved(int position, int count) {
                if (notifyUpdates) {
                    notifyItemRangeRemoved(position, count);
                }
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                if (notifyUpdates) {
                    notifyItemMoved(fromPosition, toPosition);
                }
            }

            @Override
            public void onChanged(int position, int count) {
                if (notifyUpdates) {
                    notifyItemRangeChanged(position, count);
                }
            }

            @Override
            public boolean areContentsTheSame(ChatEntry oldItem, ChatEntry newItem) {
                // Both callbacks rely on equals; for a plain ChatEntry that means same class, type
                // and timestamp.
                return oldItem.type == newItem.type && oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(ChatEntry item1, ChatEntry item2) {
                return item1.type == item2.type && item1.equals(item2);
            }
        });
        timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type produced by getItemViewType maps to its holder; a type with no case gives
        // null.
        switch (viewType) {
            case TYPE_LOADING:
                return new LoadingViewHolder<>(parent);

            case TYPE_FAIL:
                // Tapping retry hands control back to the caller through Callbacks.onRetryClick.
                return new RetryViewHolder<>(parent, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callbacks.onRetryClick();
                    }
                });

            case TYPE_DAY:
                return new DayHolder(parent);

            case TYPE_COMMENT:
                return new CommentHolder(parent);

            case TYPE_COMMENT_IMG:
                return new CommentImgHolder(parent);

            case TYPE_MENTION_ME_COMMENT:
                return new MentionMeCommentHolder(parent);

            case TYPE_MENTION_ME_COMMENT_IMG:
                return new MentionMeCommentImgHolder(parent);

            case TYPE_USER_COMMENT:
                return new UserCommentHolder(parent);

            case TYPE_USER_COMMENT_IMG:
                return new UserCommentImgHolder(parent);

            case TYPE_BOT:
                return new BotCommentHolder(parent);

            case TYPE_BOT_IMAGE:
                return new BotCommentImgHolder(parent);

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Holders that are not ChatHolder get no per-position binding.
        if (holder instanceof ChatHolder) {
            ((ChatHolder) holder).bind(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's type doubles as the RecyclerView view type.
        return entries.get(position).type;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Replaces all entries and day headers with items and refreshes the whole list once; the
     * loading and fail rows are cleared too, and showLoading true does not add the loading row
     * back.
     */
    public void setComments(final Collection<T> items, final boolean showLoading) {
        // Turned off so the clear and inserts below send no per-item notifications.
        notifyUpdates = false;

        entries.beginBatchedUpdates();
        entries.clear();
        days.clear();

        addComments(items, showLoading);

        entries.endBatchedUpdates();

        notifyDataSetChanged();
        // From here on every SortedList change is forwarded as a per-item notification.
        notifyUpdates = true;
    }

    /**
     * Adds items in one batch so SortedList can merge its callbacks; with showLoading false the
     * loading and fail rows are removed after the comments go in, and with true they stay as they
     * were.
     */
    public void addComments(final Collection<T> items, final boolean showLoading) {
        entries.beginBatchedUpdates();

        for (T c : items) {
            addComment(c);
        }

        if (!showLoading) {
            entries.remove(failEntry);
            entries.remove(loadingEntry);
        }

        entries.endBatchedUpdates();
    }

    public void addComment(final T entity) {
        // The day key is local midnight in milliseconds; comments from the same day share it, so
        // only the first one adds a header.
        final long day = getCommentDayStart(entity);
        if (!days.contains(day)) {
            days.add(day);
            entries.add(new ChatEntry(TYPE_DAY, day));
        }

        entries.add(newCommentEntry(entity));
    }

    /**
     * Adds the shared loading row and drops the fail row, and setFailed does the reverse, so after
     * either call at most one of the two is present.
     */
    public void setLoading() {
        entries.add(loadingEntry);
        entries.remove(failEntry);
    }

    public void setFailed() {
        entries.add(failEntry);
        entries.remove(loadingEntry);
    }

    /**
     * Checks run in the order own, bot, mention, plain, so an own comment that also mentions the
     * user is shown as own; in each case a non-empty images array picks the image variant, so a
     * bot comment with two images gets TYPE_BOT_IMAGE.
     */
    protected ChatEntry newCommentEntry(final T comment) {
        final int type;

        if (isUserComment(comment)) {
            type = comment.images.length > 0 ? TYPE_USER_COMMENT_IMG : TYPE_USER_COMMENT;
        } else if (isBot(comment)) {
            type = comment.images.length > 0 ? TYPE_BOT_IMAGE : TYPE_BOT;
        } else if (isUserMentioned(comment)) {
            type = comment.images.length > 0 ? TYPE_MENTION_ME_COMMENT_IMG : TYPE_MENTION_ME_COMMENT;
        } else {
            type = comment.images.length > 0 ? TYPE_COMMENT_IMG : TYPE_COMMENT;
        }

        return new CommentEntry(type, comment);
    }

    private long getCommentDayStart(final T entity) {
        // dateTime is in seconds, hence the factor of 1000; the fields below truncate to local
        // midnight, so 14:35 on a day becomes 00:00 of that day.
        calendar.setTimeInMillis(entity.dateTime * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Builds the message text: parsed HTML, then links for e-mail addresses, phone numbers and
     * URL_PATTERN matches, then a clickable span over each reply mention in the given color.
     */
    protected Spannable prepareMessage(final T comment, final int mentionColor) {
        final Spannable span = getCommentTextSpan(comment);
        Linkify.addLinks(span, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        // The empty scheme prefix leaves the target as TRANSFORM_FILTER makes it.
        Linkify.addLinks(span, URL_PATTERN, "", null, TRANSFORM_FILTER);

        for (final CmtChatComment.Reply reply : comment.getReplies()) {
            // getSpans returns URL spans that overlap the mention range, including ones only
            // partly inside it.
            final URLSpan[] urlSpans = span.getSpans(reply.replyStart, reply.replyEnd, URLSpan.class);

            // Removed so that a mention range does not also act as a link.
            if (urlSpans != null && urlSpans.length > 0) {
                for (URLSpan urlSpan : urlSpans) {
                    span.removeSpan(urlSpan);
                }
            }

            // replyStart and replyEnd index the parsed text; setSpan throws if they fall outside
            // it.
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    callbacks.onMentionClick(reply.name, reply.userId);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(mentionColor);
                    // Mentions show in the given color without an underline, unlike the links.
                    ds.setUnderlineText(false);
                }
            }, reply.replyStart, reply.replyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return span;
    }

    /**
     * Chooses the own-comment view types in newCommentEntry and is checked before isBot and
     * isUserMentioned.
     */
    public abstract boolean isUserComment(final T c);

    /**
     * Decides the mention view types for comments that are neither the user's own nor a bot's.
     */
    public abstract boolean isUserMentioned(final T c);

    /**
     * Called when the image of an image-type comment is tapped, with the comment's first image.
     */
    protected abstract void onImageClick(Context c, CmtImage image, T comment);

    /**
     * The list sorts newest first, so the first comment entry found from the top is the newest
     * comment; day, loading and fail rows are skipped, and null means there is no comment.
     */
    public T getLastComment() {
        if (getItemCount() != 0) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).isComment()) {
                    return (T) ((CommentEntry) entries.get(i)).comment;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Receives retry taps, mention taps with the reply's name and user id, and long presses on
     * comments bound by CommentHolder and MentionMeCommentHolder.
     */
    public interface Callbacks<T extends CmtChatComment> {

        void onRetryClick();

        void onMentionClick(String name, int userId);

        void onLongClick(T comment);
    }

    /**
     * The user's own comment plus a preview of its first image.
     */
    private class UserCommentImgHolder extends UserCommentHolder {

        private ImageView img;

        public UserCommentImgHolder(ViewGroup parent) {
            super(R.layout.cmt_item_user_comment_img, parent);
            img = (ImageView) findView(R.id.chat_img);
        }

        @Override
        public void bind(int pos) {
            super.bind(pos);

            final T comment = (T) ((CommentEntry) entries.get(pos)).comment;
            // Only images[0] is shown and opened, however many images the comment has; the preview
            // is fitted and center-cropped into the view.
            Picasso.with(context).load(comment.images[0].preview).fit().centerCrop().into(img);
            // The listener is reset on every bind so it refers to the comment now at this
            // position, since holders are reused.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatAdapter.this.onImageClick(context, comment.images[0], comment);
                }
            });
        }
    }

    /**
     * Same binding as CommentImgHolder but with the bot layout.
     */
    private class BotCommentImgHolder extends CommentImgHolder {

        public BotCommentImgHolder(ViewGroup parent) {
            super(R.layout.cmt_item_bot_comment_img, parent);
        }
    }

    private class CommentImgHolder extends CommentHolder {

        private ImageView img;

        public CommentImgHolder(ViewGroup parent) {
            this(R.layout.cmt_item_comment_img, parent);
        }

        public CommentImgHolder(@LayoutRes int layoutId, ViewGroup parent) {
            super(layoutId, parent);
            img = (ImageView) findView(R.id.chat_img);
        }

        @Override
        public void bind(int pos) {
            super.bind(pos);

            final T comment = (T) ((CommentEntry) entries.get(pos)).comment;
            Picasso.with(context).load(comment.images[0].preview).fit().centerCrop().into(img);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatAdapter.this.onImageClick(context, comment.images[0], comment);
                }
            });
        }
    }

    /**
     * A mention comment with a preview of its first image, bound like the other image holders.
     */
    private class MentionMeCommentImgHolder extends MentionMeCommentHolder {

        private ImageView img;

        public MentionMeCommentImgHolder(ViewGroup parent) {
            super(R.layout.cmt_item_mention_comment_img, parent);
            img = (ImageView) findView(R.id.chat_img);
        }

        @Override
        public void bind(int pos) {
            super.bind(pos);

            final T comment = (T) ((CommentEntry) entries.get(pos)).comment;
            Picasso.with(context).load(comment.images[0].preview).fit().centerCrop().into(img);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatAdapter.this.onImageClick(context, comment.images[0], comment);
                }
            });
        }
    }

    /**
     * Binds the user's own comments; unlike CommentHolder it sets no long-press listener, so long
     * presses on own comments do not call Callbacks.onLongClick.
     */
    private class UserCommentHolder extends ChatHolder {

        private TextView msg;
        private TwoWordView name;

        public UserCommentHolder(ViewGroup parent) {
            this(R.layout.cmt_item_user_comment, parent);
        }

        public UserCommentHolder(@LayoutRes int layoutId, ViewGroup parent) {
            super(layoutId, parent);
            msg = (TextView) findView(R.id.chat_message);
            // LinkMovementMethod makes the link and mention spans respond to taps.
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            name = (TwoWordView) findView(R.id.chat_name);
            // Name and time are drawn in white at two ARGB alpha levels, 0xb0 and 0x80.
            name.setWord1Color(0xb0ffffff);
            name.setWord2Color(0x80ffffff);
            name.setWord1Size(14);
            name.setWord2Size(14);
        }

        @Override
        public void bind(int pos) {
            final T comment = (T) ((CommentEntry) entries.get(pos)).comment;
            // Mentions in own comments use the same translucent white as the name.
            msg.setText(prepareMessage(comment, 0xb0ffffff));
            // The second word is the time as HH:mm, with a leading space to separate it from the
            // name.
            name.setWords(getCommentName(comment), " " + sdf.format(comment.dateTime * 1000L));
            // Hides the message view when the text is null or empty, leaving only the name row.
            msg.setVisibility(TextUtils.isEmpty(comment.text) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Bot comments reuse the plain comment binding with their own layout.
     */
    private class BotCommentHolder extends CommentHolder {

        public BotCommentHolder(ViewGroup parent) {
            super(R.layout.cmt_item_bot_comment, parent);
        }
    }

    /**
     * Binds other users' comments and is the base for the bot and plain image holders.
     */
    private class CommentHolder extends ChatHolder {

        private TextView     msg;
        private TwoWordView  name;

        public CommentHolder(ViewGroup parent) {
            this(R.layout.cmt_item_comment, parent);
        }

        public CommentHolder(@LayoutRes int layoutId, ViewGroup parent) {
            super(layoutId, parent);
            msg  = (TextView) findView(R.id.chat_message);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            name = (TwoWordView) findView(R.id.chat_name);
            name.setWord1Color(0xff8b8b8b);
            name.setWord2Color(0x808b8b8b);
            name.setWord1Size(14);
            name.setWord2Size(14);
        }

        @Override
        public void bind(int pos) {
            final T comment = (T) ((CommentEntry) entries.get(pos)).comment;
            // Mentions in other users' comments are drawn in the opaque ARGB color 0xff1e88e5.
            msg.setText(prepareMessage(comment, 0xff1e88e5));
            name.setWords(getCommentName(comment), " " + sdf.format(comment.dateTime * 1000L));

            // The message view handles its own touches because of its movement method, so it needs
            // its own long-press listener alongside itemView's; both report the same comment.
            msg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    callbacks.onLongClick(comment);
                    return true;
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    callbacks.onLongClick(comment);
                    return true;
                }
            });

            msg.setVisibility(TextUtils.isEmpty(comment.text) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Same binding as CommentHolder but with the mention layout, and the base of the mention image
     * holder.
     */
    private class MentionMeCommentHolder extends ChatHolder {

        private TextView    msg;
        private TwoWordView name;

        public MentionMeCommentHolder(ViewGroup parent) {
            this(R.layout.cmt_item_mention_comment, parent);
        }

        public MentionMeCommentHolder(@LayoutRes int layoutId, ViewGroup parent) {
            super(layoutId, parent);
            msg = (TextView) findView(R.id.chat_message);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            name = (TwoWordView) findView(R.id.chat_name);
            name.setWord1Color(0xff8b8b8b);
            name.setWord2Color(0x808b8b8b);
            name.setWord1Size(14);
            name.setWord2Size(14);
        }

        @Override
        public void bind(int pos) {
            final T comment = (T) ((CommentEntry) entries.get(pos)).comment;
            msg.setText(prepareMessage(comment, 0xff1e88e5));
            name.setWords(getCommentName(comment), " " + sdf.format(comment.dateTime * 1000L));

            msg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    callbacks.onLongClick(comment);
                    return true;
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    callbacks.onLongClick(comment);
                    return true;
                }
            });

            msg.setVisibility(TextUtils.isEmpty(comment.text) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Renders a day header from the entry's timestamp, which is the local midnight stored by
     * addComment.
     */
    private class DayHolder extends ChatHolder {

        private TextView day;

        private Calendar calendar = Calendar.getInstance();

        public DayHolder(ViewGroup parent) {
            super(R.layout.cmt_item_day, parent);
            day = (TextView) itemView;
        }

        @Override
        public void bind(int pos) {
            final ChatEntry entry = entries.get(pos);
            calendar.setTimeInMillis(entry.timestamp);
            // Example: midnight of Wednesday 5 March gives "<b>ср</b>, 5 марта", with the weekday
            // made bold by Html.fromHtml.
            String dateString = "<b>" + getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)) + "</b>, " + calendar.get(Calendar.DAY_OF_MONTH) +
                    " " + MONTHES_GENITIVE[calendar.get(Calendar.MONTH)];
            day.setText(Html.fromHtml(dateString));
        }

        private String getDayOfWeek(int day) {
            switch (day) {
                case Calendar.MONDAY:
                    return "пн";
                case Calendar.TUESDAY:
                    return "вт";
                case Calendar.WEDNESDAY:
                    return "ср";
                case Calendar.THURSDAY:
                    return "чт";
                case Calendar.FRIDAY:
                    return "пт";
                case Calendar.SATURDAY:
                    return "сб";
                case Calendar.SUNDAY:
                    return "вс";
            }
            return null;
        }
    }

    /**
     * Base for holders bound by position; its default bind does nothing.
     */
    public static class ChatHolder extends BaseViewHolder {

        public ChatHolder(View v) {
            super(v);
        }

        public ChatHolder(@LayoutRes int layoutId, ViewGroup parent) {
            super(layoutId, parent);
        }

        public void bind(int pos) {
        }
    }

    /**
     * By default no comment is treated as a bot, so the bot types appear only when a subclass
     * overrides this.
     */
    protected boolean isBot(final T comment) {
        return false;
    }

    /**
     * Parses comment.text as HTML and wraps the result in a SpannableString so prepareMessage can
     * add and remove spans on it.
     */
    protected Spannable getCommentTextSpan(final T comment) {
        return new SpannableString(Html.fromHtml(comment.text));
    }

    /**
     * Shown as the first word of the name row; subclasses may override it.
     */
    public String getCommentName(final T comment) {
        return comment.name;
    }
}
