/*
 * Shows one comment thread in a reversed RecyclerView and keeps it in step with the server:
 * onResume attaches four background-result observers by tag and starts InitTask, and scrolling
 * near the oldest loaded item starts LoadMoreTask. The fragment also listens to the chat manager
 * for live comments and upload progress, and to the socket, where going online starts
 * RestoreHistoryTask and a failed restore is retried through the Handler. Sending builds a new
 * comment with the trimmed text and the reply mentions from the edit box, passes it through two
 * subclass hooks and runs AddCommentTask, locking the input until addCommentObserver reports. The
 * hasMore and isLoading fields are shared by all observers and the scroll listener to decide
 * whether another page may be requested. Subclasses supply the thread type and name, the adapter,
 * the access token and the long-press menu items.
 */
package com.norlavia.android.comments.chat.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavia.android.comments.Cmt;
import com.norlavia.android.comments.chat.AddCommentArgs;
import com.norlavia.android.comments.chat.ChatArgs;
import com.norlavia.android.comments.chat.ChatManager;
import com.norlavia.android.comments.chat.CmtChat;
import com.norlavia.android.comments.chat.CmtSocket;
import com.norlavia.android.comments.chat.R;
import com.norlavia.android.comments.chat.util.BlockInputFilter;
import com.norlavia.android.comments.chat.util.OnViewClickListener;
import com.norlavia.android.comments.entity.CmtChatComment;
import com.norlavia.android.comments.entity.CmtChatNewComment;
import com.norlavia.android.comments.util.LazyFetchResult;
import com.norlavia.android.commons.background.BackgroundError;
import com.norlavia.android.commons.background.Task;
import com.norlavia.android.commons.background.cache.Callback;
import com.norlavia.android.commons.util.DisplayUtils;
import com.norlavia.android.commons.util.ImageSelector;
import com.norlavia.android.commons.util.ViewUtils;
import com.norlavia.android.commons.ui.PresenterFragment;
import com.norlavia.android.commons.ui.widget.LoadingView;
import com.norlavia.android.emoji.EmojiConfig;
import com.norlavia.android.emoji.EmojiGridView;
import com.norlavia.android.emoji.EmojiPalette;
import com.norlavia.android.emoji.Emoji;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

/**
 * T is the comment type received from the chat manager and N the type built for sending; the
 * manager is fetched with the same type arguments in onResume and onPause so that listener calls
 * carry T.
 */
public abstract class ChatFragment<T extends CmtChatComment, N extends CmtChatNewComment> extends PresenterFragment implements ChatManager.Listener<T>, CmtSocket.StatusListener, AttachDialogFragment.Callback {

    private static final int INIT_LOADER_ID = 0;
    private static final int MORE_LOADER_ID = 1;
    private static final int RESTORE_HISTORY_LOADER_ID = 2;
    private static final int REQUEST_GALLERY_PERMISSION = 0;
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Bundle key under which onSaveInstanceState stores hasMore; onCreateView reads it back when
     * the view is recreated.
     */
    private static final String EXTRA_HAS_MORE = "has_more";

    protected ChatAdapter<T> adapter;
    protected ScrollDownView scrollDownView;
    protected RecyclerView list;
    protected RepliesEditText messageEdit;
    protected ImageView sendBtn;
    protected ImageView attachBtn;
    protected ImageView emojiBtn;
    protected ProgressBar sendProgress;
    protected ConnectionStatusView connectionView;
    protected LoadingView loadingView;
    protected AttachContainer attachContainer;

    protected ViewGroup menuItemsContainer;
    protected TextView menuName;
    protected TextView menuBody;

    protected LinearLayoutManager layoutManager;
    protected AlertDialog commentMenuDialog;

    /**
     * Starts true so paging may begin before any result arrives; every init, load-more and restore
     * success overwrites it with the server's answer.
     */
    private boolean hasMore = true;
    /**
     * Set in each observer's onLoading and cleared in its onSuccess; the scroll listener also sets
     * it synchronously before starting LoadMoreTask, so a burst of scroll events starts only one
     * page request.
     */
    private boolean isLoading;
    /**
     * Created in onCreate on the calling thread and used only to post and remove
     * restoreHistoryCallback.
     */
    private Handler handler;
    private EmojiPalette emojiPopup;
    private ImageSelector imageSelector;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageSelector = new ImageSelector(this, imageSelectorCallback);
        // Reads back what saveState wrote in onSaveInstanceState, so a camera or gallery request
        // begun before recreation can still be completed by handleActivityResult.
        imageSelector.restoreState(savedInstanceState);
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new palette is built for each view creation; onDestroy releases it.
        emojiPopup = new EmojiPalette(container, getActivity());

