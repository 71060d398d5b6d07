/*
 * Shows the stored movie watch history as a three-column grid, with a back button, a button that
 * clears the whole history, and a banner ad. Each onResume starts LoadHistoryTask, which reads the
 * first batch from AnimeDatabase on a pool thread and replaces the contents of the shared movies
 * list. Scrolling down near the end starts LoadMoreTask, which reads the next batch at an offset
 * equal to the list size and appends it. Both tasks and the delete dialog change the one movies
 * list that the adapter wraps, and isLoading stops the scroll listener from starting a
 * LoadMoreTask while a load is running.
 */
package com.pelrizo.animetv.activities;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;

import java.util.ArrayList;

import unnamed.AnimeDatabase;
import unnamed.AppUtils;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.MovieSimpleAdapter;
import unnamed.SiteConfig;

/**
 * @description: Lịch sử xem movie
 */
public class HistoryMovieActivity extends AppCompatActivity implements View.OnClickListener, MenuListener {
	private ImageView backButton;
	private ImageView deleteButton;
	private RecyclerView recyclerView;
	private ProgressBar progressBar;
	private RelativeLayout mainLayout;
	private LinearLayout titleLayout;
	private FontTextView titleText;
	/**
	 * Shared by both load tasks and the delete dialog, and wrapped by the adapter; once created it
	 * is never reassigned, only cleared and filled in place.
	 */
	private ArrayList<Movie> movies;
	private LinearLayout adsBanner;
	private GridLayoutManager layoutManager;
	/**
	 * Written by the scroll listener on each downward scroll and compared there; no other method
	 * reads them.
	 */
	private int lastVisibleItem, totalItems;
	/**
	 * True from the start of a load (LoadHistoryTask.onPreExecute or the scroll listener) until
	 * that task's onPostExecute; while true, scrolling can still show the progress bar but starts
	 * no new LoadMoreTask.
	 */
	private boolean isLoading = false;
	/**
	 * Reset to 2 on every downward scroll, so a further batch is asked for once the last fully
	 * visible position is within 2 of the item count.
	 */
	private int prefetchThreshold;
	/**
	 * Created by whichever task finishes first; after that the tasks only notify it of changes.
	 */
	private MovieSimpleAdapter historyAdapter;
	private AnimeDatabase historyStore;

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyDisplayMode(this);
		setContentView(R.layout.activity_favorite_movie);
		// initViews must run first: setupData writes to titleText and adsBanner, and
		// setupListeners attaches to the views it looks up.
		initViews();
		setupData();
		setupListeners();
		applyNightTheme();
	}

	private void applyNightTheme() {
		// Night colors apply only when SiteConfig.themeIndex is 1; otherwise the layout keeps its
		// own colors.
		if (SiteConfig.themeIndex == 1) {
			mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
			titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
		}
	}

	@Override public void onResume() {
		super.onResume();
		// Runs after onCreate and again on each return to this screen, so history written while
		// another screen was in front shows up without restarting this activity.
		new LoadHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.ivDelete:
			showDeleteDialog();
			break;
		default:
			break;
		}
	}

	@Override public void onItemOpen(Movie movie) {
	}

	public void initViews() {
		recyclerView = (RecyclerView) findViewById(R.id.rvVideoNew);
		progressBar = (ProgressBar) findViewById(R.id.pbLoading);
		mainLayout = (RelativeLayout) findViewById(R.id.rlMain);
		backButton = (ImageView) findViewById(R.id.ivBack);
		titleText = (FontTextView) findViewById(R.id.tvTitle);
		titleLayout = (LinearLayout) findViewById(R.id.lnTitle);
		deleteButton = (ImageView) findViewById(R.id.ivDelete);
		adsBanner = (LinearLayout) findViewById(R.id.lnAdsBanner);
		// Three columns per row; the scroll listener reads positions from this same manager.
		layoutManager = new GridLayoutManager(this, 3);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemViewCacheSize(0);
		recyclerView.setHasFixedSize(true);
		recyclerView.setNestedScrollingEnabled(false);
		deleteButton.setVisibility(View.VISIBLE);
	}

	public void setupData() {
		// The store is opened here, before onResume can start LoadHistoryTask, which reads from
		// it.
		historyStore = new AnimeDatabase(this);
		titleText.setText(R.string.history_title);
		AppUtils.showAdmobBanner(this, adsBanner);
	}

	public void setupListeners() {
		backButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (dy > 0) {
					prefetchThreshold = 2;
					// Example: 20 items loaded and the last fully visible position is 18, so 20 <=
					// 18 + 2 starts a load; at position 17, 20 <= 19 fails and nothing happens.
					lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
					totalItems = layoutManager.getItemCount();
					if (totalItems <= (lastVisibleItem + prefetchThreshold)) {
						if (!isLoading) {
							isLoading = true;
							new LoadMoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						// The bar is shown whenever the threshold is met, even while a load is
						// already running; the task's onPostExecute hides it again.
						progressBar.setVisibility(View.VISIBLE);
					}
				} else if (dy < 0 && progressBar.getVisibility() == View.VISIBLE) {
					// Scrolling back up hides a bar left showing by the branch above.
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override public void onItemOpenWithView(Movie movie, View view) {
		AppUtils.openDetail(this, movie, view);
	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (SiteConfig.themeIndex == 1) {
			// The night builder replaces the default one before the icon, title or buttons are
			// set, so the whole dialog takes the night style.
			builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
		}
		builder.setIcon(SiteConfig.themeIndex == 1 ? R.drawable.i_warning_night : R.drawable.i_warning).setTitle(getString(R.string.delete_history)).setMessage(R.string.are_you_delete);
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// Only a non-empty in-memory list clears the store; with an empty list the store
				// is left untouched and a fixed message is shown instead.
				if (movies != null && movies.size() > 0) {
					// The store is cleared first, then the same list the adapter holds is emptied,
					// so the notify below redraws an empty grid.
					historyStore.clearMovieHistory();
					movies.clear();
					if (historyAdapter != null) {
						historyAdapter.notifyDataSetChanged();
					}
					Toast.makeText(HistoryMovieActivity.this, R.string.delete_all_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(HistoryMovieActivity.this, "Bạn không có bộ phim nào", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Appends the next batch: the offset passed to getMovieHistory is the current list size, so
	 * with 30 movies shown it calls getMovieHistory(30) and adds what comes back to the end.
	 */
	class LoadMoreTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<Movie> reads;
		private boolean failed;

		@Override protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override protected Void doInBackground(Void... params) {
			try {
				// Creates the list if no LoadHistoryTask has finished yet, so size() below gives
				// offset 0.
				if (movies == null) {
					movies = new ArrayList<>();
				}
				reads = historyStore.getMovieHistory(movies.size());
			} catch (Exception e) {
				e.printStackTrace();
				// On failure reads stays null, so onPostExecute appends nothing but still shows
				// the failure toast.
				failed = true;
			}
			return null;
		}

		@Override protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Clearing the flag lets the next downward scroll start another batch.
			isLoading = false;
			if (reads != null) {
				movies.addAll(reads);
			}
			if (historyAdapter != null) {
				historyAdapter.notifyDataSetChanged();
			} else {
				historyAdapter = new MovieSimpleAdapter(HistoryMovieActivity.this, movies, HistoryMovieActivity.this);
				recyclerView.setAdapter(historyAdapter);
			}

			// The failure toast takes the place of the empty-history toast; both checks run after
			// the adapter has been updated.
			if (failed) {
				Toast.makeText(HistoryMovieActivity.this, "Không thể tải lịch sử xem", Toast.LENGTH_SHORT).show();
			} else if (movies == null || movies.size() <= 0) {
				Toast.makeText(HistoryMovieActivity.this, R.string.no_history, Toast.LENGTH_SHORT).show();
			}
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Full reload from offset 0, started from onResume; its result replaces the list rather than
	 * extending it, so batches appended earlier by LoadMoreTask are dropped.
	 */
	class LoadHistoryTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<Movie> reads;
		private boolean failed;

		@Override protected void onPreExecute() {
			super.onPreExecute();
			// Set before the background read so the scroll listener does not start a LoadMoreTask
			// that would append to the list this reload is about to replace.
			isLoading = true;
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override protected Void doInBackground(Void... params) {
			try {
				// This load always requests from the start.
				reads = historyStore.getMovieHistory(0);
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}
			return null;
		}

		@Override protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			isLoading = false;
			if (movies == null) {
				movies = new ArrayList<>();
			}
			// When the read failed, reads is null and the previous contents stay in the grid;
			// otherwise the list is emptied and refilled in place so the adapter's reference to it
			// stays valid.
			if (reads != null) {
				movies.clear();
				movies.addAll(reads);
			}
			if (historyAdapter != null) {
				historyAdapter.notifyDataSetChanged();
			} else {
				historyAdapter = new MovieSimpleAdapter(HistoryMovieActivity.this, movies, HistoryMovieActivity.this);
				recyclerView.setAdapter(historyAdapter);
			}

			if (failed) {
				Toast.makeText(HistoryMovieActivity.this, "Không thể tải lịch sử xem", Toast.LENGTH_SHORT).show();
			} else if (movies == null || movies.size() <= 0) {
				Toast.makeText(HistoryMovieActivity.this, R.string.no_history, Toast.LENGTH_SHORT).show();
			}
			progressBar.setVisibility(View.GONE);
		}
	}
}
