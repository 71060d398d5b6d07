/*
 * Shows the detail screen for one anime title and lets the user play, favorite, comment on or
 * switch titles. The Movie from the "video" intent extra supplies the title, the image URL
 * (getDescription) and the page URL and favorites key (getThumbnail). FetchDetailTask downloads
 * that page with Jsoup off the main thread and scrapes the info lines, description, date, a watch
 * link, episode links and related titles. The background step writes the activity's category,
 * duration, description, releaseDate and episodeUrl fields directly, and showResult later reads
 * them on the main thread. Picking a related title or an episode resets some of this state and
 * starts another fetch on the same activity.
 */
package com.pelrizo.animetv.detail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelrizo.animetv.activities.CommentAnimeActivity;
import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.EpisodeAdapter;
import unnamed.RelatedAdapter;
import unnamed.AnimeDatabase;
import unnamed.ItemClickListener;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.Episode;
import unnamed.SiteConfig;
import unnamed.AppUtils;
import unnamed.VideoSource;

/**
 * Acts as the click listener for its own buttons and as the item callback for both adapters, so
 * related-title and episode taps come back into onItemOpenWithView and onItemClick.
 */
public class DetailHH247Activity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, MenuListener {

    private ImageView posterImage;
    private ImageView backgroundImage;
    private View mainBackground;
    private ImageView playButton;
    private ImageView favoriteButton;
    private ImageView commentButton;
    private ImageView backButton;
    private FontTextView yearView;
    private FontTextView moreButton;
    private FontTextView categoryView;
    private FontTextView totalChapView;
    private FontTextView contentView;
    private ProgressBar loadingBar;
    private FontTextView titleView;
    private Movie currentMovie;

    private RecyclerView relatedList;
    private RelatedAdapter relatedAdapter;
    private ArrayList<Movie> relatedMovies;
    private RecyclerView.LayoutManager relatedLayoutManager;
    private LinearLayout relatedContainer;

    private LinearLayout episodeContainer;
    private RecyclerView episodeList;
    private EpisodeAdapter episodeAdapter;
    private ArrayList<Episode> episodes;
    /**
     * Mirrors whether getThumbnail is stored in favoriteStore, so onClick can toggle without
     * querying the database again.
     */
    private boolean isFavorite;
    private boolean isContentExpanded = false;
    private AnimeDatabase favoriteStore;
    private String title;
    private String description;
    private String duration;
    /**
     * Link handed to the player; set by an episode tap or by the scraped watch button, and checked
     * by showResult before the play button is shown.
     */
    private String episodeUrl;
    private String category;
    private String releaseDate;
    /**
     * Adapter position highlighted and scrolled to when the episode list is built or an episode is
     * tapped; 0 means the first episode.
     */
    private int episodeIndex;