        if (savedInstanceState != null) {
            hasMore = savedInstanceState.getBoolean(EXTRA_HAS_MORE);
        }

        return inflater.inflate(R.layout.cmt_view_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        list = findView(android.R.id.list);
        messageEdit = findView(R.id.cmt_send_edit);
        sendBtn = findView(R.id.cmt_send_btn);
        attachBtn = findView(R.id.cmt_attach_btn);
        emojiBtn = findView(R.id.cmt_emoji_btn);
        sendProgress = findView(R.id.cmt_send_progress);
        loadingView = findView(R.id.loading_view);
        attachContainer = findView(R.id.attach_container);
        connectionView = findView(R.id.connection_status);
        scrollDownView = findView(R.id.cmt_scroll_down);

        // The button starts hidden; only the scroll listener shows it again.
        scrollDownView.hide(true);
        // A connecting socket is shown as connecting, anything else as online. This is the same
        // mapping used by onSocketStatusChanged and by restore-history success.
        connectionView.setStatus(CmtSocket.getInstance().getStatus() == CmtSocket.STATUS_CONNECTING ? ConnectionStatusView.STATUS_CONNECTING : ConnectionStatusView.STATUS_ONLINE);

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setSmoothScrollbarEnabled(true);
        // With a reversed layout, adapter position 0 sits at the bottom of the screen, so "scroll
        // to the newest comment" is scrollToPosition(0) throughout this class.
        layoutManager.setReverseLayout(true);
        list.setLayoutManager(layoutManager);

        // The Callbacks instance is inner, so the adapter's long-press, mention and retry events
        // reach this fragment's dialog, edit box and task runner.
        adapter = newAdapter(new Callbacks());
        list.setAdapter(adapter);
        scrollDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.scrollToPosition(0);
            }
        });
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Higher positions are older comments, so this asks for the next page when fewer
                // than 10 items remain above the last visible one; for example, with 50 items and
                // position 42 last visible, 50 - 42 = 8 < 10 starts LoadMoreTask.
                if (!isLoading && hasMore && adapter.getItemCount() - layoutManager.findLastVisibleItemPosition() < 10) {
                    isLoading = true;
                    bg.execute(new LoadMoreTask(), new ChatArgs(getThreadType(), getThreadName()), LoadMoreTask.TAG);
                }

                // The jump-down button can appear only when more than 10 of the newest items are
                // off screen; there it shows for a positive dy and hides for any other, and nearer
                // the bottom it is always hidden.
                if (layoutManager.findFirstVisibleItemPosition() > 10) {
                    if (dy > 0) {
                        scrollDownView.show(false);
                    } else {
                        scrollDownView.hide(false);
                    }
                } else {
                    scrollDownView.hide(false);
                }
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        attachBtn.setClickable(true);
        // A touch listener is used instead of a click listener so the touch coordinates within the
        // button reach openAttachDialog.
        attachBtn.setOnTouchListener(new OnViewClickListener() {
            @Override
            public void onClick(View v, MotionEvent event) {
                openAttachDialog((int) event.getX(), (int) event.getY());
            }
        });
        loadingView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry starts InitTask with the same arguments onResume uses (third flag false),
                // unlike reInit, which passes true.
                bg.execute(new InitTask(), new ChatArgs(getThreadType(), getThreadName(), false), InitTask.TAG);
            }
        });
        attachContainer.setOnCancelListener(new AttachContainer.OnCancelListener() {
            @Override
            public void onCancel() {
                // Cancelling the attachment also cancels an upload that the shared chat manager
                // may be running for it.
                CmtChat.getChatManager().cancelUpload();
            }
        });

        // Both setup steps run after all findView calls, because they use messageEdit and
        // emojiBtn, and getDialogItems may build items such as ReplyMenuItem that hold the edit
        // box.
        setupEmoji();
        initCommentDialogMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observers are attached by tag on every resume and removed in onPause, so task results
        // only touch views while the fragment is resumed.
        bg.addCallback(InitTask.TAG, initObserver);
        bg.addCallback(LoadMoreTask.TAG, loadMoreObserver);
        bg.addCallback(RestoreHistoryTask.TAG, restoreHistoryObserver);
        bg.addCallback(AddCommentTask.TAG, addCommentObserver);
        // InitTask is started on every resume, so the thread is fetched again each time the
        // fragment comes back to the foreground.
        bg.execute(new InitTask(), new ChatArgs(getThreadType(), getThreadName(), false), InitTask.TAG);

        // After registration, onNewComment, onUploadProgress and onSocketStatusChanged may be
        // called; onPause undoes both registrations.
        CmtChat.<T, N>getChatManager().registerListener(this);
        CmtSocket.getInstance().registerListener(this);
    }

    @Override
    public void onPause() {
        bg.removeCallback(InitTask.TAG, initObserver);
        bg.removeCallback(LoadMoreTask.TAG, loadMoreObserver);
        bg.removeCallback(RestoreHistoryTask.TAG, restoreHistoryObserver);
        bg.removeCallback(AddCommentTask.TAG, addCommentObserver);

        CmtChat.<T, N>getChatManager().unregisterListener(this);
        CmtSocket.getInstance().unregisterListener(this);
        // Drops a pending restore retry so no RestoreHistoryTask is started while paused.
        handler.removeCallbacks(restoreHistoryCallback);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog was built in onViewCreated, so it exists here whenever the view was created.
        commentMenuDialog.dismiss();
        emojiPopup.release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_HAS_MORE, hasMore);
        // Saves the pending image request so restoreState in onCreate can resume it after
        // recreation.
        imageSelector.saveState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are routed through imageSelector, which reports them to imageSelectorCallback.
        imageSelector.handleActivityResult(requestCode, resultCode, data);
    }

    private void setupEmoji() {
        messageEdit.setEmojiSize(EmojiConfig.smallSize);
        emojiPopup.setup();
        emojiPopup.setOnEmojiClickListener(new EmojiGridView.OnEmojiClickListener() {
            @Override
            public void onEmojiClicked(Emoji emoji) {
                messageEdit.append(emoji.getUnicode());
            }
        });
        emojiPopup.setOnBackspaceClickListener(new EmojiPalette.OnBackspaceClickListener() {
            @Override
            public void onEmojiconBackspaceClicked(View view) {
                // A synthetic DEL key press goes through the edit box's normal key handling, so
                // the palette's backspace acts like the soft keyboard's backspace.
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                messageEdit.dispatchKeyEvent(event);
            }
        });
        emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the smile icon whenever the palette closes, undoing the keyboard icon
                // set when it opened.
                emojiBtn.setImageResource(R.drawable.ic_smile);
            }
        });

        emojiPopup.setOnKeyboardStateListener(new EmojiPalette.OnKeyboardStateListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
                // do nothing
            }

            @Override
            public void onKeyboardClose() {
                // Hiding the keyboard also hides a palette shown over it.
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }
            }
        });

        emojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When closed, the palette opens over an already visible keyboard; otherwise the
                // edit box takes focus, the palette is shown and the keyboard is requested. A
                // second tap closes it.
                if (!emojiPopup.isShowing()) {
                    if (emojiPopup.isKeyboardOpen()) {
                        emojiPopup.showOverKeyboard();
                    } else {
                        messageEdit.requestFocus();
                        emojiPopup.showPalette();
                        ViewUtils.showKeyboard(messageEdit);
                    }

                    emojiBtn.setImageResource(R.drawable.ic_keyboard);
                } else {
                    emojiPopup.dismiss();
                }
            }
        });

    }

    private void initCommentDialogMenu() {
        // The menu dialog is built once and reused for every long press; only its name, body and
        // item listeners change per comment.
        View contentView = View.inflate(getContext(), R.layout.cmt_dialog_comment, null);
        // The item order returned here is the order the rows appear in the dialog.
        List<CommentMenuItem<T>> items = getDialogItems();

        menuItemsContainer = (ViewGroup) contentView.findViewById(R.id.cmt_dialog_items_container);
        for (CommentMenuItem<T> item : items) {
            TextView menuItem = new TextView(getContext());
            menuItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            menuItem.setText(item.getTitle());
            ViewUtils.setupTextView(menuItem);
            menuItem.setTextColor(Color.BLACK);
            menuItem.setPadding(DisplayUtils.dpToPixels(15f), DisplayUtils.dpToPixels(10f), DisplayUtils.dpToPixels(15f), DisplayUtils.dpToPixels(10f));
            // The row's tag carries its menu item; Callbacks.onLongClick reads it back with getTag
            // to know which action was chosen.
            menuItem.setTag(item);
            menuItemsContainer.addView(menuItem);
        }

        menuName = (TextView) contentView.findViewById(R.id.cmt_name);
        menuBody = (TextView) contentView.findViewById(R.id.cmt_body);
        // The dialog has no buttons of its own; it closes through item clicks or a normal dialog
        // dismiss.
        commentMenuDialog = new AlertDialog.Builder(getActivity())
                .setView(contentView)
                .create();
    }


    /**
     * Subclass hook run before anything else in sending; returning true stops the send with the
     * input left unlocked and the text kept.
     */
    protected boolean interceptSendComment(@NonNull N comment) {
        return false;
    }

    protected void sendComment() {
        // Leading and trailing whitespace is removed before the text is stored in the comment.
        String text = messageEdit.getText().toString().trim();
        // The unchecked cast relies on the chat manager creating comments of the subclass's N
        // type.
        N comment = (N) CmtChat.getChatManager().createNewComment();
        comment.text = text;
        comment.threadType = getThreadType();
        comment.threadName = getThreadName();

        List<RepliesEditText.Reply> replies = messageEdit.getReplies();
        // Sorting uses Reply's own ordering; names and ids are then copied at the same index, so
        // the two JSON arrays stay parallel.
        Collections.sort(replies);
        String[] replyNames = new String[replies.size()];
        int[] replyIds = new int[replies.size()];

        for (int i = 0; i < replies.size(); i++) {
            replyNames[i] = replies.get(i).name;
            replyIds[i] = replies.get(i).userId;
        }
        // Gson turns the arrays into JSON arrays; for example, replies named A and B with ids 3
        // and 7 give ["A","B"] and [3,7], and no replies give [] for both.
        Gson gson = Cmt.getGson();
        comment.replyNames = gson.toJson(replyNames);
        comment.setReplyIds(gson.toJson(replyIds));
        // After the intercept hook, onSendComment may return a different comment to send, or null
        // to drop it silently.
        if (!interceptSendComment(comment)) {
            N message = onSendComment(comment);
            if (message != null) {
                // Input is locked and the attachment marked as uploading before the task starts;
                // addCommentObserver unlocks it on success or error.
                sendBtn.setEnabled(false);
                disableMsgEdit();
                attachContainer.onUploadStarted();

                // The task gets the comment, the subclass's access token (which may be null) and
                // the attachment Uri held by the container.
                bg.restart(new AddCommentTask(), new AddCommentArgs<>(message, getAccessToken(), attachContainer.getAttachmentUri()), AddCommentTask.TAG);
            }
        }
    }

    protected void openAttachDialog(int x, int y) {
        AttachDialogFragment fragment = AttachDialogFragment.newInstance(x, y);
        // Setting this fragment as target lets the dialog report the choice through onAttachFrom.
        fragment.setTargetFragment(this, 0);
        ViewUtils.showDialog(getFragmentManager(), "attach", fragment);
    }

    @Override
    public void onAttachFrom(int which) {
        // The gallery or the camera is opened as chosen. Any other value is ignored.
        switch (which) {
            case AttachDialogFragment.ATTACH_GALLERY:
                imageSelector.openGallery();
                break;
            case AttachDialogFragment.ATTACH_CAMERA:
                imageSelector.openCamera();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go to imageSelector, which reports a denial to onImageError.
        imageSelector.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    @Nullable
    protected N onSendComment(@NonNull N comment) {
        return comment;
    }

    @Nullable
    protected abstract String getAccessToken();

    /**
     * Called once, while the menu dialog is built in onViewCreated.
     */
    protected abstract List<CommentMenuItem<T>> getDialogItems();

    @NonNull
    protected abstract ChatAdapter<T> newAdapter(final ChatAdapter.Callbacks<T> callbacks);

    /**
     * Together with getThreadName, identifies the thread in every task's ChatArgs and filters live
     * comments in onNewComment.
     */
    @NonNull
    protected abstract String getThreadType();

    @NonNull
    protected abstract String getThreadName();

    @Override
    public void onNewComment(T comment) {
        // Live comments for other threads are ignored; calling equals on this fragment's values
        // means a comment with null thread fields simply fails the match.
        if (getThreadType().equals(comment.threadType) && getThreadName().equals(comment.threadName)) {
            int count = adapter.getItemCount();
            adapter.addComment(comment);
            // The view follows the new comment only if the adapter's item count actually changed.
            if (adapter.getItemCount() != count)
                scrollToEndIfNeed();
        }
    }

    @Override
    public void onUploadProgress(long uploaded, long total) {
        attachContainer.transferred(uploaded, total);
    }

    private void scrollToEndIfNeed() {
        // Keeps the list pinned to the newest comment only when the user is already at it (first
        // visible position 0); a user reading older comments is not moved. The child-count check
        // skips an empty list.
        if (list.getChildCount() > 0) {
            int pos = layoutManager.findFirstVisibleItemPosition();
            if (pos == 0)
                list.scrollToPosition(0);
        }
    }

    private void enableMsgEdit() {
        // An empty filter array removes the BlockInputFilter set by disableMsgEdit.
        messageEdit.setFilters(new InputFilter[0]);
        messageEdit.setTextColor(Color.BLACK);
        messageEdit.setCursorVisible(true);
    }

    private void disableMsgEdit() {
        // While a comment is being sent, the filter blocks typing and the text is grayed with the
        // cursor hidden.
        messageEdit.setFilters(new InputFilter[]{new BlockInputFilter()});
        messageEdit.setTextColor(0xFF8B8B8B);
        messageEdit.setCursorVisible(false);
    }

    private Callback<ChatArgs, LazyFetchResult<T>> initObserver = new Callback<ChatArgs, LazyFetchResult<T>>() {
        @Override
        public void onError(ChatArgs data, BackgroundError error) {
            // Shows the loading view's error state, whose retry listener reruns InitTask.
            loadingView.showError();
        }

        @Override
        public void onSuccess(ChatArgs data, LazyFetchResult<T> result) {
            hasMore = result.hasMore;
            // Replaces all items with the first page and tells the adapter whether older pages
            // exist.
            adapter.setComments(result.items, hasMore);
            loadingView.showContent();
            isLoading = false;
            // The subclass hook runs only after a successful init, once the content is visible.
            onInitFinished();
        }

        @Override
        public void onLoading(ChatArgs data) {
            isLoading = true;
            loadingView.showLoading();
        }
    };

    /**
     * Starts InitTask with the third ChatArgs flag true, where onResume and the retry button pass
     * false.
     */
    public void reInit() {
        bg.execute(new InitTask(), new ChatArgs(getThreadType(), getThreadName(), true), InitTask.TAG);
    }

    protected void onInitFinished() {
    }

    /**
     * Reports true once the adapter holds any item; an empty thread therefore reads as not
     * initialized.
     */
    public boolean isInited() {
        return adapter.getItemCount() > 0;
    }

    private Callback<ChatArgs, LazyFetchResult<T>> loadMoreObserver = new Callback<ChatArgs, LazyFetchResult<T>>() {
        @Override
        public void onError(ChatArgs data, BackgroundError error) {
            adapter.setFailed();
        }

        @Override
        public void onSuccess(ChatArgs data, LazyFetchResult<T> result) {
            hasMore = result.hasMore;
            // Appends the older page instead of replacing the list.
            adapter.addComments(result.items, hasMore);
            isLoading = false;
        }

        @Override
        public void onLoading(ChatArgs data) {
            isLoading = true;
            // Lets the adapter show its loading state while the page is fetched.
            adapter.setLoading();
        }
    };

    private Callback<ChatArgs, LazyFetchResult<T>> restoreHistoryObserver = new Callback<ChatArgs, LazyFetchResult<T>>() {
        @Override
        public void onError(ChatArgs data, BackgroundError error) {
            // A failed history restore is retried every 1000 ms. The retry chain stops on success,
            // when the socket reports connecting, or in onPause, which removes the callback.
            handler.postDelayed(restoreHistoryCallback, 1000L);
        }

        @Override
        public void onSuccess(ChatArgs data, LazyFetchResult<T> result) {
            hasMore = result.hasMore;
            if (result.isPart) {
                // A partial result is appended to the current items; a full one replaces them.
                adapter.addComments(result.items, hasMore);
            } else {
                adapter.setComments(result.items, hasMore);
            }
            scrollToEndIfNeed();
            // The status view returns to online only after history is restored, not when the
            // socket first reports online.
            connectionView.setStatus(ConnectionStatusView.STATUS_ONLINE);
            isLoading = false;
        }

        @Override
        public void onLoading(ChatArgs data) {
            isLoading = true;
        }
    };

    private Callback<AddCommentArgs<N>, T> addCommentObserver = new Callback<AddCommentArgs<N>, T>() {
        @Override
        public void onError(AddCommentArgs<N> args, BackgroundError error) {
            sendBtn.setEnabled(true);
            enableMsgEdit();
            sendProgress.setVisibility(View.GONE);
            attachContainer.onUploadFailed();
            // The error's data, when it is a non-empty String, is shown as the message; otherwise
            // the generic send-error string is used.
            if (!TextUtils.isEmpty((String) error.data)) {
                Toast.makeText(getContext(), (String) error.data, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), R.string.cmt_error_send, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onSuccess(AddCommentArgs<N> data, T result) {
            sendBtn.setEnabled(true);
            enableMsgEdit();
            // The text is cleared only on success, so a failed send keeps the typed text for
            // another attempt.
            messageEdit.setText("");
            sendProgress.setVisibility(View.GONE);
            attachContainer.onUploadFinished();
        }

        @Override
        public void onLoading(AddCommentArgs<N> data) {
            sendBtn.setEnabled(false);
            disableMsgEdit();
            // Shows the progress indicator and keeps the input locked while the task runs.
            sendProgress.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Posted by restoreHistoryObserver after an error; removed on socket connecting and in
     * onPause.
     */
    private Runnable restoreHistoryCallback = new Runnable() {
        @Override
        public void run() {
            bg.execute(new RestoreHistoryTask(), new ChatArgs(getThreadType(), getThreadName()), RestoreHistoryTask.TAG);
        }
    };

    @Override
    public void onSocketStatusChanged(int status) {
        // Online restores missed history. Connecting cancels any pending restore retry and updates
        // the status view. Other values are ignored.
        switch (status) {
            case CmtSocket.STATUS_ONLINE:
                // Each transition to online fetches what was missed while disconnected.
                bg.execute(new RestoreHistoryTask(), new ChatArgs(getThreadType(), getThreadName()), RestoreHistoryTask.TAG);
                break;
            case CmtSocket.STATUS_CONNECTING:
                handler.removeCallbacks(restoreHistoryCallback);
                connectionView.setStatus(ConnectionStatusView.STATUS_CONNECTING);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the background executor and only delegates to the shared chat manager; the result
     * type is used raw.
     */
    public static class RestoreHistoryTask implements Task<ChatArgs, LazyFetchResult> {
        public static final String TAG = RestoreHistoryTask.class.getSimpleName();

        @Override
        public LazyFetchResult run(ChatArgs chatArgs) throws Exception {
            return CmtChat.getChatManager().restoreHistory(chatArgs);
        }
    }

    /**
     * Fetches the page older than what is loaded; its result goes to loadMoreObserver.
     */
    public static class LoadMoreTask implements Task<ChatArgs, LazyFetchResult> {
        public static final String TAG = LoadMoreTask.class.getSimpleName();

        @Override
        public LazyFetchResult run(ChatArgs chatArgs) throws Exception {
            return CmtChat.getChatManager().moreComments(chatArgs);
        }
    }

    /**
     * Fetches the first page of the thread; its result goes to initObserver.
     */
    public static class InitTask implements Task<ChatArgs, LazyFetchResult> {
        public static final String TAG = InitTask.class.getSimpleName();

        @Override
        public LazyFetchResult run(ChatArgs chatArgs) throws Exception {
            return CmtChat.getChatManager().initComments(chatArgs);
        }
    }

    /**
     * Sends the new comment with its attachment; the manager's upload progress reaches
     * onUploadProgress and the result goes to addCommentObserver.
     */
    public static class AddCommentTask<T extends CmtChatComment, N extends CmtChatNewComment> implements Task<AddCommentArgs<N>, T> {
        public static final String TAG = AddCommentTask.class.getSimpleName();

        @Override
        public T run(AddCommentArgs<N> commentTaskArgs) throws Exception {
            return CmtChat.<T, N>getChatManager().addComment(commentTaskArgs);
        }
    }

    /**
     * An action row in the long-press dialog; shouldOpenKeyboardOnClick is read after the dialog
     * closes.
     */
    public interface CommentMenuItem<T extends CmtChatComment> {

        String getTitle();

        boolean shouldOpenKeyboardOnClick();

        void onClick(Context context, T comment);

    }

    /**
     * Adds the pressed comment's author as a reply mention in the given edit box, then asks for
     * the keyboard.
     */
    public static class ReplyMenuItem<T extends CmtChatComment> implements CommentMenuItem<T> {

        private final RepliesEditText sendEdit;

        public ReplyMenuItem(RepliesEditText sendEdit) {
            this.sendEdit = sendEdit;
        }

        @Override
        public String getTitle() {
            return "Ответить";
        }

        @Override
        public boolean shouldOpenKeyboardOnClick() {
            return true;
        }

        @Override
        public void onClick(Context context, T comment) {
            // Uses the comment's name and the id from getMentionUserId, the same pair that
            // sendComment later serializes.
            sendEdit.addReply(comment.name, comment.getMentionUserId());
        }

    }

    public static class CopyMenuItem<T extends CmtChatComment> implements CommentMenuItem<T> {

        @Override
        public String getTitle() {
            return "Копировать";
        }

        @Override
        public boolean shouldOpenKeyboardOnClick() {
            return false;
        }

        @Override
        public void onClick(Context context, T comment) {
            // Copies comment.text as plain text, unlike the dialog body, which renders the same
            // text as HTML.
            ClipData clipData = ClipData.newPlainText("message", comment.text);
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(clipData);
        }

    }

    /**
     * Bridges adapter events to the fragment; selectedItem carries the chosen menu item from the
     * row click to onDismiss.
     */
    public class Callbacks implements DialogInterface.OnDismissListener, ChatAdapter.Callbacks<T> {

        protected CommentMenuItem selectedItem;

        @Override
        public void onLongClick(final T comment) {
            menuName.setText(comment.name);
            menuBody.setText(Html.fromHtml(comment.text));
            // Row listeners are replaced on every long press so each one captures the comment
            // currently shown.
            for (int i = 0; i < menuItemsContainer.getChildCount(); i++) {
                menuItemsContainer.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // selectedItem is set before dismiss, because dismiss triggers onDismiss,
                        // which reads it.
                        selectedItem = (CommentMenuItem) v.getTag();
                        selectedItem.onClick(getContext(), comment);
                        commentMenuDialog.dismiss();
                    }
                });
            }

            // Set on each show so this Callbacks instance receives the dismiss that follows an
            // item click.
            commentMenuDialog.setOnDismissListener(this);
            commentMenuDialog.show();
        }

        @Override
        public void onMentionClick(String name, int id) {
            // Adds the tapped mention as a reply and moves focus to the edit box.
            messageEdit.addReply(name, id);
            messageEdit.requestFocus();
        }

        @Override
        public void onRetryClick() {
            // Retries a failed page with the same arguments the scroll listener uses.
            bg.execute(new LoadMoreTask(), new ChatArgs(getThreadType(), getThreadName()), LoadMoreTask.TAG);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The keyboard opens only after the dialog is gone, and only for an item that asks for
            // it; clearing selectedItem keeps a plain dismissal such as back from opening it.
            if (selectedItem != null) {
                if (selectedItem.shouldOpenKeyboardOnClick()) {
                    messageEdit.requestFocus();
                    ViewUtils.showKeyboard(messageEdit);
                }
            }
            selectedItem = null;
        }

    }

    private ImageSelector.Callback imageSelectorCallback = new ImageSelector.Callback() {
        @Override
        public void onImageSelected(int requestCode, Uri uri) {
            // The chosen image becomes the attachment sent with the next comment.
            attachContainer.setAttachment(uri);
        }

        @Override
        public void onImageCanceled(int requestCode) {

        }

        @Override
        public void onImageError(int requestCode, int error) {
            // A denied permission gets the permissions message. Every other error gets the generic one.
            if (error == ImageSelector.ERROR_PERMISSION_DENIED) {
                // ERROR_PERMISSION_DENIED gets a longer toast with the permissions message; every
                // other error code gets the short generic one.
                Toast.makeText(getContext(), "Вы не можете загрузить изображение без соответствующих разрешений", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), "Не удалось добавить картинку", Toast.LENGTH_SHORT).show();
            }
        }
    };

}
