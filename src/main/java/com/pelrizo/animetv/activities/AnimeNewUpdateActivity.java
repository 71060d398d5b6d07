/*
 * Shows a three-column grid of newly updated movies and loads further pages as the user scrolls
 * down. onCreate looks up the views, then initData creates the movie list and its adapter and
 * starts the first load. MixedFilmLoadTask fills that same list in the background and reports back
 * through the LoadCallback methods, which refresh the adapter. page and isLoading are shared by
 * the scroll listener, loadMovies and onLoadFinished. A scroll-triggered load sets isLoading and
 * advances page, and onLoadFinished clears isLoading again. Tapping a poster opens the detail
 * screen through AppUtils.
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
import android.widget.RelativeLayout;

import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;

import java.util.ArrayList;

import unnamed.MixedFilmLoadTask;
import unnamed.Movie;
import unnamed.MenuListener;
import unnamed.MovieListAdapter;
import unnamed.LoadCallback;
import unnamed.SiteConfig;
import unnamed.AppUtils;

public class AnimeNewUpdateActivity extends AppCompatActivity implements View.OnClickListener,
        MenuListener, LoadCallback {
    private RelativeLayout mainLayout;
    private FontTextView titleView;
    private RecyclerView movieList;
    private ProgressBar progressBar;
    private MovieListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The same list instance is handed to both the adapter and the load task, so rows the task
     * adds appear after notifyDataSetChanged; assigning a new list here would disconnect them.
     */
    private ArrayList<Movie> movies;
    /**
     * One-based number of the result page passed to the next load; it is advanced before a
     * scroll-triggered load and rolled back if that load cannot start.
     */
    private int page;
    /**
     * True from a scroll-triggered request until onLoadFinished, which keeps further scroll events
     * from requesting overlapping pages; the first load from initData does not set it.
     */
    private boolean isLoading;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_new_movie);

        // initViews must run first, because initData, setupListeners and applyNightTheme all use
        // the views it looks up.
        initViews();
        initData();
        setupListeners();

        applyNightTheme();
    }

    private void applyNightTheme() {
        // A themeIndex of 1 selects the night colours; any other value keeps the layout's own
        // backgrounds.
        if (SiteConfig.themeIndex == 1) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleBar.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
        }
    }

    private void initViews() {
        movieList = findViewById(R.id.rvVideo);
        progressBar = findViewById(R.id.pbLoading);
        mainLayout = findViewById(R.id.rlMain);
        titleView = findViewById(R.id.tvTitle);
        backButton = findViewById(R.id.ivBack);
        titleBar = findViewById(R.id.lnTitle);

        layoutManager = new GridLayoutManager(this, 3);
        movieList.setLayoutManager(layoutManager);
        movieList.setItemViewCacheSize(0);
        movieList.setHasFixedSize(true);
        movieList.setNestedScrollingEnabled(false);
    }

    private void initData() {
        titleView.setText(R.string.new_movie);

        movies = new ArrayList<>();
        page = 1;
        isLoading = false;
        // The activity is passed both as context and as the item listener, so poster taps arrive
        // in onItemOpenWithView.
        adapter = new MovieListAdapter(this, movies, this);
        movieList.setAdapter(adapter);

        loadMovies();
    }

    private void loadMovies() {
        if (AppUtils.isNetworkAvailable(this)) {
            // Running on the thread pool lets this task overlap other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            new MixedFilmLoadTask(this, movies, this, page)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Offline after a scroll has advanced the page: the page is undone, e.g. 3 back to 2,
            // so the next scroll asks for page 3 again; the initial load leaves page at 1.
            if (isLoading) {
                isLoading = false;
                page--;
            }
            AppUtils.showToast(this, R.string.not_connection_internet);
        }
    }

    private void setupListeners() {
        backButton.setOnClickListener(this);
        movieList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can request another page.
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
                                // Triggers when the visible rows reach the end, e.g. 9 children
                                // starting at position 21 of 30 items gives 9 + 21 = 30 >= 30.
                                if (visibleItemCount + pastVisibleItems >=
                                        totalItemCount) {
                                    if (page > 0) {
                                        isLoading = true;
                                        page++;
                                        loadMovies();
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
                            // Loads when the last fully visible position is within two of the end:
                            // with 30 items, position 27 gives 30 > 29 false and loads, while
                            // position 26 gives 30 > 28 true and waits.
                            if (!(layoutManager.getItemCount() > pastVisibleItems + 2)) {
                                if (!isLoading) {
                                    if (page > 0) {
                                        isLoading = true;
                                        page++;
                                        loadMovies();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            finish();
        }
    }

    @Override
    public void onItemOpen(Movie movie) {
        // No effect
    }

    @Override
    public void onItemOpenWithView(Movie movie, View img_poster) {
        AppUtils.openDetail(this, movie, img_poster);
    }

    @Override
    public void onLoadStart() {
        // The spinner appears only while the grid is empty, so loading later pages does not cover
        // items already shown.
        if (movies.size() <= 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemLoaded() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieListAdapter(AnimeNewUpdateActivity.this, movies, AnimeNewUpdateActivity.this);
            movieList.setAdapter(adapter);
        }
    }

    @Override
    public void onLoadFinished() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MovieListAdapter(AnimeNewUpdateActivity.this, movies, AnimeNewUpdateActivity.this);
            movieList.setAdapter(adapter);
        }
        // An empty list after a finished load is reported with the server-maintenance message.
        if (movies.size() <= 0) {
            AppUtils.showToast(AnimeNewUpdateActivity.this, R.string.sever_maintenance);
        }
        progressBar.setVisibility(View.GONE);
        // Clearing the flag here lets the scroll listener request the next page.
        isLoading = false;
    }
    private ImageView backButton;

    private LinearLayout titleBar;
}
