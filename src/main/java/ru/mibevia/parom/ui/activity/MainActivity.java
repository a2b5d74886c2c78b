/*
 * Hosts the app's drawer navigation. A map fragment sits in its own container and is never removed
 * here, while one content fragment (news, info, chat or settings) is swapped in a second
 * container. navigateTo is the hub: onCreate picks the first section from the intent extra, a deep
 * link's "s" parameter or saved state, and later calls come from the drawer, navigateToPoi and
 * navigateToChatWithMention. Extras carried in getIntent() (the push flag, comment id and mention
 * data) are read by navigateTo and removed once used, so each takes effect once. selectedSection
 * drives the title, unread badge, map options menu and toolbar movement, and is saved across
 * recreation.
 */
package ru.mibevia.parom.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.norlavia.android.comments.chat.CmtChat;
import com.norlavia.android.comments.chat.CmtCounter;
import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.versiontracker.NotSupportedActivity;
import com.norlavia.android.versiontracker.VersionTracker;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.service.DownloadMapService;
import ru.mibevia.parom.manager.ChatManagerImpl;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.ForceArgs;
import ru.mibevia.parom.model.news.News;
import ru.mibevia.parom.model.repository.NewsRepository;
import ru.mibevia.parom.ui.fragment.ChatFragmentImpl;
import ru.mibevia.parom.ui.fragment.DromInfoFragment;
import ru.mibevia.parom.ui.fragment.MapFragment;
import ru.mibevia.parom.ui.fragment.NewsFragment;
import ru.mibevia.parom.ui.fragment.SettingsFragment;
import ru.mibevia.parom.ui.fragment.WtfConnectionFragment;

public class MainActivity extends DrawerActivity implements MapFragment.OnOpenLayerFilterListener, MapFragment.OnToggleToolbarVisibilityListener {

        /**
         * Section opened when no extra, deep link or saved state names another.
         */
        public static final int DEFAULT_SECTION = 0;

        /**
         * Key for the section number, both as an intent extra and in the state written by
         * onSaveInstanceState.
         */
        private static final String EXTRA_SECTION = "section";
        /**
         * The three mention extras travel as a group. newIntentWithMention and
         * navigateToChatWithMention set them together, and navigateTo's chat branch removes them
         * together once the fragment has taken them.
         */
        private static final String EXTRA_MENTION_ID = "mention_id";
        private static final String EXTRA_USER_NAME = "user_name";
        private static final String EXTRA_CAR_NUMBER = "car_number";
        private static final String EXTRA_COMMENT_ID = "comment_id";
        /**
         * Marks an intent as coming from a push. Code that acts on it removes it afterwards, so a
         * later navigation does not repeat the push handling.
         */
        private static final String EXTRA_FROM_PUSH = "from_push";

        private MapFragment mapFragment;
        private Toolbar toolbar;

        /**
         * Private to this class, so only navigateTo changes it; the same-section check there
         * compares against it.
         */
        private int selectedSection = -1;
        private ActionBarDrawerToggle drawerToggle;

        /**
         * Views added with addViewToToolbar, kept so invalidateToolbar removes exactly those on
         * the next section change.
         */
        public Set<View> toolbarViews = new HashSet<>();

        public static Intent newIntent(Context context) {
                return newIntent(context, DEFAULT_SECTION);
        }

