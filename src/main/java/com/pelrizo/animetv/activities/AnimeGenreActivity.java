/*
 * Shows a three-column grid of movies for one genre at a time, with a sideways strip of genres
 * above it. It builds one Episode per entry of SiteConfig.genreLabelsVi2 whose id is that genre's
 * listing URL, loads the first genre, and fetches further pages as the user scrolls. Loading runs
 * through a VideoListLoader on the thread pool, which reports through the LoadCallback methods and
 * fills the items list the grid adapter shows. The page and loading fields limit scroll-triggered
 * requests to one at a time, and the static selectedGenre records which genre those requests use.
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

public class AnimeGenreActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, MenuListener, LoadCallback {

    private RecyclerView videoList;
    private ProgressBar loadingBar;
    private MovieListAdapter adapter;
    /**
     * The same list is handed to the adapter and to each loader, so results need only a
     * notifyDataSetChanged to appear.
     */
    private ArrayList<Movie> items;

    private RecyclerView categoryList;
    /**
     * Genre tabs: each title is a genre label and each id the listing URL for that genre.
     */
    private ArrayList<Episode> categories;
    private EpisodeAdapter categoryAdapter;
    private LinearLayout mainLayout, titleLayout;
    private ImageView backButton;
    private FontTextView titleView;

    /**
     * Last page requested for the selected genre; set to 1 on creation and on each genre change,
     * and raised by one per scroll-triggered load.
     */
    private int page = 1;
    /**
     * Set while a next-page request is outstanding; onLoadFinished clears it.
     */
    private boolean loading;
    /**
     * Static, so one value is shared by every instance of this activity and is visible to other
     * classes; initData sets it back to 0 each time the screen is created.
     */
    public static int selectedGenre = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so it takes effect before the layout is inflated.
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

    private void initViews() {
        videoList = findViewById(R.id.rvVideo);
        categoryList = findViewById(R.id.rvCate);

        loadingBar = findViewById(R.id.pbLoading);
        mainLayout = findViewById(R.id.lnMain);
        titleView = findViewById(R.id.tvTitle);
        backButton = findViewById(R.id.ivBack);
        titleLayout = findViewById(R.id.lnTitle);

        // Three columns; no detached-view cache beyond the recycled pool, and a fixed size so
        // content changes do not remeasure the list itself.
        videoList.setLayoutManager(new GridLayoutManager(this, 3));
        videoList.setItemViewCacheSize(0);
        videoList.setHasFixedSize(true);
        videoList.setNestedScrollingEnabled(false);

        categoryList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoryList.setItemViewCacheSize(0);
        categoryList.setHasFixedSize(true);
        categoryList.setNestedScrollingEnabled(false);
    }

    private void initData() {
        titleView.setText(R.string.type_anime_up);

        items = new ArrayList<>();
        categories = new ArrayList<>();

        loading = false;
        page = 1;
        selectedGenre = 0;

        // Genre ids in the URL are 1-based
        for (int i = 0; i < SiteConfig.genreLabelsVi2.length; i++) {
            Episode episode = new Episode();
            episode.setTitle(SiteConfig.genreLabelsVi2[i]);
            episode.setId(AppConfig.baseUrl+"/the-loai/" + SiteConfig.genreSlugsEn[i] + "-" + (i + 1) + "/trang-" + page + ".html");
            categories.add(episode);
        }

        adapter = new MovieListAdapter(this, items, this);
        videoList.setAdapter(adapter);

        categoryAdapter = new EpisodeAdapter(this, categories, this, new HashMap<String, Boolean>());
        // Highlights the first genre, matching the selectedGenre of 0 used by the load below.
        categoryAdapter.setSelectedPosition(0);
        categoryList.setAdapter(categoryAdapter);

        // Throws an index error if genreLabelsVi2 is empty, since category 0 must exist.
        loadItems(categories.get(selectedGenre).getId());
    }

    private void loadItems(String genreUrl) {
        if (AppUtils.isNetworkAvailable(this)) {
            // Starts a fresh loader on the shared thread pool with the current page and the given
            // URL.
            VideoListLoader loader = new VideoListLoader(this, items, this, page, genreUrl);
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Offline, no loader starts and no LoadCallback method is called; a toast is the only
            // feedback.
            AppUtils.showToast(this, R.string.not_connection_internet);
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
                            int visibleItemCount = layoutManager.getChildCount();
                            int totalItemCount = layoutManager.getItemCount();
                            int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                            // This branch also checks for a network before raising page. Example:
                            // 9 children from first visible position 21 out of 30 items give 30 >=
                            // 30 and trigger a load.
                            if ((visibleItemCount + pastVisibleItems) >= totalItemCount && !loading && page > 0
                                    && AppUtils.isNetworkAvailable(AnimeGenreActivity.this)) {
                                loading = true;
                                page++;
                                loadItems(categories.get(selectedGenre).getId());
                            }
                        }
                    } else if (videoList.getLayoutManager() instanceof GridLayoutManager) {
                        GridLayoutManager layoutManager = (GridLayoutManager) videoList.getLayoutManager();
                        if (layoutManager != null) {
                            // Example: 30 items with position 28 the last fully visible give 30 <=
                            // 28 + 2, so the next page is requested as the last row comes into
                            // view.
                            int lastItem = layoutManager.findLastCompletelyVisibleItemPosition();
                            int current = layoutManager.getItemCount();
                            if (current <= lastItem + 2 && !loading && page > 0) {
                                loading = true;
                                page++;
                                loadItems(categories.get(selectedGenre).getId());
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
            // Closes this screen.
            finish();
        }
    }

    @Override
    public void onItemOpenWithView(Movie m, View v) {
        // Opens the detail screen for the tapped movie together with its view.
        AppUtils.openDetail(this, m, v);
    }

    @Override
    public void onItemOpen(Movie m) {}

    @Override
    public void onItemClick(Episode m, int index) {
        // Highlights the tapped genre, makes it the one paging uses, and fetches its listing
        // starting from page 1.
        categoryAdapter.setSelectedPosition(index);
        categoryAdapter.notifyDataSetChanged();
        page = 1;
        selectedGenre = index;
        loadItems(m.getId());
    }

    @Override
    public void onLoadStart() {
        // Shows the spinner only while the grid has nothing yet, so next-page loads do not cover
        // it.
        if (items.size() <= 0) {
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemLoaded() {
        // Refreshes from the shared list, or creates and attaches an adapter if none is set.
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
        // An empty result after the load gives a toast instead of a silent blank grid.
        if (items.size() <= 0) {
            AppUtils.showToast(this, R.string.anime_updating);
        }

        loadingBar.setVisibility(View.GONE);
        // Lets the scroll listener request another page.
        loading = false;
    }
}
