/*
 * Lists series movies in a three-column grid fetched page by page from the network. setupData
 * starts at page 1 and calls loadMovies, which, when the network is up, runs a PagedMoviesTask on
 * the thread pool with the shared movies list, the page number, 0 as its last argument and this
 * activity as its LoadCallback. A downward scroll near the end raises page by one and loads again,
 * guarded by isLoading. The LoadCallback methods create or refresh the adapter over that same
 * list, and onLoadFinished clears isLoading so a later page can be asked for.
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

import unnamed.AppUtils;
import unnamed.LoadCallback;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.MovieListAdapter;
import unnamed.PagedMoviesTask;
import unnamed.SiteConfig;

public class PhimBoActivity extends AppCompatActivity implements View.OnClickListener, MenuListener, LoadCallback {
	private ImageView backButton;
	private MovieListAdapter adapter;
	private RecyclerView recyclerView;
	private ProgressBar progressBar;
	private RecyclerView.LayoutManager layoutManager;
	private RelativeLayout rootLayout;
	private LinearLayout titleLayout;
	private FontTextView titleText;
	/**
	 * Passed to each PagedMoviesTask and wrapped by the adapter; it is created once in setupData
	 * and never replaced.
	 */
	private ArrayList<Movie> movies;
	/**
	 * Page to request next; it is raised before a scroll-driven load and lowered again if that
	 * load cannot start.
	 */
	private int page;
	/**
	 * isLoading is set by the scroll listener and cleared by onLoadFinished, or by loadMovies when
	 * there is no network.
	 */
	private boolean isLoading, noMoreData;

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyDisplayMode(this);
		setContentView(R.layout.activity_phim_bo);
		initViews();
		setupData();
		setupListeners();
		applyNightTheme();
	}

	private void applyNightTheme() {
		if (SiteConfig.themeIndex == 1) {
			rootLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
			titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
		}
	}

	@Override public void onResume() {
		super.onResume();
	}

	private void initViews() {
		recyclerView = (RecyclerView) findViewById(R.id.rvVideo);
		progressBar = (ProgressBar) findViewById(R.id.pbLoading);
		rootLayout = (RelativeLayout) findViewById(R.id.rlMain);
		backButton = (ImageView) findViewById(R.id.ivBack);
		titleText = (FontTextView) findViewById(R.id.tvTitle);
		titleLayout = (LinearLayout) findViewById(R.id.lnTitle);
		layoutManager = new GridLayoutManager(this, 3);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemViewCacheSize(0);
		recyclerView.setHasFixedSize(true);
		recyclerView.setNestedScrollingEnabled(false);
	}

	private void setupData() {
		titleText.setText(R.string.series_movie);
		movies = new ArrayList<Movie>();
		page = 1;
		noMoreData = false;
		isLoading = false;
		// The first load runs with isLoading false, so a missing network here leaves page at 1
		// instead of lowering it.
		loadMovies();
	}

	private void loadMovies() {
		if (AppUtils.isNetworkAvailable(this)) {
			new PagedMoviesTask(this, movies, this, page, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			AppUtils.showToast(this, R.string.not_connection_internet);
			// Only a scroll-driven load has set isLoading and raised page, so only then is the
			// increment undone: page 4 drops back to 3 and the next downward scroll asks for 4
			// again.
			if (isLoading) {
				isLoading = false;
				page -= 1;
			}
		}
	}

	private void setupListeners() {
		backButton.setOnClickListener(this);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (dy > 0) {
					if (PhimBoActivity.this.recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
						LinearLayoutManager linearLayoutManager = (LinearLayoutManager) PhimBoActivity.this.recyclerView.getLayoutManager();
						if (linearLayoutManager != null) {
							int visibleItemCount = linearLayoutManager.getChildCount();
							int totalItemCount = linearLayoutManager.getItemCount();
							int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
							// Fires when the visible children reach the end: with 30 items, first
							// visible position 21 and 9 children on screen, 9 + 21 >= 30 requests
							// the next page.
							if (visibleItemCount + pastVisibleItems >= totalItemCount) {
								// isLoading blocks a new request until onLoadFinished or the
								// offline path clears it.
								if (!isLoading && page > 0) {
									isLoading = true;
									page += 1;
									loadMovies();
								}
							}
						}
					} else if (PhimBoActivity.this.recyclerView.getLayoutManager() instanceof GridLayoutManager) {
						GridLayoutManager layoutManager = (GridLayoutManager) PhimBoActivity.this.recyclerView.getLayoutManager();
						if (layoutManager != null) {
							int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
							int totalItems = layoutManager.getItemCount();
							int prefetchThreshold = 2;
							// Grid check: a load starts once the last fully visible position is
							// within 2 of the item count, for example 24 <= 22 + 2.
							if (totalItems <= (lastVisibleItem + prefetchThreshold)) {
								if (!isLoading && page > 0) {
									isLoading = true;
									page += 1;
									loadMovies();
								}
							}
						}
					}
				}
			}
		});
	}

	@Override public void onClick(View view) {
		// Compared by reference, so only the back button closes the screen.
		if (view == backButton) {
			finish();
		}
	}

	@Override public void onItemOpen(Movie movie) {
	}

	@Override public void onItemOpenWithView(Movie movie, View view) {
		AppUtils.openDetail(this, movie, view);
	}

	@Override public void onLoadStart() {
		// The progress bar appears only while the list is still empty, that is, for the first
		// page; later pages load without it.
		if (movies.size() <= 0) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Whichever of this and onLoadFinished first runs with no adapter creates it over the shared
	 * list; later calls only notify it.
	 */
	@Override public void onItemLoaded() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new MovieListAdapter(this, movies, this);
			recyclerView.setAdapter(adapter);
		}
	}

	@Override public void onLoadFinished() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new MovieListAdapter(this, movies, this);
			recyclerView.setAdapter(adapter);
		}

		// A finished load that leaves the list empty shows the anime_updating toast instead of an
		// empty grid with no message.
		if (movies.size() <= 0) {
			AppUtils.showToast(PhimBoActivity.this, R.string.anime_updating);
		}
		progressBar.setVisibility(View.GONE);
		// Cleared last, so the next downward scroll can request another page.
		isLoading = false;
	}
}
