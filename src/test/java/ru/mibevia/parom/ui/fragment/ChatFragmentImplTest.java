package ru.mibevia.parom.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.norlavia.android.comments.Cmt;
import com.norlavia.android.comments.chat.CmtSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.TimeZone;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.ChatRun;
import ru.mibevia.parom.R;
import ru.mibevia.parom.manager.TutorialManager;
import ru.mibevia.parom.ui.activity.AttachViewerActivity;
import ru.mibevia.parom.ui.activity.MainActivity;
import ru.mibevia.parom.ui.activity.ProfileActivity;
import ru.mibevia.parom.ui.activity.UserListActivity;
import ru.mibevia.parom.ui.widget.ChatModeSpinner;
import ru.mibevia.parom.ui.widget.RegionChatTutorialDialog;
import stubserver.CmtStub;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat (section 2) as its users run it (graphics as at the start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatFragmentImplTest {

    private StubServer stub;

    @Before
    public void setUp() {
        stub = ChatRun.fresh();
    }

    @After
    public void tearDown() {
        stub.comments().failComments(false);
        stub.comments().reset();
        ChatRun.close();
    }

    /** The newest page first, an older page when scrolled up (after a failed one and its
     * retry row), one header per day. */
    @Test
    public void feedPagesOlderCommentsWithRetryRowAndDayHeaders() throws Exception {
        final TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            for (int i = 1; i <= 30; i++) {
                ChatRun.post(ChatRun.OLGA, "Сообщение " + i);
            }
            final MainActivity main = ChatRun.openChat();
            List<String> rows = ChatRun.rows(main);
            assertEquals("Сообщение 30", rows.get(0));
            assertEquals("Сообщение 1", rows.get(29));
            assertEquals(31, rows.size());

            stub.comments().failComments(true);
            final RecyclerView list = ChatRun.list(main);
            list.scrollBy(0, -100000);
            assertTrue(AppRun.settleUntil(() -> ChatRun.rows(main).size() == 32));
            assertEquals("Не удалось загрузить данные | Повторить", last(ChatRun.rows(main)));

            stub.comments().failComments(false);
            final RecyclerView.ViewHolder retry = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
            retry.itemView.findViewById(R.id.loading_retry_button).performClick();
            assertTrue(AppRun.settleUntil(() -> ChatRun.rows(main).size() == 37));
            rows = ChatRun.rows(main);
            assertEquals("Добро пожаловать в чат переправы! Делитесь обстановкой в очереди.", rows.get(35));
            assertEquals("ср, 16 марта", rows.get(36));
            assertFalse(String.join("\n", rows).contains("Повторить"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Another user's comment shows at once over the socket; while the socket is down the
     * overlay says it is connecting, and back online the comments missed meanwhile show. */
    @Test
    public void liveCommentsWithConnectionOverlayAndMissedHistory() throws Exception {
        final MainActivity main = ChatRun.openChat();
        final View overlay = main.findViewById(R.id.connection_status);
        assertTrue(AppRun.settleUntil(() -> CmtSocket.getInstance().getStatus() == CmtSocket.STATUS_ONLINE));
        AppRun.settle();
        assertEquals(View.GONE, overlay.getVisibility());
        ChatRun.post(ChatRun.OLGA, "Паром ушёл по расписанию");
        assertTrue(AppRun.settleUntil(() -> ChatRun.rows(main).get(0).equals("Паром ушёл по расписанию")));

        try {
            stub.comments().socketOnline(false);
            assertTrue(AppRun.settleUntil(() -> overlay.getVisibility() == View.VISIBLE));
            assertEquals("[Подключение…]", AppRun.texts(overlay).toString());
            ChatRun.post(ChatRun.SERGEY, "Пока вас не было");
            AppRun.settle();
            assertEquals("Паром ушёл по расписанию", ChatRun.rows(main).get(0));
        } finally {
            stub.comments().socketOnline(true);
        }
        // the client backs off up to 5 s (and jitter) between reconnects: allow two rounds
        assertTrue(AppRun.settleUntil(() -> overlay.getVisibility() == View.GONE)
                || AppRun.settleUntil(() -> overlay.getVisibility() == View.GONE));
        final List<String> rows = ChatRun.rows(main);
        assertEquals("Пока вас не было", rows.get(0));
        assertEquals("Паром ушёл по расписанию", rows.get(1));
    }

    /** A comment typed and sent reaches the server under the profile's name and shows in
     * the feed; an empty one is refused by the server, whose message is shown. */
    @Test
    public void sendsCommentAndShowsServerError() throws Exception {
        ChatRun.profile(Cmt.spy(), "Антон", "А777АА82", "82");
        final MainActivity main = ChatRun.openChat();
        final EditText edit = (EditText) main.findViewById(R.id.cmt_send_edit);
        edit.setText("Очередь на Крым большая?");
        main.findViewById(R.id.cmt_send_btn).performClick();
        assertTrue(AppRun.settleUntil(() -> ChatRun.rows(main).get(0).equals("Очередь на Крым большая?")));
        final CmtStub.Comment sent = last(stub.comments().comments());
        assertEquals("Антон", sent.name);
        assertEquals("А777АА82", sent.carNumber);
        assertEquals("", edit.getText().toString());

        main.findViewById(R.id.cmt_send_btn).performClick();
        assertTrue(AppRun.settleUntil(() -> "Пустое сообщение".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(sent.id, last(stub.comments().comments()).id);
        assertTrue(main.findViewById(R.id.cmt_send_btn).isEnabled());
    }

    /** Without a profile name, send opens the profile screen first and sends nothing. */
    @Test
    public void sendWithoutProfileNameOpensProfileFirst() throws Exception {
        final MainActivity main = ChatRun.openChat();
        final int comments = stub.comments().comments().size();
        ((EditText) main.findViewById(R.id.cmt_send_edit)).setText("Привет");
        main.findViewById(R.id.cmt_send_btn).performClick();
        AppRun.settle();
        final Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(comments, stub.comments().comments().size());
        assertEquals("Привет", ((EditText) main.findViewById(R.id.cmt_send_edit)).getText().toString());
    }

    /** A gallery image is previewed, its upload shows progress, and the comment shows it. */
    @Test
    public void attachesGalleryImageWithUploadProgress() throws Exception {
        ChatRun.profile(Cmt.spy(), "Антон", null, null);
        final File photo = ChatRun.jpeg(new File(app().getCacheDir(), "photo.jpg"));
        Gallery.file = photo;
        Robolectric.setupContentProvider(Gallery.class, "media");
        final Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(photo);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final MainActivity main = ChatRun.openChat();
        pick(main, R.id.attach_gallery);
        final Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        AppRun.settle();
        final View attach = main.findViewById(R.id.attach_container);
        assertEquals(View.VISIBLE, attach.getVisibility());

        stub.comments().holdUploads(true);
        try {
            main.findViewById(R.id.cmt_send_btn).performClick();
            final TextView progress = (TextView) main.findViewById(R.id.attach_progress_text);
            final String size = (photo.length() / 1024) + "Кб";
            assertTrue(AppRun.settleUntil(() -> progress.getText().toString().equals(size + " из " + size)));
            assertEquals(View.VISIBLE, progress.getVisibility());
        } finally {
            stub.comments().holdUploads(false);
        }
        assertTrue(AppRun.settleUntil(() -> attach.getVisibility() == View.GONE));
        assertEquals(1, last(stub.comments().comments()).images.size());
        // my own comment with an image (ChatAdapter's TYPE_USER_COMMENT_IMG)
        assertTrue(AppRun.settleUntil(() -> ChatRun.list(main).getAdapter().getItemViewType(0) == 107));
    }

    /** Upload cancel: a camera photo's upload cancelled while under way sends nothing and keeps the
     * photo for another try. */
    @Test
    public void cancelsUploadOfCameraPhoto() throws Exception {
        ChatRun.profile(Cmt.spy(), "Антон", null, null);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(capture, camera());
        Robolectric.setupContentProvider(Gallery.class, "media");
        final MainActivity main = ChatRun.openChat();
        final int comments = stub.comments().comments().size();
        pick(main, R.id.attach_camera);
        final Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
        final Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ChatRun.jpeg(new File(output.getPath()));
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null);
        AppRun.settle();

        stub.comments().holdUploads(true);
        try {
            main.findViewById(R.id.cmt_send_btn).performClick();
            final View progress = main.findViewById(R.id.attach_progress_text);
            assertTrue(AppRun.settleUntil(() -> progress.getVisibility() == View.VISIBLE
                    && ((TextView) progress).getText().length() > 0));
            main.findViewById(R.id.attach_cancel).performClick();
            assertTrue(AppRun.settleUntil(() -> main.findViewById(R.id.cmt_send_btn).isEnabled()));
        } finally {
            stub.comments().holdUploads(false);
        }
        assertEquals("Не удалось отправить сообщение", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.attach_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.attach_progress_text).getVisibility());
        AppRun.settle();
        assertEquals(comments, stub.comments().comments().size());
    }

    /** The smile button opens the palette over the keyboard, a tapped emoji goes into the
     * message drawn as its own image, and an emoji shortcode in a comment is drawn as an image too. */
    @Test
    public void emojiPaletteInputAndEmojiInComments() throws Exception {
        ChatRun.post(ChatRun.OLGA, ":smile: Спасибо!");
        final MainActivity main = ChatRun.openChat();
        final EditText edit = (EditText) main.findViewById(R.id.cmt_send_edit);
        main.findViewById(R.id.cmt_emoji_btn).performClick();
        // the soft keyboard comes up and leaves the window 300 px less of visible display
        final Display display = ShadowDisplay.getDefaultDisplay();
        shadowOf(display).setHeight(display.getHeight() - 300);
        edit.requestLayout();
        AppRun.settle();
        final PopupWindow palette = shadowOf(app()).getLatestPopupWindow();
        assertTrue(palette.isShowing());
        final ViewPager pages = (ViewPager) palette.getContentView().findViewById(R.id.emoji_pager);
        final ViewGroup page = (ViewGroup) pages.getChildAt(0);
        page.getChildAt(0).performClick();
        page.getChildAt(1).performClick();
        assertEquals("\uD83D\uDE00\uD83D\uDE01", edit.getText().toString());
        final ImageSpan[] typed = edit.getText().getSpans(0, edit.length(), ImageSpan.class);
        assertEquals(2, typed.length);
        // two emoji are told apart by their pictures
        assertFalse(drawn(typed[0].getDrawable()).sameAs(drawn(typed[1].getDrawable())));

        final TextView message = (TextView) ChatRun.list(main).getChildAt(0).findViewById(R.id.chat_message);
        assertEquals("\uD83D\uDE04 Спасибо!", message.getText().toString());
        final Spanned drawn = (Spanned) message.getText();
        assertEquals(1, drawn.getSpans(0, 2, ImageSpan.class).length);
    }

    /** A comment's long-press menu replies (the mention reaches the server), copies and
     * reports by e-mail; a comment mentioning me stands out with its mention highlighted, also
     * after an emoji shortcode. */
    @Test
    public void replyCopyReportAndMentionHighlight() throws Exception {
        final int me = ChatRun.profile(Cmt.spy(), "Антон", null, null).get("id").getAsInt();
        ChatRun.post(ChatRun.SERGEY, ":ship: @Антон как очередь?", "replyNames", "[\"@Антон\"]",
                "replyProfileIds", "[" + me + "]");
        final MainActivity main = ChatRun.openChat();
        final RecyclerView list = ChatRun.list(main);
        assertEquals(105, list.getAdapter().getItemViewType(0)); // TYPE_MENTION_ME_COMMENT
        final Spanned mention = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.chat_message)).getText();
        assertEquals("\uD83D\uDEA2 @Антон как очередь?", mention.toString());
        assertEquals(3, mention.getSpanStart(mention.getSpans(0, mention.length(), ClickableSpan.class)[0]));
        assertEquals(9, mention.getSpanEnd(mention.getSpans(0, mention.length(), ClickableSpan.class)[0]));

        menu(main, "На Кавказе очередь часа на два, стоим у площадки.", "Копировать");
        final ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("На Кавказе очередь часа на два, стоим у площадки.",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(main, "На Кавказе очередь часа на два, стоим у площадки.", "Пожаловаться");
        final Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Жалоба на сообщение (\"Ольга\""));

        menu(main, "На Кавказе очередь часа на два, стоим у площадки.", "Ответить");
        final EditText edit = (EditText) main.findViewById(R.id.cmt_send_edit);
        assertEquals("@Ольга ", edit.getText().toString());
        edit.append("нет, уже меньше");
        main.findViewById(R.id.cmt_send_btn).performClick();
        assertTrue(AppRun.settleUntil(() -> last(stub.comments().comments()).text.equals("@Ольга нет, уже меньше")));
        assertEquals("[\"@Ольга\"]", last(stub.comments().comments()).replyNames);
        assertEquals("[2]", last(stub.comments().comments()).replyProfileIds);
    }

    /** A link in a comment opens as written: its path and query keep their capitals. */
    @Test
    public void linkKeepsCaseOfPathAndQuery() throws Exception {
        ChatRun.post(ChatRun.OLGA, "Расписание: https://ferry.example/Raspisanie?Day=Mon");
        final MainActivity main = ChatRun.openChat();
        assertEquals("https://ferry.example/Raspisanie?Day=Mon", link(main));
    }

    /** A link written from www opens over http. */
    @Test
    public void linkFromWwwGetsScheme() throws Exception {
        ChatRun.post(ChatRun.OLGA, "Расписание: www.ferry.example");
        final MainActivity main = ChatRun.openChat();
        assertEquals("http://www.ferry.example", link(main));
    }

    /** A comment's photo opens full screen with its author; older photos load ahead while
     * paging back, until the end is reached. */
    @Test
    public void attachedImagesFullScreenPagingToOlder() throws Exception {
        final File photo = ChatRun.jpeg(new File(app().getCacheDir(), "photo.jpg"));
        for (int i = 1; i <= 45; i++) {
            ChatRun.postImage(ChatRun.OLGA, "Фото " + i, photo);
        }
        synchronized (stub.comments()) {
            // a minute between the comments, as people post
            for (CmtStub.Comment comment : stub.comments().comments()) {
                comment.dateTime = 1458110000L + comment.id * 60;
            }
        }
        final MainActivity main = ChatRun.openChat();
        ChatRun.list(main).getChildAt(0).findViewById(R.id.chat_img).performClick();
        final Intent open = shadowOf(main).getNextStartedActivity();
        final AttachViewerActivity viewer = ChatRun.start(AttachViewerActivity.class, open).get();
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
        // the 20 photos before the opened one, then 20 more loaded ahead
        assertTrue(AppRun.settleUntil(() -> pager.getAdapter().getCount() == 42));
        assertEquals(41, pager.getCurrentItem());
        assertEquals("Ольга", AppRun.texts(viewer.findViewById(R.id.bottom_view)).get(0));

        pager.setCurrentItem(20, false);
        assertTrue(AppRun.settleUntil(() -> pager.getAdapter().getCount() == 46));
        pager.setCurrentItem(0, false);
        AppRun.settle();
        assertEquals("[Более ранних изображений нет]", AppRun.texts(pager).toString());
    }

    /** With a region in the profile, the tutorial points at the region users button, the
     * toolbar's filter narrows the chat to my region, and the region's users list mentions a user
     * in the chat. */
    @Test
    public void regionFilterUsersListAndTutorial() throws Exception {
        ChatRun.profile(Cmt.spy(), "Антон", "А777АА82", "82");
        TutorialManager.getInstance().setNeverShowRegionTutorial(false);
        TutorialManager.getInstance().setRegionTutorialShown(false);
        final MainActivity main = ChatRun.openChat();
        assertTrue(AppRun.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof RegionChatTutorialDialog));
        final Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        tutorial.findViewById(R.id.never_again).performClick();
        assertFalse(tutorial.isShowing());
        assertTrue(TutorialManager.getInstance().isTutorialDisabled());

        final Spinner mode = AppRun.find(main.findViewById(R.id.toolbar), ChatModeSpinner.class);
        assertEquals("Весь чат", ((TextView) mode.getSelectedView()).getText().toString());
        mode.setSelection(1);
        assertTrue(AppRun.settleUntil(() -> ChatRun.rows(main).size() == 3));
        assertEquals("[В порту Крым очереди почти нет, заехал за 20 минут., "
                + "@Ольга а легковые пускают без очереди?, ср, 16 марта]", ChatRun.rows(main).toString());

        shadowOf(main).clickMenuItem(R.id.action_region_users);
        final Intent users = shadowOf(main).getNextStartedActivity();
        final UserListActivity list = ChatRun.start(UserListActivity.class, users).get();
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.list);
        assertTrue(AppRun.settleUntil(() -> rows.getAdapter().getItemCount() == 3));
        assertEquals("[Пользователи, Республика Крым, Сергей Т789ОР82, Андрей А123ВС82, Антон А777АА82]",
                AppRun.texts(list.getWindow().getDecorView()).toString());
        rows.getChildAt(0).findViewById(R.id.title).performClick();
        final Intent mention = shadowOf(list).getNextStartedActivity();
        final MainActivity back = ChatRun.start(MainActivity.class, mention).get();
        AppRun.settle();
        assertEquals("@Сергей (Т789ОР82) ", ((EditText) back.findViewById(R.id.cmt_send_edit)).getText().toString());
    }

    /** Reading the chat is kept (the provider answers the filter and the last comment
     * read); comments that come in after it show as the drawer's unread count until the chat is
     * opened again. */
    @Test
    public void unreadCounterAfterLeavingChat() throws Exception {
        final ActivityController<MainActivity> controller = ChatRun.start(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://ru.mibevia.parom?s=2")));
        final MainActivity main = controller.get();
        assertTrue(AppRun.settleUntil(() -> ChatRun.list(main).getAdapter().getItemCount() > 0));
        final String where = "{\"threadName\":\"parom\",\"threadType\":\"drom-static\"}";
        assertEquals(where, ChatRun.provider("last_where"));

        main.findViewById(R.id.section_map).performClick();
        AppRun.settle();
        assertEquals("5", ChatRun.provider("last_comment_id?where=" + Uri.encode(where)));
        ChatRun.post(ChatRun.OLGA, "Кто на пароме в 12:00?");
        ChatRun.post(ChatRun.SERGEY, "Я");
        AppRun.settle();
        controller.pause().resume();
        final TextView badge = (TextView) main.findViewById(R.id.unread_count);
        assertTrue(AppRun.settleUntil(() -> badge.getVisibility() == View.VISIBLE
                && badge.getText().toString().equals("2")));

        main.findViewById(R.id.section_chat).performClick();
        AppRun.settle();
        assertEquals(View.INVISIBLE, badge.getVisibility());
        main.findViewById(R.id.section_map).performClick();
        AppRun.settle();
        assertEquals("7", ChatRun.provider("last_comment_id?where=" + Uri.encode(where)));
    }

    /** The target of the link in the newest comment. */
    private static String link(MainActivity main) {
        final Spanned text = (Spanned) ((TextView) ChatRun.list(main).getChildAt(0).findViewById(R.id.chat_message)).getText();
        return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }

    private static Bitmap drawn(Drawable drawable) {
        final Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Long-presses the row of the comment with text, then taps the menu item. */
    private static void menu(MainActivity main, String text, String item) {
        final RecyclerView list = ChatRun.list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView message = (TextView) list.getChildAt(i).findViewById(R.id.chat_message);
            if (message != null && message.getText().toString().equals(text)) {
                list.getChildAt(i).performLongClick();
            }
        }
        AppRun.settle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(text, ((TextView) dialog.findViewById(R.id.cmt_body)).getText().toString());
        final ViewGroup items = (ViewGroup) dialog.findViewById(R.id.cmt_dialog_items_container);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(item)) {
                items.getChildAt(i).performClick();
            }
        }
        AppRun.settle();
    }

    /** Taps the attach button, then the dialog's gallery or camera choice. */
    private static void pick(MainActivity main, int choice) {
        final View attach = main.findViewById(R.id.cmt_attach_btn);
        attach.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        attach.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        AppRun.settle();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        AppRun.settle();
    }

    private static ResolveInfo camera() {
        final ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "Camera";
        return info;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The media provider of the gallery and the media scanner: the picked image's type and path. */
    public static class Gallery extends ContentProvider {
        static File file;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            final MatrixCursor cursor = new MatrixCursor(new String[]{
                    MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{"image/jpeg", file.getPath()});
            return cursor;
        }

        /** The media scanner's call: a photo file keeps its file uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            final Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
