/*
 * Shows a three-column grid of movies for one release year at a time, with a sideways strip of
 * years above it. onCreate binds the views, builds one Episode per entry of SiteConfig.yearLabels
 * whose id is that year's listing URL, and starts loading the first year. A VideoListLoader runs
 * on the thread pool and reports back through the LoadCallback methods, filling the items list
 * that the grid adapter shows. Scrolling down near the end fetches the next page of the selected
 * year, and the page and loading fields keep these requests to one at a time.
 */
package com.pelrizo.animetv.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.Episode;
import unnamed.EpisodeAdapter;
import unnamed.ItemClickListener;
import unnamed.LoadCallback;
import unnamed.Movie;
import unnamed.MovieListAdapter;
import unnamed.MenuListener;
import unnamed.SiteConfig;
import unnamed.VideoListLoader;

public class AnimeByYearActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, MenuListener, LoadCallback {

    /**
     * Grid of movies for the selected year; its adapter reads from items.
     */
    private RecyclerView videoList;
    private ProgressBar loadingBar;
    private MovieListAdapter adapter;
    /**
     * The same list is given to the adapter and to every loader started here, so a loader's
     * results show up after a notifyDataSetChanged.
     */
    private ArrayList<Movie> items;

    private RecyclerView categoryList;
    /**
     * One Episode per year, used as a tab: the title is the year label and the id is the listing
     * URL.
     */
    private ArrayList<Episode> categories;
    private EpisodeAdapter categoryAdapter;
    private LinearLayout mainLayout, titleLayout;
    private ImageView backButton;
    private FontTextView titleView;

