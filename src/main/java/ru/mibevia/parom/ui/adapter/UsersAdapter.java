/*
 * Turns a list of users into rows: one clickable row per user with a positive profile id, and a
 * single summary row counting everyone else. setData rebuilds mEntries, and onCreateViewHolder
 * picks a holder by each entry's type. A tap on a user row goes to the UserClickListener given to
 * the constructor, which the holder keeps a reference to.
 */
package ru.mibevia.parom.ui.adapter;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlavia.android.commons.ui.adapter.Entry;
import com.norlavia.android.commons.ui.adapter.EntryAdapter;
import com.norlavia.android.commons.ui.adapter.EntryHolder;

import java.util.List;

import ru.mibevia.parom.R;
import ru.mibevia.parom.model.ParomUser;

public class UsersAdapter extends EntryAdapter<UsersAdapter> {

    private static final int TYPE_USER = 0;
    private static final int TYPE_ANONYMOUS = 1;

    private final UserClickListener userClickListener;

    public UsersAdapter(UserClickListener userClickListener) {
        this.userClickListener = userClickListener;
    }

    @Override
    public EntryHolder<UsersAdapter> onCreateViewHolder(ViewGroup parent, int viewType) {
        EntryHolder<UsersAdapter> holder = null;
        switch (viewType) {
            case TYPE_USER:
                holder = new UserHolder(parent, userClickListener);
                break;
            case TYPE_ANONYMOUS:
                holder = new AnonymousInfoHolder(parent);
                break;
        }
        return holder;
    }

    @Override
    protected UsersAdapter getData() {
        return this;
    }

    /**
     * Named users keep their input order and the summary row is always last. Worked case: 1 named
     * user and 4 without a profile id give two rows, the second counting 4. An empty list gives no
     * rows, and no summary row appears when the count is zero.
     */
    public void setData(List<? extends ParomUser> users) {
        mEntries.clear();
        int anonymousUsersCount = 0;
        for (ParomUser user : users) {
            if (user.getProfileId() > 0) {
                mEntries.add(new UserViewEntry(user));
            } else {
                anonymousUsersCount++;
            }
        }
        if (anonymousUsersCount > 0) {
            mEntries.add(new AnonymousInfoEntry(anonymousUsersCount));
        }
        notifyDataSetChanged();
    }


    private static final class UserHolder extends EntryHolder<UsersAdapter>
            implements View.OnClickListener {

        private TextView title;
        private ParomUser user;
        private final UserClickListener userClickListener;

        public UserHolder(ViewGroup parent, UserClickListener userClickListener) {
            super(R.layout.item_user, parent);
            this.userClickListener = userClickListener;
            title = (TextView) findView(R.id.title);
            // Only the title listens for taps, not the whole row.
            title.setOnClickListener(this);
        }

        @Override
        public void bind(int position, UsersAdapter adapter, Entry entry) {
            // The bound user is kept so onClick reports whichever user this recycled holder shows
            // now.
            user = ((UserViewEntry) entry).user;
            if (TextUtils.isEmpty(user.getCarNumber())) {
                title.setText(user.getName());
            } else {
                // With a car number the name and number go through a format string; without one
                // only the name is shown.
                title.setText(context.getString(R.string.bubble_user_title, user.getName(), user.getCarNumber()));
            }
        }

        @Override
        public void onClick(View v) {
            // A null listener is allowed and makes taps do nothing.
            if (userClickListener != null) {
                userClickListener.onUserClick(user);
            }
        }
    }

    private static final class AnonymousInfoHolder extends EntryHolder<UsersAdapter> {
        private TextView title;

        public AnonymousInfoHolder(ViewGroup parent) {
            super(R.layout.item_anonymous_info, parent);
            title = (TextView) findView(R.id.title);
        }

        @Override
        public void bind(int position, UsersAdapter adapter, Entry entry) {
            int count = ((AnonymousInfoEntry) entry).count;
            Resources res = context.getResources();
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            title.setText(res.getQuantityString(R.plurals.anonymous, count, count));
        }
    }

    private static class UserViewEntry extends Entry {
        public final ParomUser user;

        public UserViewEntry(ParomUser user) {
            super(TYPE_USER);
            this.user = user;
        }
    }

    private static class AnonymousInfoEntry extends Entry {
        private final int count;

        public AnonymousInfoEntry(int count) {
            super(TYPE_ANONYMOUS);
            this.count = count;
        }
    }

    public interface UserClickListener {
        void onUserClick(ParomUser user);
    }
}
