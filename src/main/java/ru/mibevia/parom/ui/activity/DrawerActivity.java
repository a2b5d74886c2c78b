/*
 * Base activity that wraps each subclass screen in a navigation drawer. onCreate inflates the
 * drawer layout, and the overridden setContentView methods place the subclass layout inside its
 * inner container. One shared click listener handles the drawer rows: it navigates back to
 * MainActivity with a section number, closes the drawer, opens the feedback form or launches a
 * companion app. Between onResume and onPause the activity is subscribed to the profile
 * repository, which fills the two header lines, and to a background unread-count task keyed by the
 * current comments query, which drives the unread badge. Subclasses must call super.onCreate
 * before their own setContentView, because the container is only looked up there.
 */
package ru.mibevia.parom.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlavia.android.comments.chat.CmtCounter;
import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.background.BackgroundError;
import com.norlavia.android.commons.background.Task;
import com.norlavia.android.commons.background.cache.Callback;
import com.norlavia.android.commons.ui.PresenterActivity;
import com.norlavia.android.commons.ui.widget.ScrimInsetsLayout;
import com.norlavia.android.commons.util.Utils;
import com.norlavia.android.pushclient.PushClient;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.manager.ChatManagerImpl;
import ru.mibevia.parom.model.cmt.Profile;
import ru.mibevia.parom.model.repository.ProfileRepository;
import ru.mibevia.parom.ui.util.DrawerHideKBListener;

public abstract class DrawerActivity extends PresenterActivity {

    /**
     * Section numbers shared by navigateTo, getSectionTitle and setSelectedSection; MainActivity
     * receives them through its start intent.
     */
    public static final int SECTION_MAP = 0;
    public static final int SECTION_NEWS = 1;
    public static final int SECTION_CHAT = 2;
    public static final int SECTION_INFO = 3;
    public static final int SECTION_SETTINGS = 4;

    private FrameLayout container;
    private DrawerLayout drawerLayout;
    private ScrimInsetsLayout drawer;
    private TextView userLogin1;
    private TextView userLogin2;
    private View header;

    private View sectionMap;
    private View sectionNews;
    private View sectionChat;
    private View sectionInfo;
    private View sectionSettings;

    private TextView unreadCount;

    /**
     * Set in onSaveInstanceState and cleared in onResume; it gates the drawer-closing branch of
     * onBackPressed.
     */
    private boolean onSaveStateCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass version is called explicitly because this class overrides setContentView
        // to inflate into the container, and the container has not been looked up yet at this
        // point.
        super.setContentView(R.layout.activity_drawer);

        container = (FrameLayout) findView(R.id.container);
        drawerLayout = (DrawerLayout) findView(R.id.drawer_layout);
        drawer = (ScrimInsetsLayout) findView(R.id.drawer);
        userLogin1 = (TextView) findView(R.id.drawer_user_login_1);
        userLogin2 = (TextView) findView(R.id.drawer_user_login_2);
        header = findView(R.id.drawer_header);

        sectionMap = findView(R.id.section_map);
        sectionNews = findView(R.id.section_news);
        sectionChat = findView(R.id.section_chat);
        sectionInfo = findView(R.id.section_info);
        sectionSettings = findView(R.id.section_settings);
        unreadCount = (TextView) findView(R.id.unread_count);

        View report = findView(R.id.drawer_report);


