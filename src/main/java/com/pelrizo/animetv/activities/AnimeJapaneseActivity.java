/*
 * Shows a single, unpaged three-column grid of movies with a back button and a banner ad. onCreate
 * binds the views, attaches a MovieYearAdapter over an empty list and, when a network is
 * available, starts one FeaturedLoadTask on the thread pool with that same list. The task reports
 * through the LoadCallback methods, which show the spinner, refresh the grid and, once done, hide
 * the spinner and show a toast if nothing arrived.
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

import unnamed.AppUtils;
import unnamed.FeaturedLoadTask;
import unnamed.MenuListener;
import unnamed.LoadCallback;
import unnamed.Movie;
import unnamed.MovieYearAdapter;
import unnamed.SiteConfig;

public class AnimeJapaneseActivity extends AppCompatActivity implements View.OnClickListener, MenuListener, LoadCallback {

    private RecyclerView videoList;
    /**
     * Shared by the adapter and the load task, so the callbacks only need to notify the adapter.
     */
    private ArrayList<Movie> items;
    private MovieYearAdapter adapter;
    private ProgressBar loadingBar;
    private RelativeLayout mainLayout;
    private RecyclerView.LayoutManager layoutManager;
    private ImageView backButton;
    private FontTextView titleView;
    private LinearLayout titleLayout;
    private LinearLayout adsBanner;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so it acts before the layout is inflated.
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_hot_movie);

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
        videoList = findViewById(R.id.rvVideoHot);
        mainLayout = findViewById(R.id.rlMain);
        backButton = findViewById(R.id.ivBack);
        titleView = findViewById(R.id.tvTitle);
        titleLayout = findViewById(R.id.lnTitle);

        // Kept in a field as well as set on the list; three columns per row.
        layoutManager = new GridLayoutManager(this, 3);
        videoList.setLayoutManager(layoutManager);
        // No detached-view cache beyond the recycled pool, and a fixed size so content changes do
        // not remeasure the list.
        videoList.setItemViewCacheSize(0);
        videoList.setHasFixedSize(true);
        videoList.setNestedScrollingEnabled(false);
        loadingBar = findViewById(R.id.pbLoadingHot);
        adsBanner = findViewById(R.id.lnAdsBanner);
    }

    private void initData() {
        titleView.setText(R.string.anime_japanese_upcase);

        items = new ArrayList<>();
        adapter = new MovieYearAdapter(this, items, this);
        videoList.setAdapter(adapter);

        // Offline, the task never starts, so none of the LoadCallback methods run; only a toast is
        // shown.
        if (AppUtils.isNetworkAvailable(this)) {
            FeaturedLoadTask task = new FeaturedLoadTask(this, items, this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppUtils.showToast(this, R.string.not_connection_internet);
        }

        // The banner is requested whether or not the load started.
        AppUtils.showAdmobBanner(this, adsBanner);
    }

    private void setupListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Compared by reference with the bound back button.
        if (v == backButton) {
            finish();
        }
    }

    @Override
    public void onItemOpenWithView(Movie m, View v) {
        AppUtils.openDetail(this, m, v);
    }

    @Override
    public void onItemOpen(Movie m) {

    }

    @Override
    public void onLoadStart() {
        // Shows the spinner on every load start; this screen starts at most one load.
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemLoaded() {
        // Refreshes the grid from the shared list; creates and attaches an adapter if none is set.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieYearAdapter(this, items, this);
            videoList.setAdapter(adapter);
        }
    }

    @Override
    public void onLoadFinished() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieYearAdapter(this, items, this);
            videoList.setAdapter(adapter);
        }
        // A toast appears when the finished load left the list empty.
        if (items.size() <= 0) {
            AppUtils.showToast(this, R.string.anime_updating);
        }

        loadingBar.setVisibility(View.GONE);
    }
}
