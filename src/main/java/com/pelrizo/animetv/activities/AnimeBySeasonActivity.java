/*
 * Shows anime grouped by season: a horizontal row of season entries built from
 * SiteConfig.seasonLabels and seasonPageSlugs, and a three-column grid filled page by page.
 * SingleSourceLoadTask receives the shared videos list that backs the grid, together with the
 * page, the season URL and the season index. It reports back through onLoadStart, onItemLoaded and
 * onLoadFinished, which refresh the grid and the spinner. Tapping a season resets page to 1 and
 * loads that season's URL. Scrolling near the end of the grid increments page and loads the next
 * one, with loadingMore preventing overlapping requests. Tapping a movie opens its detail screen.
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
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.MovieListAdapter;
import unnamed.SingleSourceLoadTask;
import unnamed.SiteConfig;

public class AnimeBySeasonActivity extends AppCompatActivity implements View.OnClickListener,
        ItemClickListener, MenuListener, LoadCallback {
    private RecyclerView videoList;
    private MovieListAdapter videoAdapter;
    private ArrayList<Movie> videos;
    private RecyclerView genreList;
    private ArrayList<Episode> genres;
    private EpisodeAdapter genreAdapter;
    /**
     * page is the result page number passed to SingleSourceLoadTask, starting at 1. selectedGenre
     * indexes genres and is also passed to the task.
     */
    private int page = 1, selectedGenre = 0;

    private ProgressBar loadingBar;
    private LinearLayout mainLayout, titleLayout;
    private ImageView backButton;
    private FontTextView titleView;
    /**
     * Set when a next-page load starts and cleared only in onLoadFinished, so scrolling cannot
     * start a second request in the meantime.
     */
    private boolean loadingMore = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_genre_anime);
        // initViews must run before loadGenres, which sets adapters on the lists it finds, and
        // before applyNightMode, which colors its layouts.
        initViews();
        loadGenres();
        setListeners();
        applyNightMode();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    private void applyNightMode() {
        if (SiteConfig.themeIndex == 1) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
        }
    }

    private void initViews() {
        videoList = (RecyclerView) findViewById(R.id.rvVideo);
        genreList = (RecyclerView) findViewById(R.id.rvCate);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);

        mainLayout = (LinearLayout) findViewById(R.id.lnMain);
        titleView = (FontTextView) findViewById(R.id.tvTitle);
        backButton = (ImageView) findViewById(R.id.ivBack);
        titleLayout = (LinearLayout) findViewById(R.id.lnTitle);

        // The grid has three columns and keeps no offscreen item views cached beyond the recycled
        // pool. Nested scrolling is off, and the fixed-size flag tells RecyclerView that adapter
        // changes do not resize the list itself.
        videoList.setLayoutManager(new GridLayoutManager(this, 3));
        videoList.setItemViewCacheSize(0);
        videoList.setHasFixedSize(true);
        videoList.setNestedScrollingEnabled(false);

        genreList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        genreList.setItemViewCacheSize(0);
        genreList.setHasFixedSize(true);
        genreList.setNestedScrollingEnabled(false);
    }

    private void loadGenres() {
        titleView.setText(R.string.season_movie_tab);
        videos = new ArrayList<>();
        genres = new ArrayList<>();
        // Resets paging state so that a fresh load starts at page 1 with the first season
        // selected.
        loadingMore = false;
        page = 1;
        selectedGenre = 0;

        // Each label is paired with the slug at the same index, so seasonPageSlugs must be at
        // least as long as seasonLabels. The id is a URL joined from AppConfig.baseUrl,
        // "/tim-kiem/" and the slug. With no labels, genres.get(0) below throws.
        for (int i = 0; i < SiteConfig.seasonLabels.length; i++) {
            Episode genre = new Episode();
            genre.setTitle(SiteConfig.seasonLabels[i]);
            genre.setId(AppConfig.baseUrl + "/tim-kiem/" + SiteConfig.seasonPageSlugs[i]);
            genres.add(genre);
        }

        videoAdapter = new MovieListAdapter(this, videos, this);
        videoList.setAdapter(videoAdapter);

        // Position 0 is highlighted to match selectedGenre 0, whose URL is loaded right away.
        genreAdapter = new EpisodeAdapter(this, genres, this, new HashMap<String, Integer>());
        genreAdapter.setSelectedPosition(0);
        genreList.setAdapter(genreAdapter);
        loadVideos(genres.get(selectedGenre).getId());
    }

    private void loadVideos(String cate) {
        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
        // queuing on the serial default executor. Offline, only a toast is shown and no load
        // callbacks fire.
        if (AppUtils.isNetworkAvailable(this)) {
            new SingleSourceLoadTask(this, videos, this,
                    page, cate, selectedGenre)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppUtils.showToast(this, R.string.not_connection_internet);
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(this);

        videoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy > 0: scrolling toward the end of the list, load the next page near the bottom
                if (dy > 0) {
                    // GridLayoutManager extends LinearLayoutManager, so the grid set in initViews
                    // takes this branch.
                    if (videoList.getLayoutManager() instanceof LinearLayoutManager) {
                        final LinearLayoutManager mLer = (LinearLayoutManager) videoList.getLayoutManager();
                        if (mLer != null) {
                            final int visibleItemCount = mLer.getChildCount();
                            final int totalItemCount = mLer.getItemCount();
                            final int pastVisibleItems = mLer.findFirstVisibleItemPosition();
                            // Fires once the last visible item reaches the end of the list.
                            // Example: with 6 items visible, the first visible at position 24 and
                            // 30 items in total, 6 + 24 >= 30, so page goes from 1 to 2 and the
                            // current season's URL is requested. The network check comes before
                            // loadingMore is set, so an offline scroll never sets it.
                            if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                                if (!loadingMore && (page > 0)
                                        && AppUtils.isNetworkAvailable(AnimeBySeasonActivity.this)) {
                                    loadingMore = true;
                                    page = page + 1;
                                    loadVideos(genres.get(selectedGenre).getId());
                                }
                            }
                        }
                    } else if (videoList.getLayoutManager() instanceof GridLayoutManager) {
                        final GridLayoutManager mGrid = (GridLayoutManager) videoList.getLayoutManager();
                        if (mGrid != null) {
                            int lastCompleteVisPos = mGrid.findLastCompletelyVisibleItemPosition();
                            if (mGrid.getItemCount() <= (lastCompleteVisPos + 2)) {
                                if (!loadingMore && (page > 0)
                                        && AppUtils.isNetworkAvailable(AnimeBySeasonActivity.this)) {
                                    loadingMore = true;
                                    page = page + 1;
                                    loadVideos(genres.get(selectedGenre).getId());
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick(Episode cate, int position) {
        // selectedGenre is updated before loadVideos because the task receives it, and page is
        // reset to 1 for the new season.
        genreAdapter.setSelectedPosition(position);
        genreAdapter.notifyDataSetChanged();
        page = 1;
        selectedGenre = position;
        loadVideos(cate.getId());
    }

    @Override
    public void onItemOpen(Movie m) {

    }

    @Override
    public void onItemOpenWithView(Movie movie, View view) {
        AppUtils.openDetail(this, movie, view);
    }

    @Override
    public void onLoadStart() {
        // The spinner shows only while the list is empty, so appending later pages keeps the
        // existing items on screen without it.
        if (videos.size() <= 0) {
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemLoaded() {
        // Runs as items arrive: it refreshes the grid, or creates and attaches the adapter if none
        // exists yet.
        if (videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        } else {
            videoAdapter = new MovieListAdapter(this, videos, this);
            videoList.setAdapter(videoAdapter);
        }
    }

    @Override
    public void onLoadFinished() {
        if (videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        } else {
            videoAdapter = new MovieListAdapter(this, videos, this);
            videoList.setAdapter(videoAdapter);
        }
        // A list that is still empty after loading shows the anime_updating message. Clearing
        // loadingMore afterwards lets the next scroll start another page.
        if (videos.size() <= 0) {
            AppUtils.showToast(this, R.string.anime_updating);
        }
        loadingBar.setVisibility(View.GONE);
        loadingMore = false;
    }
}
