/*
 * Shows a three-column grid of recommended movies loaded by JsonMoviesTask. onCreate inflates the
 * activity_hot_movie layout, then runs initViews, loadData, setClickListeners and applyNightTheme.
 * loadData sets the title, attaches an adapter over the still-empty list before the task starts,
 * and shows a banner. The task reports through the LoadCallback methods, which refresh the
 * adapter, toggle the spinner and show a toast when nothing arrived.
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

import unnamed.LoadCallback;
import unnamed.Movie;
import unnamed.MenuListener;
import unnamed.JsonMoviesTask;
import unnamed.MovieSimpleAdapter;
import unnamed.SiteConfig;
import unnamed.AppUtils;

public class UserRecommendActivity extends AppCompatActivity implements View.OnClickListener, MenuListener, LoadCallback {
    private RecyclerView videoList;
    private RecyclerView.LayoutManager layoutManager;
    private MovieSimpleAdapter adapter;
    private ArrayList<Movie> videos;
    private ProgressBar loadingBar;
    private ImageView backIcon;
    private FontTextView titleText;

    private RelativeLayout rootLayout;
    private LinearLayout titleLayout;
    private LinearLayout adsLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        // The title is not fixed by this layout; loadData sets it from code.
        setContentView(R.layout.activity_hot_movie);
        initViews();
        loadData();

        setClickListeners();

        applyNightTheme();
    }

    /**
     * Only themeIndex 1 changes anything; otherwise the layout's day colours stay.
     */
    private void applyNightTheme() {
        if (SiteConfig.themeIndex == 1) {
            rootLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews() {
        videoList = (RecyclerView) findViewById(R.id.rvVideoHot);

        rootLayout = (RelativeLayout) findViewById(R.id.rlMain);
        backIcon = (ImageView) findViewById(R.id.ivBack);
        titleText = (FontTextView) findViewById(R.id.tvTitle);
        titleLayout = (LinearLayout) findViewById(R.id.lnTitle);
        adsLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);

        // Three movies per row.
        layoutManager = new GridLayoutManager(this, 3);
        videoList.setLayoutManager(layoutManager);
        videoList.setItemViewCacheSize(0);
        videoList.setHasFixedSize(true);
        videoList.setNestedScrollingEnabled(false);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoadingHot);
    }

    private void loadData() {
        titleText.setText(R.string.user_recommend_up);
        videos = new ArrayList<>();

        // The adapter is attached before the task starts and wraps the same list the task
        // receives, so refreshes only need notifyDataSetChanged.
        adapter = new MovieSimpleAdapter(this, videos, this);
        videoList.setAdapter(adapter);

        if (AppUtils.isNetworkAvailable(this)) {
            // Runs on the shared thread pool; this screen starts only one task, in loadData.
            new JsonMoviesTask(this, videos, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppUtils.showToast(this, R.string.not_connection_internet);
        }

        AppUtils.showAdmobBanner(this, adsLayout);
    }

    private void setClickListeners() {
        backIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Matches on the view id rather than on the backIcon reference.
        if (v.getId() == R.id.ivBack) {
            finish();
        }
    }

    @Override
    public void onItemOpen(Movie video) {

    }

    @Override
    public void onItemOpenWithView(Movie movie, View view) {
        AppUtils.openDetail(this, movie, view);
    }

    @Override
    public void onLoadStart() {
        // The spinner is shown at every load start, whatever the list already holds.
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemLoaded() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieSimpleAdapter(this, videos, this);
            videoList.setAdapter(adapter);
        }
    }

    @Override
    public void onLoadFinished() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieSimpleAdapter(this, videos, this);
            videoList.setAdapter(adapter);
        }
        loadingBar.setVisibility(View.GONE);
        // The anime_updating toast appears only when the finished load left the list empty.
        if (videos.size() <= 0)
            AppUtils.showToast(this, R.string.anime_updating);
    }
}
