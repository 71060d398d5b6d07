/*
 * Shows anime in a three-column grid filtered by a horizontal strip of categories, and loads
 * further pages of the selected category as the user scrolls. initData builds one Episode per
 * entry of SiteConfig.countryLabels, with its id set to a category URL, and loads the first
 * category. onItemClick selects a chip, resets page to 1 and loads that category. VideoListLoader
 * fills the shared movies list in the background and reports back through the LoadCallback
 * methods. page, isLoading and selectedCategory are shared by the scroll listener, the loads and
 * those callbacks.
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

import unnamed.EpisodeAdapter;
import unnamed.MovieListAdapter;
import unnamed.VideoListLoader;
import unnamed.ItemClickListener;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.Episode;
import unnamed.SiteConfig;
import unnamed.AppUtils;
import unnamed.AppConfig;
import unnamed.LoadCallback;

public class AnimeNgoaiActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, MenuListener, LoadCallback {
    private LinearLayout mainLayout;

    private LinearLayout titleBar;
    private ProgressBar progressBar;
    private RecyclerView movieList;

    private MovieListAdapter movieListAdapter;

    private ArrayList<Movie> movies;

    private RecyclerView categoryList;

    /**
     * Episode objects serve as category chips here: the title is the label shown and the id holds
     * the full category URL passed to the loader.
     */
    private ArrayList<Episode> categories;

    private EpisodeAdapter categoryAdapter;

    private ImageView backButton;

    private int page = 1;

    /**
     * Index into categories of the chip currently selected; scroll-triggered loads read it so that
     * paging stays in the chosen category.
     */
    private int selectedCategory = 0;

    private FontTextView titleView;

    /**
     * Set only by a scroll-triggered load and cleared in onLoadFinished, so scroll events cannot
     * request a page while one is pending.
     */
    private boolean isLoading = false;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_genre_anime);

        initViews();
        initData();
        setupListeners();

        applyNightTheme();
    }

    private void applyNightTheme() {
        if (SiteConfig.themeIndex == 1) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleBar.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
        }
    }

    private void initViews() {
        movieList = findViewById(R.id.rvVideo);
        categoryList = findViewById(R.id.rvCate);
        progressBar = findViewById(R.id.pbLoading);
        mainLayout = findViewById(R.id.lnMain);
        titleView = findViewById(R.id.tvTitle);
        backButton = findViewById(R.id.ivBack);
        titleBar = findViewById(R.id.lnTitle);

        movieList.setLayoutManager(new GridLayoutManager(this, 3));
        movieList.setItemViewCacheSize(0);
        movieList.setHasFixedSize(true);
        movieList.setNestedScrollingEnabled(false);

        categoryList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoryList.setItemViewCacheSize(0);
        categoryList.setHasFixedSize(true);
        categoryList.setNestedScrollingEnabled(false);
    }

    private void initData() {
        titleView.setText(R.string.animation_tab);

        movies = new ArrayList<>();
        categories = new ArrayList<>();
        isLoading = false;
        page = 1;
        selectedCategory = 0;
        // Index i is used in both arrays, so countrySlugs needs at least as many entries as
        // countryLabels or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < SiteConfig.countryLabels.length; i++) {
            Episode videoCategory = new Episode();
            videoCategory.setTitle(SiteConfig.countryLabels[i]);
            // Each category URL is the base URL, then "/the-loai/", then the slug, e.g. baseUrl +
            // "/the-loai/" + countrySlugs[0].
            videoCategory.setId(AppConfig.baseUrl + "/the-loai/" + SiteConfig.countrySlugs[i]);
            categories.add(videoCategory);
        }
        movieListAdapter = new MovieListAdapter(this, movies, this);
        movieList.setAdapter(movieListAdapter);
        categoryAdapter = new EpisodeAdapter(this, categories, this, new HashMap<>());
        // Highlighting chip 0 keeps the strip consistent with selectedCategory, which starts at 0.
        categoryAdapter.setSelectedPosition(0);
        categoryList.setAdapter(categoryAdapter);
        // The first load requires at least one category, because get(0) throws
        // IndexOutOfBoundsException on an empty list.
        loadMovies(categories.get(selectedCategory).getId());
    }

    private void loadMovies(String category) {
        if (AppUtils.isNetworkAvailable(this)) {
            // The category URL and page number go to the loader, which adds results to the shared
            // movies list.
            new VideoListLoader(this, movies, this, page, category)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppUtils.showToast(this, R.string.not_connection_internet);
            // Undoes the page advanced by a scroll, e.g. 4 back to 3, so the same page is
            // requested on the next scroll; the first load and chip taps leave page as set.
            if (isLoading) {
                isLoading = false;
                page--;
            }
        }
    }

    private void setupListeners() {
        backButton.setOnClickListener(this);
        movieList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    if (movieList.getLayoutManager() instanceof LinearLayoutManager) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager)
                                movieList.getLayoutManager();
                        if (layoutManager != null) {
                            int visibleItemCount = layoutManager.getChildCount();
                            int totalItemCount = layoutManager.getItemCount();
                            int pastVisibleItems =
                                    layoutManager.findFirstVisibleItemPosition();
                            if (!isLoading) {
                                // Requests the next page once the visible rows reach the last
                                // item, e.g. 6 children from position 24 of 30 items gives 30 >=
                                // 30.
                                if (visibleItemCount + pastVisibleItems >=
                                        totalItemCount) {
                                    if (page > 0) {
                                        isLoading = true;
                                        page++;
                                        loadMovies(categories.get(selectedCategory).getId());
                                    }
                                }
                            }
                        }
                    } else if (movieList.getLayoutManager() instanceof GridLayoutManager) {
                        GridLayoutManager layoutManager = (GridLayoutManager)
                                movieList.getLayoutManager();
                        if (layoutManager != null) {
                            int pastVisibleItems = layoutManager
                                    .findLastCompletelyVisibleItemPosition();
                            // Requests the next page when the last fully visible position is
                            // within two of the item count, e.g. position 28 of 30 items gives 30
                            // > 30 false.
                            if (!(layoutManager.getItemCount() > pastVisibleItems + 2)) {
                                if (!isLoading) {
                                    if (page > 0) {
                                        isLoading = true;
                                        page++;
                                        loadMovies(categories.get(selectedCategory).getId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override public void onClick(View v) {
        // The view is matched by reference to the back button rather than by id.
        if (v == backButton) {
            finish();
        }
    }

    @Override public void onItemOpen(Movie movie) {
        // No effect
    }

    @Override public void onItemOpenWithView(Movie movie, View img_poster) {
        AppUtils.openDetail(this, movie, img_poster);
    }

    /**
     * Selecting a chip moves the highlight, starts that category at page 1 and records its index
     * so later scroll loads keep using it.
     */
    @Override public void onItemClick(Episode category, int position) {
        categoryAdapter.setSelectedPosition(position);
        categoryAdapter.notifyDataSetChanged();
        page = 1;
        selectedCategory = position;
        // category is the entry at position, so its id is the same URL that
        // categories.get(selectedCategory) now returns.
        loadMovies(category.getId());
    }

    @Override public void onLoadStart() {
        // The spinner is shown only while the grid is empty, so appending a page does not hide
        // items already shown.
        if (movies.size() <= 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override public void onItemLoaded() {
        if (movieListAdapter != null) {
            movieListAdapter.notifyDataSetChanged();
        } else {
            movieListAdapter = new MovieListAdapter(AnimeNgoaiActivity.this, movies, AnimeNgoaiActivity.this);
            movieList.setAdapter(movieListAdapter);
        }
    }

    @Override public void onLoadFinished() {
        if (movieListAdapter != null) {
            movieListAdapter.notifyDataSetChanged();
        } else {
            movieListAdapter = new MovieListAdapter(AnimeNgoaiActivity.this, movies, AnimeNgoaiActivity.this);
            movieList.setAdapter(movieListAdapter);
        }
        // An empty list after a finished load is reported with the anime-updating message.
        if (movies.size() <= 0) {
            AppUtils.showToast(AnimeNgoaiActivity.this, R.string.anime_updating);
        }
        progressBar.setVisibility(View.GONE);
        isLoading = false;
    }
}