        /**
         * The section extra is read only on a fresh start; after recreation the saved section is
         * used instead.
         */
        public static Intent newIntent(Context context, int section) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra(EXTRA_SECTION, section);
                return intent;
        }

        /**
         * Changes and returns the given intent, so it can be chained with newIntent and
         * scrollToComment.
         */
        public static Intent fromPush(Intent intent) {
                intent.putExtra(EXTRA_FROM_PUSH, true);
                return intent;
        }

        /**
         * Read only when the push flag is also set. navigateTo's chat branch then scrolls to this
         * id instead of turning off the region filter.
         */
        public static Intent scrollToComment(Intent intent, int commentId) {
                intent.putExtra(EXTRA_COMMENT_ID, commentId);
                return intent;
        }

        public static Intent newIntentWithMention(Context context, int mentionId, String userName, String carNumber) {
                // Targets the chat section so that navigateTo's chat branch takes the mention
                // extras.
                Intent intent = MainActivity.newIntent(context, SECTION_CHAT);
                intent.putExtra(EXTRA_MENTION_ID, mentionId);
                intent.putExtra(EXTRA_USER_NAME, userName);
                intent.putExtra(EXTRA_CAR_NUMBER, carNumber);
                return intent;
        }

        // ############################################################################################
        // ########## Activity ########## //

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // All the screen setup below runs only when startIfForced returns false.
                if (!VersionTracker.getInstance().startIfForced(this, NotSupportedActivity.createIntent(this))) {

                        setContentView(R.layout.activity_main);
                        setTitle(R.string.app_name);

                        // Connects the chat socket and joins the room before any section is shown.
                        CmtChat.socket().connect();
                        CmtChat.getChatManager().joinRoom("drom-static", "parom");

                        toolbar = findView(R.id.toolbar);
                        setSupportActionBar(toolbar);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        getSupportActionBar().setHomeButtonEnabled(true);

                        // -------- Drawer ------------------------------------------------------------

                        drawerToggle = new ActionBarDrawerToggle(this, getDrawerLayout(), toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                                @Override
                                public void onDrawerClosed(View drawerView) {
                                        super.onDrawerClosed(drawerView);
                                        // On close, the title goes back to the current section's
                                        // title and the menu is rebuilt so its items match the
                                        // closed drawer.
                                        setTitle(getSectionTitle(selectedSection));
                                        supportInvalidateOptionsMenu();
                                }

                                @Override
                                public void onDrawerOpened(View drawerView) {
                                        super.onDrawerOpened(drawerView);
                                        supportInvalidateOptionsMenu();
                                }
                        };
                        getDrawerLayout().addDrawerListener(drawerToggle);

                        // A second listener, used only for its state callback; its other three
                        // callbacks are empty.
                        getDrawerLayout().addDrawerListener(new DrawerLayout.DrawerListener() {
                                @Override
                                public void onDrawerSlide(View drawerView, float slideOffset) {
                                }

                                @Override
                                public void onDrawerOpened(View drawerView) {
                                }

                                @Override
                                public void onDrawerClosed(View drawerView) {
                                }

                                @Override
                                public void onDrawerStateChanged(int newState) {
                                        if (selectedSection == SECTION_MAP) {
                                                // Bring the map controls back whenever the drawer state changes
                                                mapFragment.onShowControls();
                                        }
                                }
                        });

                        int section = DEFAULT_SECTION;

                        // A fresh start reads the intent, while a recreation looks up the fragment
                        // the framework restored and uses the saved section.
                        if (savedInstanceState == null) {

                                section = getIntent().getIntExtra(EXTRA_SECTION, DEFAULT_SECTION);

                                // Обнуление новостей с подгрузкой
                                if (getIntent().getBooleanExtra(EXTRA_FROM_PUSH, false) && section == SECTION_NEWS) {
                                        NewsRepository.getInstance().resetCache();
                                        // Removed once acted on, so the intent no longer reads as
                                        // coming from a push.
                                        getIntent().removeExtra(EXTRA_FROM_PUSH);
                                }

                                Uri uri = getIntent().getData();
                                // A deep link's "s" parameter overrides the extra. For example,
                                // s=2 selects section 2, while a non-number such as s=abc is
                                // ignored and the section from the extra stays.
                                if (uri != null && !TextUtils.isEmpty(uri.getQueryParameter("s"))) {
                                        try {
                                                section = Integer.parseInt(uri.getQueryParameter("s"));
                                        } catch (NumberFormatException ignored) {
                                        }
                                }

                                // The map fragment is added once here; navigateTo only adds,
                                // replaces or removes the fragment in the other container.
                                mapFragment = new MapFragment();
                                getSupportFragmentManager().beginTransaction().replace(R.id.map_fragment_container, mapFragment).commit();
                                // Called after the map fragment exists, since the map branch of
                                // navigateTo may call toggleMapMenu on it.
                                navigateTo(section);
                        } else {
                                // After recreation the framework has re-added the map fragment, so
                                // it is looked up rather than created again.
                                mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment_container);
                                section = savedInstanceState.getInt(EXTRA_SECTION);
                                navigateTo(section);
                        }

                        getSupportFragmentManager().addOnBackStackChangedListener(onBackStackChanged);

                        // Set on both paths, whether the fragment was just created or looked up.
                        mapFragment.setOnOpenLayerFilterListener(this);
                        mapFragment.setOnToggleToolbarVisibilityListener(this);
                        // Only the map section shows the map fragment's menu items.
                        if (selectedSection != SECTION_MAP) {
                                mapFragment.setHasOptionsMenu(false);
                        } else {
                                mapFragment.setHasOptionsMenu(true);
                        }

                        DownloadMapService.start(this);

                        // Opens the help screen on top until the settings report that help has
                        // been shown.
                        if (!SettingsManager.getInstance().isHelpShown()) {
                                startActivity(HelpActivity.newIntent(this, false));
                        }
                }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // The drawer toggle gets configuration changes here and is synced in onPostCreate,
                // which keeps its icon in step with the drawer.
                drawerToggle.onConfigurationChanged(newConfig);
        }

        @Override
        protected void onPostCreate(Bundle savedInstanceState) {
                super.onPostCreate(savedInstanceState);
                drawerToggle.syncState();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // The toggle handles the home button, opening or closing the drawer; any other
                // item falls through to the parent.
                return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
        }

        @Override
        protected void onResume() {
                super.onResume();
                // Subscribed only while resumed, and onPause removes the same listener, so a news
                // error opens the connection dialog only while this screen is in front.
                NewsRepository.getInstance().subscribe(onNewsListener);
        }

        @Override
        protected void onPause() {
                NewsRepository.getInstance().unsubscribe(onNewsListener);
                super.onPause();
        }

        @Override
        public void setUnreadCount(Integer count) {
                // While chat is the selected section, the count passed up is always 0; in other
                // sections the given count passes through unchanged.
                count = selectedSection == SECTION_CHAT ? Integer.valueOf(0) : count;
                super.setUnreadCount(count);
        }

        @Override
        public void onBackPressed() {
                Fragment fragmentMap = getSupportFragmentManager().findFragmentById(R.id.map_fragment_container);
                // On the map section, back first closes the map bubble. Only if there was none does
                // it try to restore hidden controls. The default back runs only when neither did
                // anything.
                boolean preventFinish = selectedSection == SECTION_MAP && fragmentMap != null && (((MapFragment) fragmentMap).onHideBubble() || ((MapFragment) fragmentMap).onShowControls());
                if (!preventFinish) {
                        super.onBackPressed();
                }
        }

        // ############################################################################################
        // ########## Callback ########## //

        @Override
        public void navigateTo(int section) {
                // Parent bookkeeping runs first. It cannot reach this class's private
                // selectedSection, which still holds the previous section for the check below.
                setSelectedSection(section);
                // The content fragment now shown, if any; the switch below reuses it when it is
                // already the right type.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // Choosing the section that is already selected only closes the drawer. The one
                // extra case is a chat push, which turns off the region filter on the existing
                // chat fragment without reading the comment id or mention extras.
                if (section == selectedSection) {
                        closeDrawer();
                        if (getIntent().getBooleanExtra(EXTRA_FROM_PUSH, false) && section == SECTION_CHAT) {
                                ((ChatFragmentImpl) fragment).setIsRegionFilterEnabled(false);
                                getIntent().removeExtra(EXTRA_FROM_PUSH);
                        }
                        return;
                } else {
                        selectedSection = section;
                }

                // Refreshes the badge after selectedSection has changed, so entering chat shows 0
                // through the setUnreadCount override.
                setUnreadCount(CmtCounter.getInstance(ChatManagerImpl.getInstance().getCurrentCommentsWhere()).getCachedUnreadCount());

                // Удаляем все вьюхи из toolbar
                invalidateToolbar();

                // Showing the map means removing the content fragment from its container and
                // turning the map menu back on.
                if (section == SECTION_MAP) {
                        if (fragment != null) {
                                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                                toggleMapMenu(true);
                        }
                        // The menu is rebuilt even when no fragment was removed, for example on a
                        // first navigation straight to the map.
                        invalidateOptionsMenu();
                        closeDrawer();
                        return;
                } else {
                        switch (section) {
                                case SECTION_NEWS:
                                        // After a restore the framework has already put back the
                                        // old fragment, and this instanceof check keeps it instead
                                        // of building a new one.
                                        if (!(fragment instanceof NewsFragment)) {
                                                fragment = new NewsFragment();
                                        }
                                        break;
                                case SECTION_INFO:
                                        if (!(fragment instanceof DromInfoFragment)) {
                                                fragment = new DromInfoFragment();
                                        }
                                        break;
                                case SECTION_CHAT:
                                        if (!(fragment instanceof ChatFragmentImpl)) {
                                                fragment = new ChatFragmentImpl();
                                        }
                                        ChatFragmentImpl chatFragment = (ChatFragmentImpl) fragment;

                                        // Push handling for chat: with a comment id, the fragment
                                        // is told to scroll to it; without one, the region filter
                                        // is switched off. Each extra is removed after use, so it
                                        // acts once.
                                        if (getIntent().getBooleanExtra(EXTRA_FROM_PUSH, false)) {
                                                if (getIntent().hasExtra(EXTRA_COMMENT_ID)) {
                                                        chatFragment.setPendingScrollTo(getIntent().getIntExtra(EXTRA_COMMENT_ID, -1));
                                                        getIntent().removeExtra(EXTRA_COMMENT_ID);
                                                } else {
                                                        chatFragment.setIsRegionFilterEnabled(false);
                                                }
                                                getIntent().removeExtra(EXTRA_FROM_PUSH);
                                        }

                                        // Mention data from newIntentWithMention or
                                        // navigateToChatWithMention is handed to the fragment, and
                                        // the three extras are removed as a group.
                                        if (getIntent().hasExtra(EXTRA_MENTION_ID)) {
                                                chatFragment.addMention(getIntent().getIntExtra(EXTRA_MENTION_ID, -1), getIntent().getStringExtra(EXTRA_USER_NAME), getIntent().getStringExtra(EXTRA_CAR_NUMBER));

                                                getIntent().removeExtra(EXTRA_MENTION_ID);
                                                getIntent().removeExtra(EXTRA_USER_NAME);
                                                getIntent().removeExtra(EXTRA_CAR_NUMBER);
                                        }
                                        break;
                                case SECTION_SETTINGS:
                                        if (!(fragment instanceof SettingsFragment)) {
                                                fragment = new SettingsFragment();
                                        }
                                        break;
                        }

                        // The fragment stays null only for a section number with no case above
                        // while no content fragment is showing; then nothing is replaced and the
                        // map menu is left as it was.
                        if (fragment != null) {
                                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
                                // While a content fragment is shown, the map fragment's menu items
                                // are hidden.
                                toggleMapMenu(false);
                        }
                        setTitle(getSectionTitle(selectedSection));

                        closeDrawer();
                }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
                // Saved so that the recreated activity reopens the same section.
                outState.putInt(EXTRA_SECTION, selectedSection);
                super.onSaveInstanceState(outState);
        }

        public void navigateToPoi(int poiId) {
                // The point is handed to the map fragment first; switching to the map section then
                // removes any content fragment.
                mapFragment.navigateToPoi(poiId);
                navigateTo(SECTION_MAP);
        }

        public void navigateToChatWithMention(int mentionId, String userName, String carNumber) {
                // Stored in this activity's intent because navigateTo reads mention data only from
                // getIntent(). The data is taken in the chat branch, which runs only when chat is
                // not already the selected section.
                getIntent().putExtra(EXTRA_MENTION_ID, mentionId);
                getIntent().putExtra(EXTRA_USER_NAME, userName);
                getIntent().putExtra(EXTRA_CAR_NUMBER, carNumber);
                navigateTo(SECTION_CHAT);
        }


        // ############################################################################################
        // ########## Listeners ########## //

        LoadCallback<ForceArgs, List<News>> onNewsListener = new LoadCallback<ForceArgs, List<News>>() {
                @Override
                public void onError(ForceArgs args, ErrorInfo error) {
                        // Only error code 2 opens the connection dialog; other errors, success and
                        // loading do nothing here.
                        if (error.code == 2) {
                                WtfConnectionFragment.newInstance().show(getSupportFragmentManager(), "wtf_connection");
                        }
                }

                @Override
                public void onSuccess(ForceArgs args, List<News> result) {
                }

                @Override
                public void onLoading(ForceArgs args) {
                }
        };

        @Override
        public void onOpenLayerFilter() {
                // Opens the layer filter screen when the map fragment asks for it.
                startActivity(LayerFilterActivity.getIntent(getApplicationContext()));
        }

        // ############################################################################################
        // ########## User Interface ########## //

        private void toggleMapMenu(boolean value) {
                // Changes whether the map fragment adds its menu items, then rebuilds the menu at
                // once so the change shows.
                mapFragment.setHasOptionsMenu(value);
                supportInvalidateOptionsMenu();
        }

        public void addViewToToolbar(View v) {
                // Recorded in the set so that invalidateToolbar can remove it later.
                toolbarViews.add(v);
                toolbar.addView(v);
        }

        /**
         * Removes only the views added through addViewToToolbar, then turns the title back on,
         * since a section may have hidden it.
         */
        public void invalidateToolbar() {
                for (View v : toolbarViews) {
                        toolbar.removeView(v);
                }
                toolbarViews.clear();
                getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        private FragmentManager.OnBackStackChangedListener onBackStackChanged = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                        // The map's menu shows only when the fragment back stack is empty; any
                        // pushed entry hides it.
                        toggleMapMenu(getSupportFragmentManager().getBackStackEntryCount() == 0);
                }
        };

        public int getSelectedSection() {
                return selectedSection;
        }

        // ############################################################################################
        // ########## Map Listener ########## //

        @Override
        public void onMove(float offset) {
                // Moves the toolbar by the offset the map reports, but only while the map section
                // is selected; in other sections the toolbar stays in place.
                if (selectedSection == SECTION_MAP) {
                        toolbar.setTranslationY(offset);
                }
        }

        @Override
        public int getToolbarHeight() {
                // Tells the map fragment how far the toolbar can move; a view's height is 0 until
                // it has been laid out.
                return toolbar.getHeight();
        }
}
