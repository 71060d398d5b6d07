/*
 * Shows a ranked movie list for a chosen period (day, week, month or year), fetched by
 * RankingTask. onCreate runs initViews, then initData, which starts the first load for "day" and
 * shows a banner, then setClickListeners and applyNightTheme. RankingTask reports back through
 * onLoadStart, onItemLoaded and onLoadFinished, which create the adapter on first use and refresh
 * it afterwards. The videos list is created once in initData, and that same list object is handed
 * to every task and to the adapter. Tapping a period button restyles all four buttons so only the
 * tapped one has the enabled drawable, stores the period and starts a new load.
 */
package com.pelrizo.animetv.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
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
import java.util.List;

import unnamed.LoadCallback;
import unnamed.Movie;
import unnamed.MenuListener;
import unnamed.RankingTask;
import unnamed.SiteConfig;
import unnamed.AppUtils;
import unnamed.TopChartAdapter2;

/**
 * Passes itself to RankingTask as the LoadCallback and to the adapter as the MenuListener for item
 * taps.
 */
public class TopChartActivity extends AppCompatActivity implements View.OnClickListener, MenuListener, LoadCallback {
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;

    private TopChartAdapter2 adapter;
    /**
     * A single list shared by the adapter and every RankingTask; it is never reassigned after
     * initData.
     */
    private List<Movie> videos;

    private LinearLayout categoryLayout;
    private FontTextView weekText, monthText, yearText, dayText;
    private LinearLayout mainLayout;
    private LinearLayout titleLayout;
    private LinearLayout adsLayout;
    private RelativeLayout rootLayout;
    private ImageView backIcon;
    private FontTextView titleText;

