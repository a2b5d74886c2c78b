/*
 * Shows one list built from two data sets that load separately, news items and ports, and keeps a
 * full-screen loading view and a swipe-to-refresh spinner in step with both loads. Two repository
 * callbacks pass their results to one shared adapter and each records a status for its source.
 * Each callback then calls updateLoadingStatus, which decides what to show from both statuses
 * together. The callbacks are subscribed in onResume before the fetches start and are removed in
 * onPause. Retry and swipe both fetch both sources again and differ only in the force flag.
 */
package ru.mibevia.parom.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.loader.LoadCallback;
import com.norlavia.android.commons.ui.recycler.ListItemAnimator;
import com.norlavia.android.commons.ui.PresenterFragment;
import com.norlavia.android.commons.ui.widget.LoadingView;

import java.util.List;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.model.ForceArgs;
import ru.mibevia.parom.model.news.News;
import ru.mibevia.parom.model.news.Port;
import ru.mibevia.parom.model.repository.NewsRepository;
import ru.mibevia.parom.model.repository.PortsRepository;
import ru.mibevia.parom.ui.adapter.NewsAdapter;
import ru.mibevia.parom.ui.widget.SwipeRefreshLayout;

public class NewsFragment extends PresenterFragment {

    private LoadingView loadingView;
    private RecyclerView list;
    private SwipeRefreshLayout refreshLayout;

    // 1 - loading, 2 - error, 3 - loaded
    private int newsStatus = 1;
    /**
     * Both statuses start at 1, so until each source reports, updateLoadingStatus treats the
     * screen as still loading.
     */
    private int portsStatus = 1;

    /**
     * Created in onViewCreated and shared by both callbacks, which hand it news and ports
     * separately; updateLoadingStatus asks it to rebuild its entries once both have arrived.
     */
    private NewsAdapter adapter;

    /**
     * Receives news loads; onSuccess stores the list in the adapter before setting the status, so
     * the rebuild started by updateLoadingStatus sees the new data.
     */
    private LoadCallback<ForceArgs, List<News>> newsListener = new LoadCallback<ForceArgs, List<News>>() {

        @Override
        public void onError(ForceArgs args, ErrorInfo errorInfo) {
            newsStatus = 2;
            updateLoadingStatus();
        }

        @Override
        public void onSuccess(ForceArgs args, List<News> items) {
            adapter.setNews(items);
            newsStatus = 3;
            updateLoadingStatus();
        }

        @Override
        public void onLoading(ForceArgs args) {
            newsStatus = 1;
            updateLoadingStatus();
        }
    };

    /**
     * Follows the same pattern as newsListener for the ports array, but writes portsStatus
     * instead.
     */
    private LoadCallback<ForceArgs, Port[]> portsListener = new LoadCallback<ForceArgs, Port[]>() {

        @Override
        public void onError(ForceArgs args, ErrorInfo errorInfo) {
            portsStatus = 2;
            updateLoadingStatus();
        }

        @Override
        public void onSuccess(ForceArgs args, Port[] items) {
            adapter.setPorts(items);
            portsStatus = 3;
            updateLoadingStatus();
        }

        @Override
        public void onLoading(ForceArgs args) {
            portsStatus = 1;
            updateLoadingStatus();
        }
    };

    public NewsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        loadingView = findView(R.id.loading_view);
        list = findView(android.R.id.list);
        refreshLayout = findView(R.id.refresh_layout);

        // Passes savedInstanceState so the adapter can restore what onSaveInstanceState stored
        // through it.
        adapter = new NewsAdapter(getContext(), savedInstanceState);

        list.setItemAnimator(new ListItemAnimator());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        loadingView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry passes force false, the same arguments as the fetch in onResume, while the
                // swipe refresh below passes true.
                NewsRepository.getInstance().fetch(new ForceArgs("news", false));
                PortsRepository.getInstance().fetch(new ForceArgs("ports", false));
            }
        });

        refreshLayout.setColorSchemeResources(R.color.red);
        refreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                NewsRepository.getInstance().fetch(new ForceArgs("news", true));
                PortsRepository.getInstance().fetch(new ForceArgs("ports", true));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribing before fetching lets the listeners receive the loading and result callbacks
        // that these fetches produce.
        NewsRepository.getInstance().subscribe(newsListener);
        PortsRepository.getInstance().subscribe(portsListener);

        NewsRepository.getInstance().fetch(new ForceArgs("news", false));
        PortsRepository.getInstance().fetch(new ForceArgs("ports", false));

        GA.screen(R.string.ga_screen_news);
    }

    @Override
    public void onPause() {
        // After unsubscribing, load results no longer reach this fragment until the next onResume
        // subscribes and fetches again.
        NewsRepository.getInstance().unsubscribe(newsListener);
        PortsRepository.getInstance().unsubscribe(portsListener);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        adapter.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Combines both statuses: showing content needs both at 3, any 1 means still loading, and
     * anything else counts as a failure. An empty adapter drives the full-screen loading view,
     * while a non-empty one keeps the current list and uses the swipe spinner and a toast instead.
     * Example: on first load, news 3 and ports 1 shows loading; if ports then reports 2, the pair
     * is neither all 3 nor has any 1, so the error view appears.
     */
    private void updateLoadingStatus() {
        if (adapter.getItemCount() == 0) {
            if (newsStatus == 3 && portsStatus == 3) {
                loadingView.showContent();
                // Rebuilds only after both sources are in, so the list is assembled from news and
                // ports together.
                adapter.rebuildEntries();
            } else if (newsStatus == 1 || portsStatus == 1) {
                loadingView.showLoading();
            } else {
                loadingView.showError();
            }
        } else {
            if (newsStatus == 3 && portsStatus == 3) {
                refreshLayout.setRefreshing(false);
                adapter.rebuildEntries();
            } else if (newsStatus == 1 || portsStatus == 1) {
                refreshLayout.setRefreshing(true);
            } else {
                // Stops the spinner on failure while the existing list stays on screen.
                refreshLayout.setRefreshing(false);

                Toast.makeText(getContext(), "Не удалось обновить данные", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