    private LinearLayout adsBanner;
    private LinearLayout bottomAdsBanner;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_detail_anime);
        // bindViews must run before initData because initData writes placeholder text and images
        // into the found views.
        bindViews();
        initData();
        setClickListeners();
        applyNightTheme();
    }

    private void applyNightTheme() {
        // A themeIndex of 1 selects the night background colour. Other values keep the layout's
        // background.
        if (SiteConfig.themeIndex == 1) {
            mainBackground.setBackgroundColor(getResources().getColor(R.color.colorDetailNight));
        }
    }

    private void bindViews() {
        posterImage = findViewById(R.id.imgMovie);
        backgroundImage = findViewById(R.id.bgMovie);
        mainBackground = findViewById(R.id.bgMain);
        playButton = findViewById(R.id.ivPlay);
        favoriteButton = findViewById(R.id.ivFavorite);
        commentButton = findViewById(R.id.ivComment);
        backButton = findViewById(R.id.ivBack);
        yearView = findViewById(R.id.tvYear);
        moreButton = findViewById(R.id.tvMore);
        categoryView = findViewById(R.id.tvCategory);
        totalChapView = findViewById(R.id.tvTotalChap);
        contentView = findViewById(R.id.tvContent);
        loadingBar = findViewById(R.id.pbLoading);
        titleView = findViewById(R.id.titleVideo);
        relatedList = findViewById(R.id.rvRelated);
        relatedContainer = findViewById(R.id.lnRelated);
        episodeContainer = findViewById(R.id.lnEpisode);
        episodeList = findViewById(R.id.rvEpisode);
        adsBanner = findViewById(R.id.lnAdsBanner);
        bottomAdsBanner = findViewById(R.id.lnAdsBannerBottom);
        // Related titles use a three-column grid; episodes, below, use a single horizontal row.
        relatedLayoutManager = new GridLayoutManager(this, 3);
        relatedList.setLayoutManager(relatedLayoutManager);
        // With no view cache, every row scrolled back into view is rebound by its adapter.
        relatedList.setItemViewCacheSize(0);
        relatedList.setHasFixedSize(true);
        // Nested scrolling is turned off so the page's outer scroll container scrolls the list
        // rather than the list scrolling on its own.
        relatedList.setNestedScrollingEnabled(false);
        episodeList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        episodeList.setItemViewCacheSize(0);
        episodeList.setHasFixedSize(true);
        episodeList.setNestedScrollingEnabled(false);
    }

    private void initData() {
        // With no Movie extra, nothing is fetched: every field keeps the placeholder text and the
        // play button stays hidden.
        currentMovie = (Movie) getIntent().getSerializableExtra("video");
        favoriteStore = new AnimeDatabase(this);
        relatedMovies = new ArrayList<>();
        episodes = new ArrayList<>();
        categoryView.setText(R.string.updating);
        yearView.setText(R.string.updating);
        totalChapView.setText(R.string.updating);
        contentView.setText(R.string.updating);
        // The scraped fields start as the same placeholder string the views show, so a page
        // missing a value still renders text.
        category = getResources().getString(R.string.updating);
        releaseDate = getResources().getString(R.string.updating);
        duration = getResources().getString(R.string.updating);
        description = getResources().getString(R.string.updating);
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        if (currentMovie != null) {
            title = currentMovie.getOriginalTitle();
            titleView.setText(currentMovie.getOriginalTitle());
            // Images load only when an image URL exists and isAutoUpdate is set; otherwise both
            // views show the default drawable.
            if (!AppUtils.isNullOrEmpty(currentMovie.getDescription()) && SiteConfig.isAutoUpdate) {
                Picasso.get().load(currentMovie.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(posterImage);
                Picasso.get().load(currentMovie.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(backgroundImage);
            } else {
                posterImage.setImageResource(R.drawable.img_default);
                backgroundImage.setImageResource(R.drawable.img_default);
            }
            // Favorites are keyed by getThumbnail, the same value used as the page URL.
            if (favoriteStore.isFavorite(currentMovie.getThumbnail())) {
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                isFavorite = true;
            } else {
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                isFavorite = false;
            }
            // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            new FetchDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentMovie.getThumbnail());
        }
        AppUtils.showAdmobBanner(this, adsBanner);
    }

    private void setClickListeners() {
        favoriteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == playButton) {
            // A title already in history only gets its stored date refreshed; a new one has the
            // current millis written into setUrl before it is added.
            if (favoriteStore.isInMovieHistory(currentMovie.getThumbnail())) {
                favoriteStore.updateMovieHistoryDate(currentMovie.getThumbnail(), "" + System.currentTimeMillis());
            } else {
                currentMovie.setUrl("" + System.currentTimeMillis());
                favoriteStore.addMovieHistory(currentMovie);
            }
            AppUtils.openPlayer(this, currentMovie, episodeUrl);
            return;
        }
        if (view == favoriteButton) {
            // The flag flips first, so the branch below reads the new state: adding when it became
            // true, removing when it became false.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoriteStore.addFavorite(currentMovie);
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                AppUtils.showToast(this, "Đã thêm vào danh sách ưa thích");
            } else {
                favoriteStore.removeFavorite(currentMovie.getThumbnail());
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                AppUtils.showToast(this, "Xóa anime này khỏi mục ưa thích");
            }
            return;
        }
        if (view == commentButton) {
            openComments();
            return;
        }
        if (view == moreButton) {
            isContentExpanded = !isContentExpanded;
            if (isContentExpanded) {
                // A limit of 1000 lines shows the whole description; collapsing goes back to four
                // lines.
                contentView.setMaxLines(1000);
                moreButton.setText(R.string.small_tab_underline);
            } else {
                contentView.setMaxLines(4);
                moreButton.setText(R.string.more_tab_underline);
            }
            return;
        }
        if (view == backButton) {
            finish();
        }
    }

    private void openComments() {
        Intent commentIntent = new Intent(this, CommentAnimeActivity.class);
        commentIntent.putExtra("url", currentMovie.getThumbnail());
        commentIntent.putExtra("title", currentMovie.getOriginalTitle());
        startActivity(commentIntent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onItemOpenWithView(Movie movie, View sharedView) {
        // A related title replaces the current one on this same activity, so every piece of
        // per-title state is reset before the new fetch.
        currentMovie = movie;
        title = movie.getOriginalTitle();
        episodeUrl = null;
        category = getResources().getString(R.string.updating);
        releaseDate = getResources().getString(R.string.updating);
        duration = getResources().getString(R.string.updating);
        description = getResources().getString(R.string.updating);
        // Clears the list so the next fetch does not append its related items to the previous
        // title's items; the episodes get a new list and adapter.
        relatedMovies.clear();
        episodes = new ArrayList<>();
        // Nulling the adapter makes showResult build a fresh episode list for the new title
        // instead of keeping the old one.
        episodeAdapter = null;
        episodeIndex = 0;
        categoryView.setText(R.string.updating);
        yearView.setText(R.string.updating);
        totalChapView.setText(R.string.updating);
        contentView.setText(R.string.updating);
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        titleView.setText(movie.getOriginalTitle());
        // Unlike initData, this path loads images without checking isAutoUpdate.
        if (!AppUtils.isNullOrEmpty(movie.getDescription())) {
            Picasso.get().load(movie.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(posterImage);
            Picasso.get().load(movie.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(backgroundImage);
        } else {
            posterImage.setImageResource(R.drawable.img_default);
            backgroundImage.setImageResource(R.drawable.img_default);
        }
        if (favoriteStore.isFavorite(movie.getThumbnail())) {
            favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
            isFavorite = true;
        } else {
            favoriteButton.setImageResource(R.drawable.i_btn_love);
            isFavorite = false;
        }
        new FetchDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movie.getThumbnail());
    }

    @Override
    public void onItemOpen(Movie item) {
    }

    @Override
    public void onItemClick(Episode episode, int position) {
        // For example, tapping the third episode sets episodeIndex to 2, which is highlighted and
        // scrolled to at once, before the page loads.
        episodeIndex = position;
        episodeUrl = episode.getSourceUrl();
        if (episodeAdapter != null) {
            episodeAdapter.setSelectedPosition(episodeIndex);
            episodeAdapter.notifyDataSetChanged();
            episodeList.scrollToPosition(episodeIndex);
        }
        // Because episodeAdapter is already set, the result of this fetch leaves the episode list
        // as it is but refreshes the text fields, related titles and play button.
        new FetchDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getSourceUrl());
    }

    /**
     * Each execution needs a new instance, since an AsyncTask runs only once; the two lists
     * collect results in the background and are copied into the activity's lists in showResult.
     */
    class FetchDetailTask extends AsyncTask<String, Void, Boolean> {
        private final ArrayList<Movie> foundRelated = new ArrayList<>();
        private final ArrayList<Episode> foundEpisodes = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            return loadDetailPage(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground; showResult hides the bar again only
            // when isAutoUpdate is set.
            loadingBar.setVisibility(View.VISIBLE);
        }

        /**
         * Returns false when no network is available or an exception while fetching or parsing is
         * printed; the screen shows whatever fields were filled before the failure.
         */
        protected Boolean loadDetailPage(String... params) {
            try {
                if (!AppUtils.isNetworkAvailable(DetailHH247Activity.this)) {
                    return false;
                }
                // Jsoup throws on connection or HTTP errors, which the catch below turns into
                // false.
                Document document = Jsoup.connect(params[0]).get();

                // Without this block only the related titles are parsed, and the activity fields
                // keep their earlier values.
                Element detailElement = document.select("div.TpRwCont main").first();
                if (detailElement != null) {
                    // episodeUrl is only overwritten when a watch button is found, so a tapped
                    // episode's own link survives a page without one.
                    Element episodeElement = detailElement.select("div.Image a.watch_button_more").first();
                    if (episodeElement != null) {
                        episodeUrl = episodeElement.attr("href");
                    }
                    // Jsoup's select returns an empty list rather than null, so this branch always
                    // runs and resets category and duration each fetch.
                    Elements infoElements = detailElement.select("div#MvTb-Info div.mvici-left ul.InfoList li.AAIco-adjust");
                    if (infoElements != null) {
                        // Defaults stay unless one of the info lines carries the value
                        category = getResources().getString(R.string.updating);
                        duration = getResources().getString(R.string.updating);
                        for (Element infoElement : infoElements) {
                            String infoText = infoElement.text();
                            if (!AppUtils.isNullOrEmpty(infoText) && infoText.startsWith("Thể loại")) {
                                // Removes the label and colon but keeps what follows, so an info
                                // line of the form "label: Action" leaves " Action" with its
                                // leading space.
                                category = infoText.replace("Thể loại:", "");
                            }
                            if (!AppUtils.isNullOrEmpty(infoText) && infoText.startsWith("Thời lượng")) {
                                duration = infoText.replace("Thời lượng:", "");
                            }
                        }
                    }
                    Element descElement = detailElement.select("div.Description").first();
                    if (descElement != null) {
                        // Uses the element's combined text, so any markup inside the description
                        // is flattened.
                        description = descElement.text();
                    } else {
                        description = getResources().getString(R.string.updating);
                    }
                    Element dateElement = detailElement.select("footer p.Info span.Date").first();
                    if (dateElement != null) {
                        releaseDate = dateElement.text();
                    } else {
                        releaseDate = getResources().getString(R.string.updating);
                    }
                    // Each episode link is both its title page and its watch link.
                    for (Element element : detailElement.select("div.SeasonList a")) {
                        Episode episode = new Episode();
                        episode.setTitle(element.text());
                        episode.setSourceUrl(element.attr("href"));
                        foundEpisodes.add(episode);
                    }
                }

                // Related titles are searched in the whole document, so they are found even when
                // the main detail block is missing.
                Elements relatedElements = document.select("div.MovieListRelated div.owl-wrapper-outer div.owl-item");
                if (relatedElements.size() > 0) {
                    for (int i = 0; i < relatedElements.size(); i++) {
                        Element relatedElement = relatedElements.get(i);
                        // An item without a link still becomes a Movie carrying only its source
                        // tag.
                        Element linkElement = relatedElement.select("a").first();
                        Movie relatedMovie = new Movie();
                        if (linkElement != null) {
                            // The fields are filled the way the activity reads them: href as
                            // getThumbnail (page URL), image src as getDescription, episode label
                            // as genre.
                            relatedMovie.setThumbnail(linkElement.attr("href"));
                            Element titleElement = linkElement.select(".Title").first();
                            if (titleElement != null) {
                                relatedMovie.setOriginalTitle(titleElement.text());
                            }
                            Element imageElement = linkElement.select("img").first();
                            if (imageElement != null) {
                                relatedMovie.setDescription(imageElement.attr("src"));
                            }
                            Element epElement = linkElement.select(".mli-eps").first();
                            if (epElement != null) {
                                relatedMovie.setGenre(epElement.text());
                            }
                        }
                        relatedMovie.setSource(VideoSource.HH247);
                        foundRelated.add(relatedMovie);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        protected void showResult(Boolean success) {
            super.onPostExecute(success);
            try {
                // A failed fetch shows a toast but still goes on to render whatever values are
                // available.
                if (!success) {
                    AppUtils.showToast(DetailHH247Activity.this, R.string.not_connection_internet);
                }
                // The button appears only for a non-empty link starting with "http" while
                // isAutoUpdate is set; a relative link such as one beginning with "/" keeps it
                // hidden and shows the update-episode toast.
                if (!AppUtils.isNullOrEmpty(episodeUrl) && episodeUrl.startsWith("http") && SiteConfig.isAutoUpdate) {
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.GONE);
                    Toast.makeText(DetailHH247Activity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                }
                // The related list is replaced by this fetch's results, so an episode tap also
                // rebuilds the related grid from that episode's page.
                relatedMovies.clear();
                relatedMovies.addAll(foundRelated);
                if (relatedMovies.size() > 0) {
                    AppUtils.showAdmobBottomBanner(DetailHH247Activity.this, bottomAdsBanner);
                    relatedContainer.setVisibility(View.VISIBLE);
                    relatedAdapter = new RelatedAdapter(DetailHH247Activity.this, relatedMovies, DetailHH247Activity.this);
                    relatedList.setAdapter(relatedAdapter);
                } else {
                    relatedContainer.setVisibility(View.GONE);
                }
                // The episode adapter is built on the first result and after a related title.
                // An episode tap's fetch reuses it, so the episode container's visibility stays.
                if (episodeAdapter == null) {
                    // Appends to the list created in initData or onItemOpenWithView, which is
                    // empty whenever the adapter is null.
                    episodes.addAll(foundEpisodes);
                    episodeAdapter = new EpisodeAdapter(DetailHH247Activity.this, episodes, DetailHH247Activity.this, new HashMap<>());
                    episodeList.setAdapter(episodeAdapter);
                    // Applies the index kept in episodeIndex: 0 after a related title, or a tapped
                    // position if it changed before the first result arrived.
                    episodeAdapter.setSelectedPosition(episodeIndex);
                    episodeAdapter.notifyDataSetChanged();
                    episodeList.scrollToPosition(episodeIndex);
                    if (episodes.size() > 0) {
                        episodeContainer.setVisibility(View.VISIBLE);
                    } else {
                        episodeContainer.setVisibility(View.GONE);
                    }
                }
                // The scraped values are written to the views and copied onto currentMovie, so a
                // later history or favorite save stores them.
                categoryView.setText(category);
                yearView.setText(releaseDate);
                totalChapView.setText(duration);
                contentView.setText(description);
                titleView.setText(title);
                currentMovie.setOriginalTitle(title);
                currentMovie.setYear(description);
                currentMovie.setStatus(releaseDate);
                currentMovie.setEpisodeCount(category);
                currentMovie.setGenre(duration);
            } catch (Exception ignored) {
            }
            // When isAutoUpdate is off the loading bar stays visible after the fetch ends.
            if (SiteConfig.isAutoUpdate) {
                loadingBar.setVisibility(View.GONE);
            }
        }
    }
}