    /**
     * One of "day", "week", "month" or "year", passed as-is to each new RankingTask. It starts as
     * "day".
     */
    private String period;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_top_chart);

        initViews();
        // Must follow initViews, because loading and adapter creation use recyclerView, loadingBar
        // and adsLayout.
        initData();
        setClickListeners();
        applyNightTheme();
    }

    /**
     * Only themeIndex 1 changes anything; day styling comes from the layout. dayText gets the
     * enabled drawable so the highlight matches the initial "day" period.
     */
    private void applyNightTheme() {
        if (SiteConfig.themeIndex == 1) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            rootLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            categoryLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            weekText.setBackgroundResource(R.drawable.bg_item_night);
            monthText.setBackgroundResource(R.drawable.bg_item_night);
            yearText.setBackgroundResource(R.drawable.bg_item_night);
            dayText.setBackgroundResource(R.drawable.bg_item_enable_rect_night);

            weekText.setTextColor(getResources().getColor(R.color.colorWhite));
            monthText.setTextColor(getResources().getColor(R.color.colorWhite));
            dayText.setTextColor(getResources().getColor(R.color.colorWhite));
            yearText.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    private void initViews() {
        titleLayout = (LinearLayout) findViewById(R.id.lnTitle);
        recyclerView = (RecyclerView) findViewById(R.id.rvVideo);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        categoryLayout = (LinearLayout) findViewById(R.id.lnCategory);
        weekText = (FontTextView) findViewById(R.id.tvWeek);
        monthText = (FontTextView) findViewById(R.id.tvMonth);
        yearText = (FontTextView) findViewById(R.id.tvYear);
        dayText = (FontTextView) findViewById(R.id.tvDay);
        adsLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);
        backIcon = (ImageView) findViewById(R.id.ivBack);
        titleText = (FontTextView) findViewById(R.id.tvTitle);

        // A vertical list. A view cache size of 0 keeps no extra off-screen views bound,
        // setHasFixedSize says content changes do not resize the RecyclerView itself, and
        // disabling nested scrolling stops it coupling its scroll with a scrolling parent.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        rootLayout = (RelativeLayout) findViewById(R.id.rlMain);
        mainLayout = (LinearLayout) findViewById(R.id.lnMain);
    }

    private void initData() {
        titleText.setText(R.string.top_chart);
        videos = new ArrayList<>();

        // Set before loadTopChart, because the task receives the period when it is constructed.
        period = "day";

        loadTopChart();

        AppUtils.showAdmobBanner(this, adsLayout);
    }

    private void loadTopChart() {
        // When offline, only a toast is shown. The list and spinner stay as they are, and nothing
        // retries until a period button is tapped.
        if (AppUtils.isNetworkAvailable(this)) {
            // SERIAL_EXECUTOR runs ranking tasks one after another, so two periods never fill the
            // shared list at the same time.
            new RankingTask(this, videos, this, period).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            AppUtils.showToast(this, R.string.not_connection_internet);
        }
    }

    private void setClickListeners() {
        weekText.setOnClickListener(this);
        monthText.setOnClickListener(this);
        yearText.setOnClickListener(this);
        dayText.setOnClickListener(this);
        backIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every branch has the same shape: the tapped button gets the enabled drawable and the
        // other three get the plain one, in night or day variants. For example, tapping weekText
        // in day mode gives it bg_item_enable_rect, gives the rest bg_item_rect with colorText,
        // sets "week" and loads. Tapping the current period reloads it too.
        if (view == dayText) {
            if (SiteConfig.themeIndex == 1) {
                dayText.setBackgroundResource(R.drawable.bg_item_enable_rect_night);
                weekText.setBackgroundResource(R.drawable.bg_item_night);
                yearText.setBackgroundResource(R.drawable.bg_item_night);
                monthText.setBackgroundResource(R.drawable.bg_item_night);
                dayText.setTextColor(getResources().getColor(R.color.colorWhite));
                weekText.setTextColor(getResources().getColor(R.color.colorWhite));
                monthText.setTextColor(getResources().getColor(R.color.colorWhite));
                yearText.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                dayText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                weekText.setBackgroundResource(R.drawable.bg_item_rect);
                yearText.setBackgroundResource(R.drawable.bg_item_rect);
                monthText.setBackgroundResource(R.drawable.bg_item_rect);
                dayText.setTextColor(getResources().getColor(R.color.colorText));
                weekText.setTextColor(getResources().getColor(R.color.colorText));
                monthText.setTextColor(getResources().getColor(R.color.colorText));
                yearText.setTextColor(getResources().getColor(R.color.colorText));
            }
            // The period is updated before loadTopChart so the new task picks it up.
            period = "day";
            loadTopChart();
        } else if (view == weekText) {
            if (SiteConfig.themeIndex == 1) {
                weekText.setBackgroundResource(R.drawable.bg_item_enable_rect_night);
                monthText.setBackgroundResource(R.drawable.bg_item_night);
                yearText.setBackgroundResource(R.drawable.bg_item_night);
                dayText.setBackgroundResource(R.drawable.bg_item_night);
                weekText.setTextColor(getResources().getColor(R.color.colorWhite));
                monthText.setTextColor(getResources().getColor(R.color.colorWhite));
                dayText.setTextColor(getResources().getColor(R.color.colorWhite));
                yearText.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                weekText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                monthText.setBackgroundResource(R.drawable.bg_item_rect);
                yearText.setBackgroundResource(R.drawable.bg_item_rect);
                dayText.setBackgroundResource(R.drawable.bg_item_rect);
                weekText.setTextColor(getResources().getColor(R.color.colorText));
                monthText.setTextColor(getResources().getColor(R.color.colorText));
                dayText.setTextColor(getResources().getColor(R.color.colorText));
                yearText.setTextColor(getResources().getColor(R.color.colorText));
            }
            period = "week";
            loadTopChart();
        } else if (view == monthText) {
            if (SiteConfig.themeIndex == 1) {
                monthText.setBackgroundResource(R.drawable.bg_item_enable_rect_night);
                weekText.setBackgroundResource(R.drawable.bg_item_night);
                yearText.setBackgroundResource(R.drawable.bg_item_night);
                dayText.setBackgroundResource(R.drawable.bg_item_night);
                monthText.setTextColor(getResources().getColor(R.color.colorWhite));
                weekText.setTextColor(getResources().getColor(R.color.colorWhite));
                dayText.setTextColor(getResources().getColor(R.color.colorWhite));
                yearText.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                monthText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                weekText.setBackgroundResource(R.drawable.bg_item_rect);
                yearText.setBackgroundResource(R.drawable.bg_item_rect);
                dayText.setBackgroundResource(R.drawable.bg_item_rect);
                monthText.setTextColor(getResources().getColor(R.color.colorText));
                weekText.setTextColor(getResources().getColor(R.color.colorText));
                dayText.setTextColor(getResources().getColor(R.color.colorText));
                yearText.setTextColor(getResources().getColor(R.color.colorText));
            }
            period = "month";
            loadTopChart();
        } else if (view == yearText) {
            if (SiteConfig.themeIndex == 1) {
                yearText.setBackgroundResource(R.drawable.bg_item_enable_rect_night);
                weekText.setBackgroundResource(R.drawable.bg_item_night);
                dayText.setBackgroundResource(R.drawable.bg_item_night);
                monthText.setBackgroundResource(R.drawable.bg_item_night);
                yearText.setTextColor(getResources().getColor(R.color.colorWhite));
                weekText.setTextColor(getResources().getColor(R.color.colorWhite));
                dayText.setTextColor(getResources().getColor(R.color.colorWhite));
                monthText.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                yearText.setBackgroundResource(R.drawable.bg_item_enable_rect);
                weekText.setBackgroundResource(R.drawable.bg_item_rect);
                dayText.setBackgroundResource(R.drawable.bg_item_rect);
                monthText.setBackgroundResource(R.drawable.bg_item_rect);
                yearText.setTextColor(getResources().getColor(R.color.colorText));
                weekText.setTextColor(getResources().getColor(R.color.colorText));
                dayText.setTextColor(getResources().getColor(R.color.colorText));
                monthText.setTextColor(getResources().getColor(R.color.colorText));
            }
            period = "year";
            loadTopChart();
        } else if (view == backIcon) {
            finish();
        }
    }

    /**
     * Does nothing; the view-carrying variant below opens the detail screen.
     */
    @Override
    public void onItemOpen(Movie movie) {

    }

    @Override
    public void onItemOpenWithView(Movie movie, View view) {
        // The tapped view is passed along with the movie to the detail opener.
        AppUtils.openDetail(this, movie, view);
    }

    @Override
    public void onLoadStart() {
        // The spinner appears only while the list is empty. Switching periods while results are
        // showing keeps the old rows visible with no spinner until the new ones arrive.
        if (videos.size() <= 0) loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemLoaded() {
        // The first loaded item creates and attaches the adapter; later items only notify it.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new TopChartAdapter2(this, videos, this);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onLoadFinished() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Jumps back to the first rank, because the list may still be scrolled from the
            // previous period.
            recyclerView.scrollToPosition(0);
        } else {
            adapter = new TopChartAdapter2(this, videos, this);
            recyclerView.setAdapter(adapter);
            recyclerView.scrollToPosition(0);
        }
        // An empty list after a finished load is shown as a server maintenance toast.
        if (videos.size() <= 0) {
            AppUtils.showToast(this, R.string.sever_maintenance);
        }
        // The spinner is hidden on every finish, whether or not items arrived.
        loadingBar.setVisibility(View.GONE);
    }
}
