/*
 * Runs a keyword search and keeps the past keywords as autocomplete suggestions. A search action
 * from the keyboard sends the trimmed text to search. search moves the keyword to the front of the
 * shared history list, saves that list, rebinds the suggestions and starts MovieSearchTask. The
 * task fills the movies list, which the three-column grid adapter also holds, and reports back
 * through the StatusCallback methods, which refresh the grid and show or hide the loading bar.
 * HistoryLoadTask fills the same history list at creation and calls onPause2, which builds a new
 * suggestion adapter over that list.
 */
package com.pelrizo.animetv.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrizo.group.animetv.R;

import org.json.JSONArray;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.HistoryLoadTask;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.MovieListAdapter;
import unnamed.MovieSearchTask;
import unnamed.PlaybackListener;
import unnamed.SiteConfig;
import unnamed.StatusCallback;

/**
 * Searches the sites for a keyword through MovieSearchTask. Past keywords are kept in pref
 * Anime365/history as a JSON array, oldest first, which HistoryLoadTask reads back newest first.
 */
public class SearchActivity extends AppCompatActivity implements View.OnClickListener, MenuListener,
        StatusCallback, PlaybackListener {
    /**
     * Autocomplete field whose suggestions come from history; a search action on it starts a
     * search.
     */
    private AutoCompleteTextView keywordView;
    private ProgressBar loadingBar;
    private ImageView backButton;
    private MovieListAdapter adapter;
    /**
     * The grid adapter and MovieSearchTask hold this same list, so the grid only needs
     * notifyDataSetChanged after the task changes it.
     */
    private ArrayList<Movie> movies = new ArrayList<>();
    /**
     * Newest first in memory, and holds each keyword once because search removes a keyword before
     * inserting it again.
     */
    private ArrayList<String> history = new ArrayList<>();
    private SharedPreferences prefs;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_search);
        // themeIndex 1 swaps the main and title backgrounds to the night colors.
        if (SiteConfig.themeIndex == 1) {
            findViewById(R.id.lnMain).setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            findViewById(R.id.lnTitle).setBackgroundColor(getResources().getColor(R.color.night_bg_main));
        }
        keywordView = (AutoCompleteTextView) findViewById(R.id.edtSearch);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        backButton = (ImageView) findViewById(R.id.ivBack);
        RecyclerView videoList = (RecyclerView) findViewById(R.id.rvVideo);
        videoList.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new MovieListAdapter(this, movies, this);
        videoList.setAdapter(adapter);
        backButton.setOnClickListener(this);
        keywordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; returning false for any other action leaves
                // it to the view's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        // Must be assigned here, because both HistoryLoadTask and search read and write through
        // this preference file.
        prefs = getSharedPreferences("Anime365", Context.MODE_PRIVATE);
        new HistoryLoadTask(this, history, this, prefs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void search(String keyword) {
        // A null or empty keyword returns before anything is saved or searched.
        if (AppUtils.isNullOrEmpty(keyword)) {
            return;
        }
        AppUtils.hideKeyboard(keywordView, this);
        // Removing and then inserting at 0 keeps each keyword once, newest first: with [b, a],
        // searching "a" gives [a, b].
        history.remove(keyword);
        history.add(0, keyword);
        JSONArray saved = new JSONArray();
        // Walks backwards so the JSON array is oldest first: [a, b] is saved as ["b","a"].
        for (int i = history.size() - 1; i >= 0; i--) {
            saved.put(history.get(i));
        }
        prefs.edit().putString("history", saved.toString()).apply();
        // Called directly so the suggestions get a new adapter that includes the keyword just
        // added.
        onPause2();
        // Without a network the keyword stays saved, but only a toast is shown and no search runs.
        if (AppUtils.isNetworkAvailable(this)) {
            new MovieSearchTask(this, movies, this, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
        } else {
            AppUtils.showToast(this, R.string.not_connection_internet);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    @Override
    public void onItemOpen(Movie movie) {
        AppUtils.openDetail(this, movie, null);
    }

    @Override
    public void onItemOpenWithView(Movie movie, View view) {
        AppUtils.openDetail(this, movie, view);
    }

    // MovieSearchTask: onComplete when it starts, onFailure per result, onCancel when done.
    @Override
    public void onComplete() {
        // The bar stays visible until onCancel hides it at the end of the task.
        loadingBar.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCancel() {
        adapter.notifyDataSetChanged();
        loadingBar.setVisibility(View.GONE);
    }

    // HistoryLoadTask: onPlay when it starts, onPause2 once the history is read.
    @Override
    public void onPlay() {
    }

    @Override
    public void onSeek(int position) {
    }

    @Override
    public void onPause2() {
        // A new ArrayAdapter is built on each call, over the same history list, so the suggestions
        // show the list's current contents.
        keywordView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, history));
    }
}
