/*
 * Attachment image viewer built on CmtAttachViewerActivity: the starting image comes from an
 * intent extra, and the image list comes from ChatImagesRepo. onCreateBottomViewContent builds the
 * author name and date views once. onPageChanged fills them for each page, so it relies on those
 * views and bottomView already existing. The date line is assembled as HTML with a bold Russian
 * weekday abbreviation, the day number, the month name and the time.
 */
package ru.mibevia.parom.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavia.android.comments.chat.CmtImagesRepository;
import com.norlavia.android.comments.chat.ui.CmtAttachViewerActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.model.cmt.AttachViewerImage;
import ru.mibevia.parom.model.repository.ChatImagesRepo;

public class AttachViewerActivity extends CmtAttachViewerActivity<AttachViewerImage> {

    private static final String EXTRA_START_IMAGE = "start_image";

    /**
     * Indexed by Calendar.MONTH, which counts from 0 for January. Index 0 is therefore the first
     * entry and index 11 the last.
     */
    private final static String[] MONTHS_GENITIVE = new String[]{
            "января",
            "февраля",
            "марта",
            "апреля",
            "мая",
            "июня",
            "июля",
            "августа",
            "сентября",
            "октября",
            "ноября",
            "декабря"
    };

    /**
     * Formats only the hours and minutes on a 24-hour clock. Both it and calendar use the default
     * time zone, so the time agrees with the day and month.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    private Calendar calendar = Calendar.getInstance();

    public static Intent newIntent(Context context, AttachViewerImage image) {
        Intent intent = new Intent(context, AttachViewerActivity.class);
        intent.putExtra(EXTRA_START_IMAGE, image);

        return intent;
    }

    private TextView userNameView;
    private TextView dateTimeView;
    private ViewGroup bottomView;

    /**
     * Keeps a reference to the container so onPageChanged can show or hide it. Any views already
     * in it are removed before the two text views are added.
     */
    @Override
    protected void onCreateBottomViewContent(ViewGroup viewGroup) {
        bottomView = viewGroup;
        viewGroup.removeAllViews();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        userNameView = new TextView(this);
        dateTimeView = new TextView(this);

        content.addView(userNameView);
        content.addView(dateTimeView);

        userNameView.setTextColor(Color.WHITE);
        // Alpha 150 of 255 makes the date line a dimmer white than the name.
        dateTimeView.setTextColor(Color.argb(150, 255, 255, 255));

        userNameView.setTextSize(15);

        viewGroup.addView(content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GA.screen(R.string.ga_screen_attaches);
    }

    @Override
    protected void onPageChanged(int position, @Nullable AttachViewerImage data) {
        if (data != null) {
            // The panel is shown again only when the viewer's UI is visible. The texts are updated
            // either way.
            if (isUIVisible()) {
                bottomView.setVisibility(View.VISIBLE);
            }
            // dateTime holds seconds. The 1000L factor makes the product a long: 86 400 s becomes
            // 86 400 000 ms.
            calendar.setTimeInMillis(data.comment.dateTime * 1000L);
            // For a dateTime of 86 400 in UTC, this builds "<b>пт</b>, 2 января 00:00".
            String dateTime = "<b>" + getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK))
                    + "</b>, "
                    + calendar.get(Calendar.DAY_OF_MONTH)
                    + " "
                    + MONTHS_GENITIVE[calendar.get(Calendar.MONTH)]
                    + " "
                    + sdf.format(data.comment.dateTime * 1000L);

            userNameView.setText(data.getFullUserName());
            dateTimeView.setText(Html.fromHtml(dateTime));

        } else {
            // A page without data hides the whole panel instead of leaving stale text.
            bottomView.setVisibility(View.GONE);
        }

    }

    /**
     * Calendar.DAY_OF_WEEK always yields one of the seven constants, so one case matches. Any
     * other value would return null.
     */
    private String getDayOfWeek(int day) {
        String result = null;
        switch (day) {
            case Calendar.MONDAY:
                result = "пн";
                break;
            case Calendar.TUESDAY:
                result = "вт";
                break;
            case Calendar.WEDNESDAY:
                result = "ср";
                break;
            case Calendar.THURSDAY:
                result = "чт";
                break;
            case Calendar.FRIDAY:
                result = "пт";
                break;
            case Calendar.SATURDAY:
                result = "сб";
                break;
            case Calendar.SUNDAY:
                result = "вс";
                break;
        }

        return result;
    }

    @Override
    public CmtImagesRepository<AttachViewerImage> getRepoInstance() {
        // Images come from the shared ChatImagesRepo rather than a per-activity copy.
        return ChatImagesRepo.INSTANCE;
    }

    @Override
    public AttachViewerImage getStartImage() {
        // Reads back the extra that newIntent stores. If the activity was started without it,
        // getSerializableExtra returns null.
        return (AttachViewerImage) getIntent().getSerializableExtra(EXTRA_START_IMAGE);
    }

}
