/*
 * Shows a list of users in one of two modes, chosen by which extra the starting intent carries. In
 * cluster mode the users arrive ready-made in the intent and are shown at once. In region mode
 * only a region id arrives: onResume subscribes this activity to RegionUsersRepository and asks it
 * to fetch that region, and the LoadCallback methods drive the loading view and fill the adapter.
 * onPause unsubscribes, so callbacks only arrive between resume and pause. Tapping a user opens
 * MainActivity with a mention of that user.
 */
package ru.mibevia.parom.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.ui.PresenterActivity;
import com.norlavia.android.commons.ui.widget.LoadingView;

import java.util.ArrayList;
import java.util.Arrays;

import ru.mibevia.parom.R;
import ru.mibevia.parom.entity.User;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.manager.RegionsManager;
import ru.mibevia.parom.model.ParomUser;
import ru.mibevia.parom.model.Region;
import ru.mibevia.parom.model.cmt.Profile;
import ru.mibevia.parom.model.repository.RegionUsersRepository;
import ru.mibevia.parom.ui.adapter.UsersAdapter;

public class UserListActivity extends PresenterActivity implements LoadCallback<String, Profile[]>, UsersAdapter.UserClickListener {

    private static final String EXTRA_REGION_ID = "region_id";
    private static final String EXTRA_USERS = "users";

    private RecyclerView list;
    private UsersAdapter adapter;
    private LoadingView loadingView;

    /**
     * Starts the activity in cluster mode; the presence of this extra is what isFromCluster tests.
     */
    public static Intent newIntent(Context context, ArrayList<User> users) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_USERS, users);
        return intent;
    }

    /**
     * Starts the activity in region mode, where the users are loaded later by the repository.
     */
    public static Intent newIntent(Context context, String regionId) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra(EXTRA_REGION_ID, regionId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        Toolbar toolbar = (Toolbar) findView(R.id.toolbar);
        list = (RecyclerView) findView(R.id.list);
        loadingView = (LoadingView) findView(R.id.loading_view);

        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        adapter = new UsersAdapter(this);
        // The data is already in hand, so content is shown at once. The subtitle counts every user,
        // named and anonymous: 3 named and 2 anonymous users give 5, though the list has 4 rows.
        if (isFromCluster()) {
            loadingView.showContent();
            ArrayList<User> users = getIntent().getParcelableArrayListExtra(EXTRA_USERS);
            adapter.setData(users);
            String subtitle = getResources().getQuantityString(R.plurals.users, users.size(), users.size());
            //noinspection ConstantConditions
            getSupportActionBar().setSubtitle(subtitle);
            setTitle(R.string.user_group);
        } else {
            setTitle("Пользователи");
            // The region must be known to RegionsManager for the id passed in, since its title is
            // read without a check.
            Region region = RegionsManager.getInstance().getRegionById(getIntent().getStringExtra(EXTRA_REGION_ID));
            //noinspection ConstantConditions
            getSupportActionBar().setSubtitle(region.title);
        }
        // Shared by both modes: the adapter is attached here whether it was filled above or will
        // be filled in onSuccess.
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up arrow closes this screen rather than navigating elsewhere; any other item
            // returns false so it is left to other handlers.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Every lifecycle and click method branches on this, so the mode is fixed for the life of the
     * activity by its intent.
     */
    private boolean isFromCluster() {
        return getIntent().hasExtra(EXTRA_USERS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFromCluster()) {
            // Subscribing before fetch means the onLoading, onSuccess or onError calls caused by
            // this fetch reach this activity; it runs on each resume, so the list is reloaded
            // whenever the screen returns.
            RegionUsersRepository.getInstance().subscribe(this);
            RegionUsersRepository.getInstance().fetch(getIntent().getStringExtra(EXTRA_REGION_ID));
            GA.screen(R.string.ga_screen_region_users);
        } else {
            GA.screen(R.string.ga_screen_cluster_users);
        }
    }

    @Override
    protected void onPause() {
        if (!isFromCluster()) {
            // Matches the subscribe in onResume; without it the repository would go on calling
            // back into a paused activity.
            RegionUsersRepository.getInstance().unsubscribe(this);
        }
        super.onPause();
    }

    @Override
    public void onUserClick(ParomUser user) {
        if (isFromCluster()) {
            GA.event(R.string.ga_category_map, R.string.ga_map_mention_cluster);
        } else {
            GA.event(R.string.ga_category_chat, R.string.ga_chat_region_user_mention);
        }
        Intent intent = MainActivity.newIntentWithMention(this, user.getProfileId(), user.getName(), user.getCarNumber());
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity in the
        // task, this one included, so the user lands back on it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onError(String regionId, ErrorInfo errorInfo) {
        loadingView.showError();
    }

    @Override
    public void onSuccess(String regionId, Profile[] profiles) {
        // Profiles with a profile id of zero or less are not rows; the adapter folds them into one
        // anonymous summary row.
        adapter.setData(Arrays.asList(profiles));
        loadingView.showContent();
    }

    @Override
    public void onLoading(String regionId) {
        loadingView.showLoading();
    }

}
