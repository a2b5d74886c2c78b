/*
 * Adapts a generic chat screen to this app: outgoing comments get the user's car number, region
 * and filter flag, and incoming comments are dropped by region while the region filter is on.
 * Author names are shown with the car number added. The filter flag lives in isRegionFilterEnabled
 * and is mirrored to ChatManagerImpl. It is restored from saved state and changed through the
 * toolbar ChatModeSpinner or setIsRegionFilterEnabled, and a real change calls reInit to reload
 * the chat. Work that needs a view or a loaded chat (a mention, a scroll to a comment, a filter
 * change) is parked in fields or the arguments bundle, then replayed in onViewCreated or
 * onInitFinished.
 */
package ru.mibevia.parom.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.norlavia.android.comments.chat.CmtCounter;
import com.norlavia.android.comments.chat.ui.ChatAdapter;
import com.norlavia.android.comments.chat.ui.ChatEntry;
import com.norlavia.android.comments.chat.ui.ChatFragment;
import com.norlavia.android.comments.chat.ui.CommentEntry;
import com.norlavia.android.comments.entity.CmtImage;
import com.norlavia.android.commons.util.AndroidUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.manager.ChatManagerImpl;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.manager.TutorialManager;
import ru.mibevia.parom.model.cmt.AttachComment;
import ru.mibevia.parom.model.cmt.AttachViewerImage;
import ru.mibevia.parom.model.cmt.Comment;
import ru.mibevia.parom.model.cmt.NewComment;
import ru.mibevia.parom.model.cmt.Profile;
import ru.mibevia.parom.ui.activity.AttachViewerActivity;
import ru.mibevia.parom.ui.activity.MainActivity;
import ru.mibevia.parom.ui.activity.ProfileActivity;
import ru.mibevia.parom.ui.activity.UserListActivity;
import ru.mibevia.parom.ui.util.RegionDrawable;
import ru.mibevia.parom.ui.widget.ChatModeSpinner;
import ru.mibevia.parom.ui.widget.RegionChatTutorialDialog;
import ru.mibevia.parom.util.EmojiParser;

public class ChatFragmentImpl extends ChatFragment<Comment, NewComment> {
    private static final int PROFILE_REQUEST_CODE = 10;
    /**
     * Saved-state key for the filter flag, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String CHAT_REGION_ENABLED = "r_id";
    /**
     * Keys under which addMention parks a mention in the arguments bundle while the message field
     * does not exist yet; onViewCreated reads them back.
     */
    private static final String EXTRA_HAS_PENDING_MENTION = "has_pending_mention";
    private static final String EXTRA_PROFILE_ID = "profile_id";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_CAR_NUMBER = "car_number";
    /**
     * Saved-state key recording whether the region tutorial dialog was showing, so showTutorial
     * can reopen it after recreation.
     */
    private static final String EXTRA_IS_DIALOG_SHOWN = "is_dialog_shown";

    private boolean isRegionFilterEnabled;
    /**
     * Set when setIsRegionFilterEnabled could not reload at once; onCreate then keeps the flag
     * already set instead of reading ChatManagerImpl, and onViewCreated calls reInit.
     */
    private boolean hasPendingRegionChange;
    private ChatModeSpinner chatModeSpinner;
    /**
     * Makes the tutorial decision in showTutorial happen at most once per fragment instance.
     */
    private boolean isTutorialShown;
    private Dialog dialog;
    /**
     * Comment id to scroll to once the chat has loaded; 0 means none, because onInitFinished only
     * acts on values above 0.
     */
    private int pendingScrollToCommentId;