    /**
     * Last page requested for the selected year; starts at 1, rises by one per scroll-triggered
     * load and drops back by one when that load cannot start offline.
     */
    private int page = 1;
    /**
     * True while a next-page request is outstanding, so the scroll listener does not start
     * another.
     */
    private boolean loading;
    /**
     * Position in categories of the chosen year; the scroll listener reads it to know which URL to
     * page through.
     */
    private int selectedIndex = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so it acts before the layout is inflated.
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_genre_anime);

        initViews();
        initData();
        setupListeners();
        applyNightMode();
    }

    @SuppressWarnings("deprecation")
    private void applyNightMode() {
        // 1 selects the night theme colours
        if (SiteConfig.themeIndex == 1) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews() {
        videoList = findViewById(R.id.rvVideo);
        categoryList = findViewById(R.id.rvCate);
        loadingBar = findViewById(R.id.pbLoading);
        mainLayout = findViewById(R.id.lnMain);
        titleView = findViewById(R.id.tvTitle);
        backButton = findViewById(R.id.ivBack);
        titleLayout = findViewById(R.id.lnTitle);

        // Three columns per row; a cache size of 0 keeps no detached views beyond the recycled
        // pool, and a fixed size lets the list skip remeasuring itself when its contents change.
        videoList.setLayoutManager(new GridLayoutManager(this, 3));
        videoList.setItemViewCacheSize(0);
        videoList.setHasFixedSize(true);
        videoList.setNestedScrollingEnabled(false);

        // The year strip scrolls sideways.
        categoryList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoryList.setItemViewCacheSize(0);
        categoryList.setHasFixedSize(true);
        categoryList.setNestedScrollingEnabled(false);
    }

    private void initData() {
        titleView.setText(R.string.year_of_release);

        items = new ArrayList<>();
        categories = new ArrayList<>();
        loading = false;
        page = 1;
        selectedIndex = 0;

        // yearSlugs is read at the same index, so it must have at least as many entries as
        // yearLabels. A slug s gives baseUrl + "/year/s/trang-1.html"; the page to fetch is passed
        // to the loader separately.
        for (int i = 0; i < SiteConfig.yearLabels.length; i++) {
            Episode episode = new Episode();
            episode.setTitle(SiteConfig.yearLabels[i]);
            episode.setId(AppConfig.baseUrl+"/year/" + SiteConfig.yearSlugs[i] + "/trang-1.html");
            categories.add(episode);
        }

        adapter = new MovieListAdapter(this, items, this);
        videoList.setAdapter(adapter);

        categoryAdapter = new EpisodeAdapter(this, categories, this, new HashMap<String, Boolean>());
        // Highlights the first year to match selectedIndex 0, which the initial load below uses.
        categoryAdapter.setSelectedPosition(0);
        categoryList.setAdapter(categoryAdapter);

        // Requests page 1 of the first year; categories must not be empty here, or get(0) throws.
        loadItems(categories.get(selectedIndex).getId());
    }

    /**
     * Offline, a toast is shown and the page request is undone: no loader runs and no LoadCallback
     * method is called.
     */
    private void loadItems(String genreUrl) {
        if (AppUtils.isNetworkAvailable(this)) {
            // Each call starts a new loader with the current page and the given URL on the shared
            // thread pool rather than the serial AsyncTask executor.
            VideoListLoader loader = new VideoListLoader(this, items, this, page, genreUrl);
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppUtils.showToast(this, R.string.not_connection_internet);
            if (page > 1) {
                page--;
            }
            loading = false;
        }
    }

    private void setupListeners() {
        backButton.setOnClickListener(this);
        // Loads the next page when scrolling down near the end of the list
        videoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    if (videoList.getLayoutManager() instanceof LinearLayoutManager) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) videoList.getLayoutManager();
                        if (layoutManager != null) {
                            // Example: 9 children on screen, the first at position 21, and 30
                            // items give 9 + 21 = 30 >= 30, so the last item is in view and the
                            // next page is requested.
                            int visibleItemCount = layoutManager.getChildCount();
                            int totalItemCount = layoutManager.getItemCount();
                            int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                            if ((visibleItemCount + pastVisibleItems) >= totalItemCount && !loading && page > 0) {
                                // Set before the request so further scroll events cannot request
                                // another page while this one runs; onLoadFinished clears it, or
                                // loadItems when offline.
                                loading = true;
                                page++;
                                loadItems(categories.get(selectedIndex).getId());
                            }
                        }
                    } else if (videoList.getLayoutManager() instanceof GridLayoutManager) {
                        GridLayoutManager layoutManager = (GridLayoutManager) videoList.getLayoutManager();
                        if (layoutManager != null) {
                            // Example: 30 items with position 28 the last fully visible give 30 <=
                            // 28 + 2, so loading begins as the final row comes into view.
                            int lastItem = layoutManager.findLastCompletelyVisibleItemPosition();
                            int current = layoutManager.getItemCount();
                            if (current <= lastItem + 2 && !loading && page > 0) {
                                loading = true;
                                page++;
                                loadItems(categories.get(selectedIndex).getId());
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            // Closes this screen and returns to whichever screen started it.
            finish();
        }
    }

    @Override
    public void onItemOpenWithView(Movie m, View v) {
        // Opens the detail screen for the tapped movie, passing the tapped view along.
        AppUtils.openDetail(this, m, v);
    }

    @Override
    public void onItemOpen(Movie m) {}

    @Override
    public void onItemClick(Episode m, int index) {
        // Moves the highlight to the tapped year, makes it the one paging uses, and restarts from
        // page 1 with that year's URL.
        categoryAdapter.setSelectedPosition(index);
        categoryAdapter.notifyDataSetChanged();
        page = 1;
        selectedIndex = index;
        loadItems(m.getId());
    }

    @Override
    public void onLoadStart() {
        // The spinner appears only for a first load into an empty list; next-page loads leave the
        // grid in view.
        if (items.size() <= 0) {
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemLoaded() {
        // Refreshes the grid from the shared list; the else branch builds and attaches an adapter
        // if none is set yet.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieListAdapter(this, items, this);
            videoList.setAdapter(adapter);
        }
    }

    @Override
    public void onLoadFinished() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieListAdapter(this, items, this);
            videoList.setAdapter(adapter);
        }
        // A load that leaves the list empty shows a toast rather than a blank grid alone.
        if (items.size() <= 0) {
            AppUtils.showToast(this, R.string.anime_updating);
        }

        loadingBar.setVisibility(View.GONE);
        // Clearing the flag lets the scroll listener request the next page again.
        loading = false;
    }
}
