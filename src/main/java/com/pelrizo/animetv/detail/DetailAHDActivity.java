/*
 * Shows the detail screen for one Movie taken from the launching intent under "video", then
 * fetches that movie's web page with Jsoup to fill in its description, release year, status,
 * category, a play link and a grid of related titles. A MovieLoadTask does the fetch and parse in
 * fetchPage on a pool thread, writing into this activity's fields (content, releaseYear, status,
 * category, currentEpisodeUrl) and into its own foundMovies list. showResult then copies those
 * values into the views on the main thread. Tapping a related title reuses the same screen:
 * onItemOpenWithView resets the fields and starts a new task, and onItemClick starts one for a
 * chosen episode. The movie's thumbnail value serves as the page address fetched and as the key
 * for the favorite and history records in AnimeDatabase.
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

import unnamed.AnimeDatabase;
import unnamed.AppUtils;
import unnamed.EpisodeAdapter;
import unnamed.ItemClickListener;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.Episode;
import unnamed.SiteConfig;
import unnamed.VideoSource;
import unnamed.RelatedAdapter;

/**
 * Listens to its own buttons and is also passed as the listener argument to RelatedAdapter and
 * EpisodeAdapter, whose taps arrive in onItemOpenWithView and onItemClick.
 */
public class DetailAHDActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, MenuListener {
    private Movie currentMovie;
    /**
     * These hold the scraped text for the current page and start as the "updating" string, so the
     * views show that placeholder until a fetch supplies a value.
     */
    private String title, content, status;
    /**
     * Index of the highlighted episode, handed to EpisodeAdapter and used to scroll the episode
     * row.
     */
    private int selectedEpisode;
    private ImageView posterImage, backgroundImage, playButton, favoriteButton, commentButton, backButton;
    private FontTextView yearText, categoryText, chapterText, contentText, titleText, moreButton;
    private ProgressBar loadingBar;
    private AnimeDatabase favoriteStore;
    /**
     * isFavorite mirrors whether the current thumbnail is stored as a favorite, and isMoreExpanded
     * tracks whether the description is shown in full.
     */
    private boolean isFavorite,isMoreExpanded = false;
    private View backgroundLayout;
    private String releaseYear, category;
    /**
     * Set either from the page's "div.watch a" link or from a tapped episode's id, reset to null
     * when another movie is opened, and passed to the player.
     */
    private String currentEpisodeUrl;
    private RecyclerView relatedRecycler, episodeRecycler;
    /**
     * Backs RelatedAdapter; it is cleared when another movie is opened and appended to in
     * showResult.
     */
    private ArrayList<Movie> relatedMovies;
    private ArrayList<Episode> episodes;
    private RelatedAdapter relatedAdapter;
    private EpisodeAdapter episodeAdapter;
    private RecyclerView.LayoutManager relatedLayoutManager;
    private LinearLayout adsBanner,adsBannerBottom,episodeContainer,relatedContainer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the display mode is in place when the layout is inflated.
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_detail_anime);

        // Views must be bound before loadMovieData, which writes placeholders into them and starts
        // a task that later reads them.
        bindViews();
        loadMovieData();
        setListeners();
        applyTheme();
    }

    private void applyTheme() {
        if (SiteConfig.themeIndex == 1) {
            backgroundLayout.setBackgroundColor(getResources().getColor(R.color.colorDetailNight));
        }
    }

    private void bindViews() {
        posterImage = (ImageView) findViewById(R.id.imgMovie);
        backgroundImage = (ImageView) findViewById(R.id.bgMovie);
        backgroundLayout = findViewById(R.id.bgMain);

        playButton = (ImageView) findViewById(R.id.ivPlay);
        favoriteButton = (ImageView) findViewById(R.id.ivFavorite);
        commentButton = (ImageView) findViewById(R.id.ivComment);
        backButton = (ImageView) findViewById(R.id.ivBack);

        yearText = (FontTextView) findViewById(R.id.tvYear);
        moreButton = (FontTextView) findViewById(R.id.tvMore);
        categoryText = (FontTextView) findViewById(R.id.tvCategory);
        chapterText = (FontTextView) findViewById(R.id.tvTotalChap);
        contentText = (FontTextView) findViewById(R.id.tvContent);

        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        titleText = (FontTextView) findViewById(R.id.titleVideo);

        relatedRecycler = (RecyclerView) findViewById(R.id.rvRelated);
        relatedContainer = (LinearLayout) findViewById(R.id.lnRelated);
        episodeContainer = (LinearLayout) findViewById(R.id.lnEpisode);
        episodeRecycler = (RecyclerView) findViewById(R.id.rvEpisode);
        adsBanner = (LinearLayout) findViewById(R.id.lnAdsBanner);
        adsBannerBottom = (LinearLayout) findViewById(R.id.lnAdsBannerBottom);

        // Related titles are laid out three per row.
        relatedLayoutManager = new GridLayoutManager(this, 3);
        relatedRecycler.setLayoutManager(relatedLayoutManager);
        relatedRecycler.setItemViewCacheSize(0);
        relatedRecycler.setHasFixedSize(true);
        // Nested scrolling is off so these lists move with the enclosing page instead of scrolling
        // on their own.
        relatedRecycler.setNestedScrollingEnabled(false);

        episodeRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        episodeRecycler.setItemViewCacheSize(0);
        episodeRecycler.setHasFixedSize(true);
        episodeRecycler.setNestedScrollingEnabled(false);
    }

    private void loadMovieData() {
        // If the extra is missing, currentMovie stays null, and only the placeholders and the top
        // banner are shown.
        currentMovie = (Movie) getIntent().getSerializableExtra("video");
        favoriteStore = new AnimeDatabase(this);

        relatedMovies = new ArrayList<>();
        episodes = new ArrayList<>();

        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);

        releaseYear = getResources().getString(R.string.updating);
        category = getResources().getString(R.string.updating);
        status = getResources().getString(R.string.updating);
        content = getResources().getString(R.string.updating);

        // The play button stays hidden until showResult finds a usable link.
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        if (currentMovie != null) {
            title = currentMovie.getOriginalTitle();
            titleText.setText(currentMovie.getOriginalTitle());

            // The description value is used as the image address. It is loaded only when it is
            // non-empty and SiteConfig.isAutoUpdate is on; otherwise both images show the default
            // drawable.
            if (!AppUtils.isNullOrEmpty(currentMovie.getDescription()) && SiteConfig.isAutoUpdate) {
                Picasso.get()
                        .load(currentMovie.getDescription())
                        .placeholder(R.drawable.img_default)
                        .error(R.drawable.img_default)
                        .fit()
                        .centerCrop()
                        .into(posterImage);

                Picasso.get()
                        .load(currentMovie.getDescription())
                        .placeholder(R.drawable.img_default)
                        .error(R.drawable.img_default)
                        .fit()
                        .centerCrop()
                        .into(backgroundImage);
            } else {
                posterImage.setImageResource(R.drawable.img_default);
                backgroundImage.setImageResource(R.drawable.img_default);
            }

            // The thumbnail is the favorite key and is also the page address fetched just below.
            if (favoriteStore.isFavorite(currentMovie.getThumbnail())) {
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                isFavorite = true;
            } else {
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                isFavorite = false;
            }

            MovieLoadTask parseTask = new MovieLoadTask();
            // Uses the shared thread pool rather than the default serial executor, so a new load
            // does not wait behind an earlier one.
            parseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentMovie.getThumbnail()});
        }

        AppUtils.showAdmobBanner(this, adsBanner);
    }

    private void setListeners() {
        favoriteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == playButton) {
            // A movie already in history only has its date refreshed, so repeated plays keep one
            // entry.
            if (favoriteStore.isInMovieHistory(currentMovie.getThumbnail())) {
                favoriteStore.updateMovieHistoryDate(currentMovie.getThumbnail(), System.currentTimeMillis() + "");
            } else {
                // Before the first history insert, the current time in milliseconds, as a string,
                // is stored through setUrl.
                currentMovie.setUrl(System.currentTimeMillis() + "");
                favoriteStore.addMovieHistory(currentMovie);
            }
            AppUtils.openPlayer(this, currentMovie, currentEpisodeUrl);
        } else if (view == favoriteButton) {
            // The flag flips first, and the new value decides whether the movie is added or
            // removed. A second tap therefore undoes the first.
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
        } else if (view == commentButton) {
            openComments();
        } else if (view == moreButton) {
            isMoreExpanded = !isMoreExpanded;
            if (isMoreExpanded) {
                // 1000 lines acts as no limit. Tapping once shows the full description, and
                // tapping again cuts it back to 4 lines.
                contentText.setMaxLines(1000);
                moreButton.setText(R.string.small_tab_underline);
            } else {
                contentText.setMaxLines(4);
                moreButton.setText(R.string.more_tab_underline);
            }
        } else if (view == backButton) {
            finish();
        }
    }

    private void openComments() {
        Intent commentIntent = new Intent(this, CommentAnimeActivity.class);
        // The comment screen gets the same page address that keys this movie elsewhere.
        commentIntent.putExtra("url", currentMovie.getThumbnail());
        commentIntent.putExtra("title", currentMovie.getOriginalTitle());
        startActivity(commentIntent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onItemOpenWithView(Movie movie, View view) {
        // Opening a related title turns this screen into that title's detail view without starting
        // a new activity.
        currentMovie = movie;

        relatedMovies.clear();
        releaseYear = getResources().getString(R.string.updating);
        category = getResources().getString(R.string.updating);
        status = getResources().getString(R.string.updating);
        content = getResources().getString(R.string.updating);
        // Clearing the link keeps the play button from opening the previous movie's video while
        // the new page loads.
        currentEpisodeUrl = null;
        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        chapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);

        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        title = movie.getOriginalTitle();
        titleText.setText(movie.getOriginalTitle());

        // Unlike the first load, images load here whenever the description is non-empty,
        // regardless of SiteConfig.isAutoUpdate.
        if (!AppUtils.isNullOrEmpty(movie.getDescription())) {
            Picasso.get()
                    .load(movie.getDescription())
                    .placeholder(R.drawable.img_default)
                    .error(R.drawable.img_default)
                    .fit()
                    .centerCrop()
                    .into(posterImage);

            Picasso.get()
                    .load(movie.getDescription())
                    .placeholder(R.drawable.img_default)
                    .error(R.drawable.img_default)
                    .fit()
                    .centerCrop()
                    .into(backgroundImage);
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

        MovieLoadTask parseTask = new MovieLoadTask();
        parseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{movie.getThumbnail()});
    }

    @Override
    public void onItemClick(Episode episode, int position) {
        // The episode id serves both as the link to play and as the page to fetch next.
        selectedEpisode = position;
        currentEpisodeUrl = episode.getId();

        // The adapter is null until the first showResult has run, so highlighting is skipped
        // before then.
        if (episodeAdapter != null) {
            episodeAdapter.setSelectedPosition(selectedEpisode);
            episodeAdapter.notifyDataSetChanged();
            episodeRecycler.scrollToPosition(selectedEpisode);
        }

        MovieLoadTask parseTask = new MovieLoadTask();
        // Fetches the episode's own page. A "div.watch a" link found there replaces
        // currentEpisodeUrl, and the info fields are refreshed from that page.
        parseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{episode.getId()});
    }

    @Override
    public void onItemOpen(Movie movie) {
    }

    class MovieLoadTask extends AsyncTask {
        /**
         * Each task collects its own related titles, so a new load starts from an empty list.
         */
        private final ArrayList<Movie> foundMovies = new ArrayList<>();

        private MovieLoadTask() {
        }

        // The task is started with a String[] so the raw parameters can be cast back
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean produced by fetchPage.
            showResult((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before fetchPage starts, so the spinner shows for the whole
            // fetch.
            loadingBar.setVisibility(View.VISIBLE);
        }

        protected Boolean fetchPage(String... params) {
            try {
                // Returns false when there is no network or an exception during fetch or parsing
                // is printed, so the no-connection toast appears for each.
                if (!AppUtils.isNetworkAvailable(DetailAHDActivity.this)) {
                    return false;
                }

                // params[0] is the page address. A failed request throws, which the catch turns
                // into false.
                Document document = Jsoup.connect(params[0]).get();

                Element episodeLink = document.select("div.watch a").first();
                if (episodeLink != null) {
                    // The href is kept exactly as written on the page, so it may be relative.
                    // showResult only accepts values starting with "http".
                    currentEpisodeUrl = episodeLink.attr("href");
                }

                // Lấy mô tả
                Element descElement = document.select("div.info-film-text div.block-body p").first();
                // Only the first matching paragraph is used. If none exists, content keeps its
                // earlier value, such as the placeholder.
                if (descElement != null) {
                    content = descElement.text();
                }

                // Lấy thông tin
                Elements infoKeys = document.select("div.info-film dl dt");
                Elements infoValues = document.select("div.info-film dl dd");

                // Each label (dt) is paired with the value (dd) at the same index. If there are
                // fewer values than labels, get(i) throws and the task returns false, but fields
                // already set are kept.
                for (int i = 0; i < infoKeys.size(); i++) {
                    String key = infoKeys.get(i).text();
                    // Labels are matched with contains, and a later matching row overwrites an
                    // earlier one.
                    if (!AppUtils.isNullOrEmpty(key) && key.contains("Năm phát hành")) {
                        releaseYear = infoValues.get(i).text().trim();
                    }
                    if (!AppUtils.isNullOrEmpty(key) && key.contains("Status")) {
                        status = infoValues.get(i).text().trim();
                    }
                    if (!AppUtils.isNullOrEmpty(key) && key.contains("Thể loại")) {
                        category = infoValues.get(i).text().trim();
                    }
                }

                // Lấy anime liên quan
                Elements relatedItems = document.select("div.list-film div.item");
                // Every item becomes a Movie, even when its link, image, status or name is
                // missing, so those fields may stay unset.
                for (Element item : relatedItems) {
                    Movie relatedMovie = new Movie();

                    Element linkElement = item.select("a.poster").first();
                    if (linkElement != null) {
                        // The related title's link goes into the thumbnail, which is the value a
                        // later onItemOpenWithView fetches.
                        relatedMovie.setThumbnail(linkElement.attr("href"));

                        Element imgElement = linkElement.select("img").first();
                        if (imgElement != null) {
                            relatedMovie.setDescription(imgElement.attr("src"));
                        }
                    }

                    Element statusElement = item.select(".status").first();
                    if (statusElement != null) {
                        // For a badge such as "Tập 12 Vietsub", lower-casing and removing
                        // "vietsub" and "full" gives "tập 12". A badge with no digit, such as
                        // "Full HD", becomes "HD".
                        if (AppUtils.containsDigit(statusElement.text())) {
                            relatedMovie.setGenre(statusElement.text().toLowerCase().replace("vietsub", "").replace("full", "").trim());
                        } else {
                            relatedMovie.setGenre("HD");
                        }
                    }

                    Element titleElement = item.select("a.name").first();
                    if (titleElement != null) {
                        relatedMovie.setOriginalTitle(titleElement.text());
                    }

                    relatedMovie.setSource(VideoSource.AHD);
                    foundMovies.add(relatedMovie);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        protected void showResult(Boolean result) {
            // Calls AsyncTask's own onPostExecute, because this method stands in for it.
            super.onPostExecute(result);
            try {
                // A false result only adds a toast. The rest still applies whatever fields were
                // filled before the failure.
                if (!result) {
                    AppUtils.showToast(DetailAHDActivity.this, R.string.not_connection_internet);
                }

                // The play button appears only for a non-empty absolute link while auto-update is
                // on. For example, "/xem/tap-1" keeps it hidden and shows the episode-updating
                // toast.
                if (AppUtils.isNullOrEmpty(currentEpisodeUrl) || !currentEpisodeUrl.startsWith("http") || !SiteConfig.isAutoUpdate) {
                    playButton.setVisibility(View.GONE);
                    Toast.makeText(DetailAHDActivity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }

                // Found titles are appended to the shared list the adapter is built over.
                relatedMovies.addAll(foundMovies);
                if (relatedMovies.size() > 0) {
                    // The bottom banner is requested only when there are related titles to show.
                    AppUtils.showAdmobBottomBanner(DetailAHDActivity.this, adsBannerBottom);

                    relatedContainer.setVisibility(View.VISIBLE);
                    relatedAdapter = new RelatedAdapter(DetailAHDActivity.this, relatedMovies, DetailAHDActivity.this);
                    relatedRecycler.setAdapter(relatedAdapter);
                } else {
                    relatedContainer.setVisibility(View.GONE);
                }

                // The episode adapter is built once, on the first result. Later selections update
                // it from onItemClick instead.
                if (episodeAdapter == null) {
                    episodeAdapter = new EpisodeAdapter(DetailAHDActivity.this, episodes, DetailAHDActivity.this, new HashMap<>());
                    episodeRecycler.setAdapter(episodeAdapter);

                    episodeAdapter.setSelectedPosition(selectedEpisode);
                    episodeAdapter.notifyDataSetChanged();
                    episodeRecycler.scrollToPosition(selectedEpisode);

                    if (episodes.size() > 0) {
                        episodeContainer.setVisibility(View.VISIBLE);
                    } else {
                        episodeContainer.setVisibility(View.GONE);
                    }
                }

                // Views take the fields, which hold either the scraped values or the "updating"
                // placeholders.
                categoryText.setText(category);
                yearText.setText(releaseYear);
                chapterText.setText(status);
                contentText.setText(content);
                titleText.setText(title);

                // The scraped values are written back onto currentMovie, the object the play and
                // favorite handlers later store.
                currentMovie.setOriginalTitle(title);
                currentMovie.setYear(content);
                currentMovie.setStatus(releaseYear);
                currentMovie.setEpisodeCount(category);
                currentMovie.setGenre(status);
            } catch (Exception e) {
            }

            // The loading bar is hidden only when SiteConfig.isAutoUpdate is on.
            if (SiteConfig.isAutoUpdate) {
                loadingBar.setVisibility(View.GONE);
            }
        }
    }
}
