/*
 * Builds a home screen with an auto-advancing banner pager, a three-column grid of new items and a
 * horizontal ranking list, plus links to search and list screens. onViewCreated binds views, then
 * loadContent creates empty lists shared with the adapters and, when a network is available,
 * starts three background tasks on the thread pool, each given one of those lists and this
 * fragment as listener. The start, progress and loaded callbacks toggle spinners and refresh
 * adapters over the shared lists. A Handler-posted runnable cycles banners while autoSlide is
 * true; onResume sets it and onPause clears it.
 */
package unnamed;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.pelrizo.animetv.activities.AnimeNewUpdateActivity;
import com.pelrizo.animetv.activities.SearchActivity;
import com.pelrizo.animetv.activities.TopChartActivity;
import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.ArrayList;

public class HomeFragment extends Fragment implements View.OnClickListener, MenuListener, SimpleListener, ListCallback {
    private ProgressBar newMoviesLoading, topChartLoading;
    private FontTextView moreNewMovies, moreBottom, moreTopChart, newMovieTitle, topChartTitle;
    private LinearLayout searchLayout, topChartLayout, categoryLayout;
    private ScrollView mainScroll;
    private RecyclerView newMovieList, topChartList;
    private MovieListAdapter newMovieAdapter;
    private TopChartAdapter topChartAdapter;
    private ArrayList<Movie> newMovies, topChartItems, banners;
    private RelativeLayout pagerLayout;
    private ViewPagerAdapter bannerAdapter;
    private ViewPager bannerPager;
    private Handler handler;
    /**
     * autoSlide gates the banner runnable, and newMoviesRetried allows at most one reload of an
     * empty new-items list for the life of this fragment instance.
     */
    private boolean autoSlide, newMoviesRetried = false;
    private int currentSlide;
    private WormDotsIndicator dotsIndicator;
    private ProgressBar sliderLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        loadContent();
        setClickListeners();
        applyTheme();
    }

    @Override
    public void onClick(View v) {
        if (v == moreNewMovies) {
            startActivity(new Intent(getActivity(), AnimeNewUpdateActivity.class));
            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
        } else if (v == moreBottom) {
            startActivity(new Intent(getActivity(), AnimeNewUpdateActivity.class));
            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
        } else if (v == searchLayout) {
            startActivity(new Intent(getActivity(), SearchActivity.class));
            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
        } else if (v == moreTopChart) {
            startActivity(new Intent(getActivity(), TopChartActivity.class));
            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
        }
    }

    public void bindViews(View v) {
        bannerPager = (ViewPager) v.findViewById(R.id.viewpager);
        dotsIndicator = (WormDotsIndicator) v.findViewById(R.id.worm_dots_indicator);
        sliderLoading = (ProgressBar) v.findViewById(R.id.loadingSlider);

        newMoviesLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
        moreNewMovies = (FontTextView) v.findViewById(R.id.tvMore);
        moreBottom = (FontTextView) v.findViewById(R.id.tvMoreBottom);

        topChartLoading = (ProgressBar) v.findViewById(R.id.pbLoadingTopChart);
        moreTopChart = (FontTextView) v.findViewById(R.id.tvMoreTopChart);

        searchLayout = (LinearLayout) v.findViewById(R.id.lnSearch);
        pagerLayout = (RelativeLayout) v.findViewById(R.id.rlPager);
        newMovieTitle = (FontTextView) v.findViewById(R.id.titleNewMovie);

        topChartLayout = (LinearLayout) v.findViewById(R.id.viewTopChart);
        topChartTitle = (FontTextView) v.findViewById(R.id.nameTopChart);

        categoryLayout = (LinearLayout) v.findViewById(R.id.catNewMovie);

        mainScroll = (ScrollView) v.findViewById(R.id.scrollMain);
        newMovieList = (RecyclerView) v.findViewById(R.id.rvVideoNew);
        newMovieList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // A cache size of zero sends off-screen item views straight to the recycled pool, and
        // disabling nested scrolling leaves all scrolling to the outer ScrollView so the grid
        // shows at full height inside it.
        newMovieList.setItemViewCacheSize(0);
        newMovieList.setHasFixedSize(true);
        newMovieList.setNestedScrollingEnabled(false);

        topChartList = (RecyclerView) v.findViewById(R.id.rvVideoTopChart);
        topChartList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        topChartList.setItemViewCacheSize(0);
        topChartList.setHasFixedSize(true);
        topChartList.setNestedScrollingEnabled(false);

        // The ScrollView takes focus before its children, so a RecyclerView filling in later does
        // not grab focus and jump the page.
        mainScroll.setFocusableInTouchMode(true);
        mainScroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

    }

    private void applyTheme() {
        // Night colours are applied only when themeIndex is 1. Any other value keeps the colours
        // from the layout.
        if (SiteConfig.themeIndex == 1) {
            mainScroll.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            pagerLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            categoryLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            topChartLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            newMovieTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            topChartTitle.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    public void loadContent() {
        // The handler is created here, and onViewCreated runs before onResume, so it already
        // exists when onResume posts the slide runnable.
        handler = new Handler();
        autoSlide = false;
        currentSlide = 0;
        // Each list is handed to both its adapter and its task, so items the task adds appear once
        // the adapter is notified.
        newMovies = new ArrayList<>();
        banners = new ArrayList<>();
        topChartItems = new ArrayList<>();
        newMovieAdapter = new MovieListAdapter(getActivity(), newMovies, this);
        newMovieList.setAdapter(newMovieAdapter);
        topChartAdapter = new TopChartAdapter(getActivity(), topChartItems, this);
        topChartList.setAdapter(topChartAdapter);

        // Without a network no task starts, so no callback will hide the spinners; they are hidden
        // here and all three lists stay empty.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            newMoviesLoading.setVisibility(View.GONE);
            sliderLoading.setVisibility(View.GONE);
            topChartLoading.setVisibility(View.GONE);
            Toast.makeText(getActivity(), R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        } else {
            RandomListTask randomListTask = new RandomListTask(getActivity(), banners, this);
            randomListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            LoadHomeTask loadHomeTask = new LoadHomeTask(getActivity(), newMovies, this);
            loadHomeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            LoadRankingTask loadRankingTask = new LoadRankingTask(getActivity(), topChartItems, this);
            loadRankingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void setClickListeners() {
        moreNewMovies.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        moreBottom.setOnClickListener(this);
        moreTopChart.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        autoSlide = true;
        // Removing pending callbacks first keeps a single slide chain even after repeated resumes.
        handler.removeCallbacks(slideRunnable);
        handler.postDelayed(slideRunnable, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pending post is not cancelled; its next run sees autoSlide false and stops
        // rescheduling itself.
        autoSlide = false;
    }

    @Override
    public void onItemOpen(Movie video) {

    }

    @Override
    public void onItemOpenWithView(Movie video, View sharedView) {
        // The tapped view is passed along with the item so the detail screen can be opened from
        // that view.
        AppUtils.openDetail(getActivity(), video, sharedView);
    }

    @Override
    public void onHomeStart() {
        newMoviesLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHomeProgress() {
        // A callback can arrive after the fragment has detached, when getActivity() returns null;
        // the adapter is then left untouched.
        if (getActivity() != null) {
            if (newMovieAdapter == null) {
                newMovieAdapter = new MovieListAdapter(getActivity(), newMovies, this);
                newMovieList.setAdapter(newMovieAdapter);
            } else {
                newMovieAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onHomeLoaded() {
        if (getActivity() != null) {
            if (newMovieAdapter == null) {
                newMovieAdapter = new MovieListAdapter(getActivity(), newMovies, this);
                newMovieList.setAdapter(newMovieAdapter);
            } else {
                newMovieAdapter.notifyDataSetChanged();
            }
        }
        // This line sits outside the null check, so the spinner is hidden even when the fragment
        // has detached.
        newMoviesLoading.setVisibility(View.GONE);

        // An empty result triggers one more LoadHomeTask into the same list; if that also comes
        // back empty, the flag prevents a further retry.
        if (newMovies.size() <= 0 && !newMoviesRetried) {
            // Retry the load once if the list came back empty.
            newMoviesRetried = true;
            LoadHomeTask retry = new LoadHomeTask(getActivity(), newMovies, this);
            retry.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }



    /**
     * Example with three banners: the first run comes one second after onResume, shows page 0,
     * then pages 1 and 2 follow ten seconds apart. At the next run currentSlide is 3, so it wraps
     * back to 0.
     */
    Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            if (autoSlide && banners != null) {
                // With no banners, currentSlide is reset to 0 on every run and page 0 is requested
                // again.
                if (currentSlide >= banners.size()) {
                    currentSlide = 0;
                }
                bannerPager.setCurrentItem(currentSlide, true);
                currentSlide++;
                // The runnable posts itself again, so it keeps running every ten seconds until a
                // run finds autoSlide false.
                handler.postDelayed(slideRunnable, 10000);
            }
        }
    };

    @Override
    public void onLoadStart() {
        sliderLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFinished() {
        sliderLoading.setVisibility(View.GONE);
        if (getActivity() != null) {
            bannerAdapter = new ViewPagerAdapter(getActivity(), banners);
            // The off-screen limit equals the banner count, so every banner page stays built once
            // it has been created.
            bannerPager.setOffscreenPageLimit(banners.size());
            bannerPager.setAdapter(bannerAdapter);
            dotsIndicator.setViewPager(bannerPager);
        }
    }

    @Override
    public void onRankingStart() {
        topChartLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRankingLoaded() {
        if (getActivity() != null) {
            if (topChartAdapter == null) {
                topChartAdapter = new TopChartAdapter(getActivity(), topChartItems, this);
                newMovieList.setAdapter(topChartAdapter);
            } else {
                topChartAdapter.notifyDataSetChanged();
            }
        }
        topChartLoading.setVisibility(View.GONE);
    }
}
