/*
 * Shows upcoming movies, or trailers, in a three-column grid with a banner ad. Unlike the paging
 * screens, there is no scroll listener, so data is loaded only once. initData creates the list and
 * a MovieSimpleAdapter, starts UpcomingMoviesTask if the network is available, and then requests
 * the banner. The task fills the shared list in the background and reports back through
 * LoadCallback, which refreshes the adapter and hides the spinner.
 */
package com.pelrizo.animetv.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;

import java.util.ArrayList;

import unnamed.MovieSimpleAdapter;
import unnamed.UpcomingMoviesTask;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.SiteConfig;
import unnamed.AppUtils;
import unnamed.LoadCallback;

public class AnimeTrailerActivity extends AppCompatActivity implements View.OnClickListener, MenuListener, LoadCallback {
    private LinearLayout titleBar;

    private MovieSimpleAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;

    /**
     * The same list is given to the adapter and to the load task, so rows added by the task show
     * up after notifyDataSetChanged.
     */
    private ArrayList<Movie> movies;

    /**
     * Container into which AppUtils.showAdmobBanner places the ad view.
     */
    private LinearLayout adsBanner;

    private RecyclerView trailerList;

    private ImageView backButton;

    private FontTextView titleView;

    private RelativeLayout mainLayout;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_hot_movie);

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

    @Override public void onResume() {
        super.onResume();
    }

    private void initViews() {
        trailerList = findViewById(R.id.rvVideoHot);
        mainLayout = findViewById(R.id.rlMain);
        titleBar = findViewById(R.id.lnTitle);
        layoutManager = new GridLayoutManager(this, 3);
        trailerList.setLayoutManager(layoutManager);
        trailerList.setItemViewCacheSize(0);
        trailerList.setHasFixedSize(true);
        trailerList.setNestedScrollingEnabled(false);
        progressBar = findViewById(R.id.pbLoadingHot);
        backButton = findViewById(R.id.ivBack);
        titleView = findViewById(R.id.tvTitle);
        adsBanner = findViewById(R.id.lnAdsBanner);
    }

    private void initData() {
        titleView.setText(R.string.trailer_movie_up);

        movies = new ArrayList<>();
        adapter = new MovieSimpleAdapter(this, movies, this);
        trailerList.setAdapter(adapter);

        // Without a network, no load is started and only a toast appears; nothing in this class
        // tries the load again later.
        if (AppUtils.isNetworkAvailable(this)) {
            new UpcomingMoviesTask(this, movies, this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppUtils.showToast(this, R.string.not_connection_internet);
        }

        // The banner is requested whether or not the list load was started.
        AppUtils.showAdmobBanner(this, adsBanner);
    }

    private void setupListeners() {
        backButton.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            finish();
        }
    }

    @Override public void onItemOpen(Movie movie) {
        // No effect
    }

    @Override public void onItemOpenWithView(Movie movie, View img_poster) {
        AppUtils.openDetail(this, movie, img_poster);
    }

    @Override public void onLoadStart() {
        // The spinner is shown on every load start, regardless of how many items are already
        // listed.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override public void onItemLoaded() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieSimpleAdapter(AnimeTrailerActivity.this, movies, AnimeTrailerActivity.this);
            trailerList.setAdapter(adapter);
        }
    }

    @Override public void onLoadFinished() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieSimpleAdapter(AnimeTrailerActivity.this, movies, AnimeTrailerActivity.this);
            trailerList.setAdapter(adapter);
        }
        progressBar.setVisibility(View.GONE);
        // A finished load with no movies shows the anime-updating message; the spinner is already
        // hidden by this point.
        if (movies.size() <= 0) {
            AppUtils.showToast(AnimeTrailerActivity.this, R.string.anime_updating);
        }
    }
}