        // Tapping the header content opens the profile screen, while the outer header view gets
        // the shared listener below, which only closes the drawer.
        findView(R.id.drawer_header_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openProfile = new Intent(DrawerActivity.this, ProfileActivity.class);
                startActivity(openProfile);
            }
        });

        drawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.black));

        getDrawerLayout().addDrawerListener(new DrawerHideKBListener(this));

        DrawerClickListener clickListener = new DrawerClickListener();

        // The five section rows and the report row are prepared through Utils before they get the
        // shared listener; the ad row at the end gets the listener without this setup.
        Utils.setupClickable(sectionMap);
        Utils.setupClickable(sectionNews);
        Utils.setupClickable(sectionChat);
        Utils.setupClickable(sectionInfo);
        Utils.setupClickable(sectionSettings);
        Utils.setupClickable(report);

        // One DrawerClickListener instance serves every row and picks the action by view id.
        header.setOnClickListener(clickListener);
        sectionMap.setOnClickListener(clickListener);
        sectionNews.setOnClickListener(clickListener);
        sectionChat.setOnClickListener(clickListener);
        sectionInfo.setOnClickListener(clickListener);
        sectionSettings.setOnClickListener(clickListener);
        report.setOnClickListener(clickListener);
        findView(R.id.drawer_gas_ad).setOnClickListener(clickListener);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Subclass layouts are inflated into the container inside the drawer layout, so the drawer
        // surrounds whatever screen a subclass shows.
        getLayoutInflater().inflate(layoutResID, getContainer());
    }

    @Override
    public void setContentView(View view) {
        getContainer().addView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onSaveStateCalled = false;
        PushClient.getInstance().startSync();

        // subscribe for the profile and the unread messages count
        ProfileRepository.getInstance().subscribe(profileListener);
        // fetch(null) asks the repository to load the profile, and the result arrives through
        // profileListener, which is subscribed on the line above.
        ProfileRepository.getInstance().fetch(null);

        // The built query string is the key for the cached counter, the input of the background
        // task and the filter that unreadObserver applies to results.
        String comWhere = ChatManagerImpl.getInstance().getCurrentCommentsWhere().build();
        // The cached count is shown at once, so the badge has a value before the background task
        // finishes.
        setUnreadCount(CmtCounter.getInstance(comWhere).getCachedUnreadCount());
        // GetUnreadTask runs on the background executor under the CmtCounter.TAG key, and
        // unreadObserver is registered for that tag right after to receive its result.
        bg.execute(new GetUnreadTask(), comWhere, CmtCounter.TAG);
        bg.addCallback(CmtCounter.TAG, unreadObserver);
    }

    @Override
    protected void onPause() {

        // unsubscribe
        bg.removeCallback(CmtCounter.TAG, unreadObserver);
        ProfileRepository.getInstance().unsubscribe(profileListener);

        super.onPause();
    }

    /**
     * Hides the badge for null or zero and caps large values: 5 shows "5" and 150 shows "+99".
     */
    public void setUnreadCount(Integer count) {
        if (count == null || count == 0) {
            unreadCount.setVisibility(View.INVISIBLE);
            return;
        }
        unreadCount.setVisibility(View.VISIBLE);
        unreadCount.setText(count > 99 ? "+99" : String.valueOf(count));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Until the next onResume, back skips closing the drawer and goes straight to the default
        // handling.
        onSaveStateCalled = true;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public FrameLayout getContainer() {
        return container;
    }

    /**
     * Opens the feedback form through the one-argument newIntent, so it starts with no prefilled
     * message and no tag.
     */
    private void reportProblem() {
        Intent intent = FeedbackActivity.newIntent(this);
        startActivity(intent);
    }

    /**
     * Starts MainActivity for the given section with CLEAR_TOP, so when a MainActivity already
     * exists in the task, the activities above it are finished instead of a new one being stacked
     * on top.
     */
    public void navigateTo(int section) {
        Intent intent = MainActivity.newIntent(DrawerActivity.this, section);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawer);
    }

    /**
     * Section numbers outside the five constants fall through the switch and get the application
     * name.
     */
    public String getSectionTitle(int section) {
        switch (section) {
            case SECTION_MAP:
                return getString(R.string.drawer_section_map);
            case SECTION_NEWS:
                return getString(R.string.drawer_section_news);
            case SECTION_CHAT:
                return getString(R.string.drawer_section_chat);
            case SECTION_INFO:
                return getString(R.string.drawer_section_info);
            case SECTION_SETTINGS:
                return getString(R.string.drawer_section_settings);
        }
        return getAppTitle();
    }

    public String getAppTitle() {
        return getResources().getString(R.string.app_name);
    }

    public boolean isDrawerOpened() {
        return drawerLayout.isDrawerOpen(drawer);
    }

    /**
     * For one of the five constants, exactly that row becomes selected with a black background;
     * any other value deselects every row and gives each the default selector.
     */
    public void setSelectedSection(int section) {
        sectionNews.setSelected(section == SECTION_NEWS);
        sectionChat.setSelected(section == SECTION_CHAT);
        sectionInfo.setSelected(section == SECTION_INFO);
        sectionMap.setSelected(section == SECTION_MAP);
        sectionSettings.setSelected(section == SECTION_SETTINGS);
        sectionNews.setBackgroundResource(section == SECTION_NEWS ? R.color.black : R.drawable.selector_default);
        sectionChat.setBackgroundResource(section == SECTION_CHAT ? R.color.black : R.drawable.selector_default);
        sectionInfo.setBackgroundResource(section == SECTION_INFO ? R.color.black : R.drawable.selector_default);
        sectionMap.setBackgroundResource(section == SECTION_MAP ? R.color.black : R.drawable.selector_default);
        sectionSettings.setBackgroundResource(section == SECTION_SETTINGS ? R.color.black : R.drawable.selector_default);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, except between onSaveInstanceState and onResume.
        if (!onSaveStateCalled && isDrawerOpened()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Локальный слушатель
     */
    private class DrawerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(DrawerActivity.this);
            switch (v.getId()) {
                case R.id.drawer_header:
                    closeDrawer();
                    break;
                case R.id.section_map:
                    navigateTo(SECTION_MAP);
                    break;
                case R.id.section_news:
                    navigateTo(SECTION_NEWS);
                    break;
                case R.id.section_chat:
                    navigateTo(SECTION_CHAT);
                    break;
                case R.id.section_info:
                    navigateTo(SECTION_INFO);
                    break;
                case R.id.section_settings:
                    navigateTo(SECTION_SETTINGS);
                    break;
                case R.id.drawer_report:
                    reportProblem();
                    break;
                case R.id.drawer_gas_ad: {

                    // When the companion app is installed, its launch intent starts in a fresh
                    // task (CLEAR_TASK plus NEW_TASK); otherwise the store page for the same
                    // package opens. Each branch logs its own analytics event.
                    if (Utils.isAppInstalled("ru.mibevia.gashelper")) {
                        GA.event(R.string.ga_category_settings, R.string.ga_open_gas_app);
                        Intent intent = getPackageManager().getLaunchIntentForPackage("ru.mibevia.gashelper");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    } else {
                        GA.event(R.string.ga_category_settings, R.string.ga_open_gas_app_download);
                        startActivity(Utils.getStoreIntent("ru.mibevia.gashelper"));
                    }
                    break;
                }
            }
        }
    }

    /**
     * callback вызывается при изменении количества непрочитанных сообщений
     */
    private Callback<String, Integer> unreadObserver = new Callback<String, Integer>() {
        @Override
        public void onError(String key, BackgroundError error) {
            setUnreadCount(0);
        }

        @Override
        public void onSuccess(String key, Integer count) {
            // A count is applied only if its key still equals the current comments query, so a
            // result computed for a different query does not overwrite the badge.
            if (ChatManagerImpl.getInstance().getCurrentCommentsWhere().build().equals(key)) {
                setUnreadCount(count);
            }
        }

        @Override
        public void onLoading(String key) {
            // do nothing
        }
    };

    /**
     * Static, so it keeps no implicit reference to the activity while it runs in the background;
     * it returns a freshly fetched unread count for the query string it is given.
     */
    private static class GetUnreadTask implements Task<String, Integer> {
        @Override
        public Integer run(String input) throws Exception {
            return CmtCounter.getInstance(input).getUnreadCount();
        }
    }

    private LoadCallback<Void, Profile> profileListener = new LoadCallback<Void, Profile>() {
        @Override
        public void onLoading(Void request) {
            // no-op
        }

        @Override
        public void onError(Void request, ErrorInfo errorInfo) {
            // no-op
        }

        @Override
        public void onSuccess(Void request, Profile data) {
            // With a display name, the header shows that name and the car number; otherwise it
            // shows a fixed anonymous label and an empty second line.
            if (!TextUtils.isEmpty(data.displayName)) {
                userLogin1.setText(data.displayName);
                userLogin2.setText(data.carNumber);
            } else {
                userLogin1.setText("Анонимный пользователь");
                userLogin2.setText("");
            }
        }
    };
}