    public ChatFragmentImpl() {
        // An arguments bundle is set here so addMention can always write a pending mention into
        // getArguments().
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // On recreation the saved flag wins; on a fresh start the chat show count goes up and the
        // stored preference is read, unless a pending change has already set the flag.
        if (savedInstanceState != null) {
            isRegionFilterEnabled = savedInstanceState.getBoolean(CHAT_REGION_ENABLED);
        } else {
            TutorialManager.getInstance().addChatShowCount();
            if (!hasPendingRegionChange) {
                isRegionFilterEnabled = ChatManagerImpl.getInstance().isRegionFilterEnabled();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replays a mention stored by addMention before the view existed, then clears the marker
        // so a later view recreation does not add it twice.
        if (getArguments() != null && getArguments().getBoolean(EXTRA_HAS_PENDING_MENTION)) {
            addMention(
                    getArguments().getInt(EXTRA_PROFILE_ID),
                    getArguments().getString(EXTRA_NAME),
                    getArguments().getString(EXTRA_CAR_NUMBER)
            );
            getArguments().putBoolean(EXTRA_HAS_PENDING_MENTION, false);
        }
        // Applies a filter change that setIsRegionFilterEnabled could not apply while the fragment
        // was not alive.
        if (hasPendingRegionChange) {
            reInit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Profile profile = SettingsManager.getInstance().getProfile();
        if (profile != null) {
            // A profile with both region and car number gets the menu with the region-users action
            // and a region badge icon; a profile missing either gets the anonymous menu; with no
            // profile no items are added.
            if (!TextUtils.isEmpty(profile.regionId) && !TextUtils.isEmpty(profile.carNumber)) {
                inflater.inflate(R.menu.chat_user, menu);

                MenuItem menuItem = menu.findItem(R.id.action_region_users);
                RegionDrawable icon = new RegionDrawable(getContext());
                // the region part of the car number starts at index 6
                icon.setRegion(profile.carNumber.substring(6));
                menuItem.setIcon(icon);

                // Only this branch has the region-users action, which the tutorial dialog anchors
                // to.
                showTutorial();
            } else {
                inflater.inflate(R.menu.chat_anon, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_profile:
                startActivityForResult(
                        new Intent(getContext(), ProfileActivity.class), PROFILE_REQUEST_CODE
                );
                break;
            case R.id.action_region_users:
                GA.event(R.string.ga_category_chat, R.string.ga_chat_region_users);
                // Opening the region user list counts as having learned the feature, so the region
                // tutorial is turned off for good.
                TutorialManager.getInstance().setNeverShowRegionTutorial(true);
                startActivity(UserListActivity.newIntent(
                        getContext(), SettingsManager.getInstance().getProfile().regionId
                ));
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        GA.screen(R.string.ga_screen_chat);
    }

    @Override
    protected void onInitFinished() {
        // Once the chat has loaded, the menu and toolbar are rebuilt from the current profile, and
        // a scroll asked for by setPendingScrollTo before loading is done and cleared.
        getActivity().supportInvalidateOptionsMenu();
        invalidateToolbar(SettingsManager.getInstance().getProfile());
        if (pendingScrollToCommentId > 0) {
            scrollToCommentId(pendingScrollToCommentId);
            pendingScrollToCommentId = 0;
        }
        CmtCounter.getInstance(ChatManagerImpl.getInstance().getCurrentCommentsWhere()).onChatInit();
    }

    @Override
    public void onPause() {
        // Reports the id of the last comment shown, or null for an empty list, to the counter for
        // the current comment filter before pausing.
        final Comment lastComment = adapter.getLastComment();
        CmtCounter.getInstance(ChatManagerImpl.getInstance().getCurrentCommentsWhere()).onChatPause(
                lastComment == null ? null : lastComment.id
        );
        super.onPause();
    }

    public void showTutorial() {
        // Waits for the next layout pass so the toolbar action view exists before it is looked up;
        // the listener removes itself after running once.
        list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!TutorialManager.getInstance().isTutorialDisabled()) {
                    // The tutorial shows on a fresh start when TutorialManager allows it, or after
                    // recreation when the saved state says the dialog was open.
                    boolean shouldShowRegionTutorial =
                            getSavedState() == null && TutorialManager.getInstance().shouldShowRegionTutorial();
                    boolean isDialogShown =
                            getSavedState() != null && getSavedState().getBoolean(EXTRA_IS_DIALOG_SHOWN);

                    if (!isTutorialShown && isAlive() && (isDialogShown || shouldShowRegionTutorial)) {
                        View view = getActivity().findViewById(R.id.action_region_users);
                        if (view != null) {
                            TutorialManager.getInstance().setRegionTutorialShown(true);
                            dialog = new RegionChatTutorialDialog(getActivity(), view);
                            dialog.show();
                        }
                        // Marked as shown even when the anchor view was not found, so later calls
                        // do not try again.
                        isTutorialShown = true;
                    }
                }
                AndroidUtils.removeOnGlobalLayoutListener(list.getViewTreeObserver(), this);
            }
        });
    }

    public void setIsRegionFilterEnabled(boolean isRegionFilterEnabled) {
        // The preference is always stored; the chat reloads only if the value changed and the
        // fragment is alive, and in every other case, an unchanged value included,
        // hasPendingRegionChange is set.
        ChatManagerImpl.getInstance().setRegionFilterEnabled(isRegionFilterEnabled);
        boolean isChanged = this.isRegionFilterEnabled != isRegionFilterEnabled;
        this.isRegionFilterEnabled = isRegionFilterEnabled;
        if (isChanged && isAlive()) {
            reInit();
        } else {
            hasPendingRegionChange = true;
        }
    }

    public void invalidateToolbar(Profile profile) {
        MainActivity activity = (MainActivity) getActivity();

        // Without a region the activity restores its default toolbar and the spinner reference is
        // dropped so it is built again later; with a region the title is hidden and a spinner is
        // added only once.
        if (profile == null || TextUtils.isEmpty(profile.regionId)) {
            activity.invalidateToolbar();
            chatModeSpinner = null;
        } else {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            if (chatModeSpinner == null) {
                chatModeSpinner = new ChatModeSpinner(getContext());
                chatModeSpinner.setFilterEnabled(isRegionFilterEnabled);
                chatModeSpinner.setModeChangedListener(new ChatModeSpinner.ModeChangedListener() {
                    @Override
                    public void onFilterChanged(boolean isEnabled) {
                        // Only a real change logs an analytics event, stores the new choice and
                        // reloads; picking the current mode again does nothing.
                        if (isEnabled != isRegionFilterEnabled) {
                            if (isEnabled) {
                                GA.event(R.string.ga_category_chat, R.string.ga_chat_select_my_region);
                            } else {
                                GA.event(R.string.ga_category_chat, R.string.ga_chat_select_all);
                            }
                            isRegionFilterEnabled = isEnabled;
                            ChatManagerImpl.getInstance().setRegionFilterEnabled(isRegionFilterEnabled);
                            reInit();
                        }
                    }
                });
                chatModeSpinner.setLayoutParams(new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                ));
                activity.addViewToToolbar(chatModeSpinner);
            }
        }
    }

    private void scrollToCommentId(int commentId) {
        // getCommentPosition returns -1 when the comment is not among the loaded entries, and then
        // nothing scrolls.
        int position = ((Adapter) adapter).getCommentPosition(commentId);
        if (position > -1) {
            list.scrollToPosition(position);
        }
    }

    @Nullable
    @Override
    protected NewComment onSendComment(@NonNull NewComment comment) {
        NewComment result;
        Profile profile = SettingsManager.getInstance().getProfile();
        // Sending needs a display name: without one the profile screen opens and null is returned
        // so nothing is sent; otherwise the comment is stamped with car number, region and whether
        // the filter was on.
        if (profile == null || TextUtils.isEmpty(profile.displayName)) {
            startActivityForResult(
                    new Intent(getContext(), ProfileActivity.class), PROFILE_REQUEST_CODE
            );
            result = null;
        } else {
            comment.carNumber = profile.carNumber;
            comment.regionId = profile.regionId;
            comment.isFromRegionFilter = isRegionFilterEnabled;
            result = comment;
        }
        return result;
    }

    @NonNull
    @Override
    protected ChatAdapter<Comment> newAdapter(ChatAdapter.Callbacks<Comment> callbacks) {
        return new Adapter(callbacks);
    }

    @Override
    public void onAttachFrom(int type) {
        // Types 0 and 1 log gallery and camera events; any other type goes straight to the base
        // class without logging.
        switch (type) {
            case 0:
                GA.event(R.string.ga_category_chat, R.string.ga_chat_attach_from_gallery);
                break;
            case 1:
                GA.event(R.string.ga_category_chat, R.string.ga_chat_attach_from_camera);
                break;
        }
        super.onAttachFrom(type);
    }

    @Override
    protected List<CommentMenuItem<Comment>> getDialogItems() {
        List<CommentMenuItem<Comment>> items = new ArrayList<>();
        // Items appear in the comment dialog in this order: reply, copy, report.
        items.add(new ReplyMenuItem(messageEdit));
        items.add(new CopyMenuItem());
        items.add(new ReportMenuItem());
        return items;
    }

    @Nullable
    @Override
    protected String getAccessToken() {
        return null;
    }

    @NonNull
    @Override
    protected String getThreadType() {
        return "drom-static";
    }

    @NonNull
    @Override
    protected String getThreadName() {
        return "parom";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dialog visibility is saved so showTutorial can reopen the tutorial after recreation.
        outState.putBoolean(CHAT_REGION_ENABLED, isRegionFilterEnabled);
        outState.putBoolean(EXTRA_IS_DIALOG_SHOWN, dialog != null && dialog.isShowing());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the profile screen returns OK, the filter is switched off if the profile has no
        // region, since region filtering needs one; then toolbar, menu and chat are rebuilt.
        if (requestCode == PROFILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Profile profile = SettingsManager.getInstance().getProfile();
            if (isRegionFilterEnabled && TextUtils.isEmpty(profile.regionId)) {
                isRegionFilterEnabled = false;
            }
            invalidateToolbar(profile);
            getActivity().supportInvalidateOptionsMenu();
            reInit();
        }
    }

    @Override
    public void onDestroyView() {
        // The tutorial dialog is tied to the activity's toolbar view, so it is closed along with
        // this view.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    public void addMention(int profileId, String nickname, String carNumber) {
        // With the message field ready the mention goes in at once, e.g. nickname "max" with car
        // number "A1" becomes "max (A1)". Otherwise the raw parts are parked, and the car number
        // is added when onViewCreated calls this method again.
        if (messageEdit != null) {
            if (!TextUtils.isEmpty(carNumber)) {
                nickname += " (" + carNumber + ")";
            }
            messageEdit.addReply(nickname, profileId);
        } else {
            Bundle bundle = getArguments();
            bundle.putInt(EXTRA_PROFILE_ID, profileId);
            bundle.putString(EXTRA_NAME, nickname);
            bundle.putString(EXTRA_CAR_NUMBER, carNumber);
            bundle.putBoolean(EXTRA_HAS_PENDING_MENTION, true);
        }
    }

    public void setPendingScrollTo(int commentId) {
        // Scrolls now only if the fragment is attached, the adapter exists and the chat has
        // loaded; otherwise the id waits for onInitFinished, and a later call replaces an earlier
        // pending id.
        boolean invalid = !isAdded() || isDetached() || adapter == null || !isInited();
        if (!invalid) {
            scrollToCommentId(commentId);
        } else {
            pendingScrollToCommentId = commentId;
        }
    }

    private class Adapter extends ChatAdapter<Comment> {
        SettingsManager settingsManager = SettingsManager.getInstance();

        public Adapter(Callbacks<Comment> callbacks) {
            super(callbacks);
        }

        @Override
        public boolean isUserComment(Comment comment) {
            Profile profile = settingsManager.getProfile();
            // Own comments are matched by profile id; with no profile no comment counts as the
            // user's own.
            return profile != null && comment.profile.id == profile.id;
        }

        @Override
        public boolean isUserMentioned(Comment comment) {
            Profile profile = settingsManager.getProfile();
            return profile != null && comment.containsReplyId(profile.id);
        }

        @Override
        public String getCommentName(Comment comment) {
            if (TextUtils.isEmpty(comment.carNumber)) {
                return comment.name;
            } else {
                return comment.name + " (" + comment.carNumber + ")";
            }
        }

        @Override
        protected void onImageClick(Context context, CmtImage img, Comment comment) {
            // Copies only date, name and car number into a separate AttachComment for the image
            // viewer.
            AttachViewerImage viewerImage = new AttachViewerImage();
            viewerImage.image = img;
            viewerImage.comment = new AttachComment();
            viewerImage.comment.dateTime = comment.dateTime;
            viewerImage.comment.name = comment.name;
            viewerImage.comment.carNumber = comment.carNumber;

            startActivity(AttachViewerActivity.newIntent(context, viewerImage));
        }

        @Override
        protected Spannable getCommentTextSpan(Comment comment) {
            // Comment text goes through EmojiParser.demojizedText before it is shown.
            return new SpannableString(EmojiParser.demojizedText(comment.text));
        }

        public int getCommentPosition(int commentId) {
            int position = -1;
            // Linear scan that returns the first matching position, or -1 if none matches.
            for (int i = 0; i < entries.size(); i++) {
                ChatEntry entry = entries.get(i);
                // entries with a type above 100 are comment entries
                if (entry.type > 100 && ((CommentEntry) entry).comment.id == commentId) {
                    position = i;
                    break;
                }
            }
            return position;
        }

        @Override
        public void addComment(Comment comment) {
            // While the filter is on, comments whose region differs from the profile's are dropped
            // before they reach the base adapter; the profile is read again for each comment.
            if (isRegionFilterEnabled) {
                if (settingsManager.getProfile().regionId.equals(comment.regionId)) {
                    super.addComment(comment);
                }
            } else {
                super.addComment(comment);
            }
        }

        @Override
        protected boolean isBot(Comment comment) {
            // isBot may be null; only the value 1 marks a bot.
            return comment.isBot != null && comment.isBot == 1;
        }
    }

    private class ReportMenuItem implements CommentMenuItem<Comment> {

        @Override
        public String getTitle() {
            return "Пожаловаться";
        }

        @Override
        public boolean shouldOpenKeyboardOnClick() {
            return false;
        }

        @Override
        public void onClick(Context context, Comment comment) {
            // comment.dateTime is in seconds, hence the multiplication by 1000; the date is
            // formatted in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm");
            String date = format.format(new Date(comment.dateTime * 1000L));
            String subject = "Жалоба на сообщение (\"" + comment.name + "\" " + date + " Крым Паром "
                    + AndroidUtils.getAppVersion() + " Android)";
            String text =
                    "Жалоба на сообщение автора \"" + comment.name + "\"(" + date + ")\n"
                            + "—\n"
                            + comment.text
                            + "\n—\n"
                            + "Пожалуйста, опишите суть жалобы:";

            // Opens an email draft holding the author, date and quoted comment text, with a prompt
            // for the user to describe the complaint.
            AndroidUtils.sendEmail(getActivity(), "support@mail.example", subject, text);
        }
    }
}
