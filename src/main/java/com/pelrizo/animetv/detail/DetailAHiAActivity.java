/*
 * Shows the detail screen for one video: a Movie arrives in the launching intent, placeholder text
 * fills the screen, and a background Jsoup task fetches the video's page to parse genre, duration,
 * release year, description, a play link and related items. Opening a related item resets the
 * screen and runs the same load for that item, and clicking an episode runs it again on the
 * episode's source URL. Fields such as episodeUrl, genre, description and relatedVideos are shared
 * between the activity and every DetailLoadTask, and only the most recently started task applies
 * its results. Pressing play records history, then hands the parsed link to the player.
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
import unnamed.Episode;
import unnamed.ItemClickListener;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.RelatedAdapter;
import unnamed.SiteConfig;
import unnamed.VideoSource;

/**
 * Acts as click listener for its own buttons and as item listener for the related and episode
 * adapters, so taps in those lists call back into onItemOpenWithView and onItemClick here.
 */
public class DetailAHiAActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, MenuListener {
    private Movie currentVideo;
    private AnimeDatabase favoriteStore;
    private boolean isFavorite;
    /**
     * Toggled by moreText; when false after a toggle the description is cut to 4 lines, when true
     * it is effectively unlimited.
     */
    private boolean isExpanded = false;
    private ImageView posterImage, backgroundImage, playButton, favoriteButton, commentButton, backButton;
    private LinearLayout topAdsBanner, bottomAdsBanner;
    private FontTextView titleText, yearText, categoryText, totalChapterText, contentText, moreText;
    private View mainBackground;
    private ProgressBar loadingBar;
    private ArrayList<Movie> relatedVideos;
    private ArrayList<Episode> episodes;
    private RecyclerView relatedRecycler;
    private RecyclerView.LayoutManager relatedLayoutManager;
    private RelatedAdapter relatedAdapter;
    private LinearLayout relatedLayout, episodeLayout;
    private EpisodeAdapter episodeAdapter;
    /**
     * The string fields are written by the background parse and read on the main thread in
     * showResult; episodeUrl is also set by episode clicks and cleared when a related item opens.
     */
    private String title, description, releaseYear, genre, duration, episodeUrl;
    /**
     * Defaults to 0, so the first episode is selected when the adapter is first built.
     */
    private int selectedEpisode;
    private RecyclerView episodeRecycler;
    /**
     * Set in onPreExecute so that only the task started last may update the UI in onPostExecute.
     */
    private DetailLoadTask latestTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_detail_anime);

        // bindViews must run first because setupContent and setupListeners use the view fields it
        // assigns, and setupContent starts the first load.
        bindViews();
        setupContent();
        setupListeners();

        applyNightTheme();
    }

    private void applyNightTheme() {
        // The night background is applied only when SiteConfig.themeIndex is 1. Otherwise the
        // layout's own background stays.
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
        yearText = findViewById(R.id.tvYear);
        moreText = findViewById(R.id.tvMore);
        categoryText = findViewById(R.id.tvCategory);
        totalChapterText = findViewById(R.id.tvTotalChap);
        contentText = findViewById(R.id.tvContent);
        loadingBar = findViewById(R.id.pbLoading);
        titleText = findViewById(R.id.titleVideo);
        relatedRecycler = findViewById(R.id.rvRelated);
        relatedLayout = findViewById(R.id.lnRelated);
        episodeLayout = findViewById(R.id.lnEpisode);
        episodeRecycler = findViewById(R.id.rvEpisode);
        topAdsBanner = findViewById(R.id.lnAdsBanner);
        bottomAdsBanner = findViewById(R.id.lnAdsBannerBottom);

        // Related items show in a three-column grid.
        relatedLayoutManager = new GridLayoutManager(this, 3);
        relatedRecycler.setLayoutManager(relatedLayoutManager);
        // No offscreen view cache; the list does not scroll on its own and leaves scrolling to its
        // parent.
        relatedRecycler.setItemViewCacheSize(0);
        relatedRecycler.setHasFixedSize(true);
        relatedRecycler.setNestedScrollingEnabled(false);

        // Episodes show as a single horizontal row.
        episodeRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        episodeRecycler.setItemViewCacheSize(0);
        episodeRecycler.setHasFixedSize(true);
        episodeRecycler.setNestedScrollingEnabled(false);
    }

    private void setupContent() {
        // If the "video" extra is missing, currentVideo stays null and the image, favorite check
        // and page load are all skipped.
        currentVideo = (Movie) getIntent().getSerializableExtra("video");
        favoriteStore = new AnimeDatabase(this);
        relatedVideos = new ArrayList<>();
        episodes = new ArrayList<>();

        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        // Seeding the strings with the same placeholder means showResult displays "updating" for
        // any field the parse does not find.
        releaseYear = getResources().getString(R.string.updating);
        genre = getResources().getString(R.string.updating);
        duration = getResources().getString(R.string.updating);
        description = getResources().getString(R.string.updating);

        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        if (currentVideo != null) {
            title = currentVideo.getOriginalTitle();
            titleText.setText(currentVideo.getOriginalTitle());
            // The image URL is taken from getDescription and loaded only when auto update is on;
            // otherwise both image views get the default drawable.
            if (!AppUtils.isNullOrEmpty(currentVideo.getDescription()) && SiteConfig.isAutoUpdate) {
                Picasso.get().load(currentVideo.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(posterImage);
                Picasso.get().load(currentVideo.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(backgroundImage);
            } else {
                posterImage.setImageResource(R.drawable.img_default);
                backgroundImage.setImageResource(R.drawable.img_default);
            }

            // Favorites are keyed by getThumbnail, the same value used as the page URL for the
            // load.
            if (favoriteStore.isFavorite(currentVideo.getThumbnail())) {
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                isFavorite = true;
            } else {
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                isFavorite = false;
            }
            // THREAD_POOL_EXECUTOR lets several loads run in parallel rather than one after
            // another, which is why latestTask decides whose result is shown.
            new DetailLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentVideo.getThumbnail());
        }
        AppUtils.showAdmobBanner(this, topAdsBanner);
    }

    private void setupListeners() {
        favoriteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        moreText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == playButton) {
            // History is keyed by getThumbnail; an existing entry only gets its date refreshed,
            // while a new entry carries the current millisecond time as a string in its url field
            // before it is added.
            if (favoriteStore.isInMovieHistory(currentVideo.getThumbnail())) {
                favoriteStore.updateMovieHistoryDate(currentVideo.getThumbnail(), System.currentTimeMillis() + "");
            } else {
                currentVideo.setUrl(System.currentTimeMillis() + "");
                favoriteStore.addMovieHistory(currentVideo);
            }
            // The play button is visible only when episodeUrl starts with "http", so the player
            // normally receives a full link here.
            AppUtils.openPlayer(this, currentVideo, episodeUrl);
        } else if (view == favoriteButton) {
            // The flag flips first, and the new state decides whether the video is added to or
            // removed from the store.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoriteStore.addFavorite(currentVideo);
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                AppUtils.showToast(this, "Đã thêm vào danh sách ưa thích");
            } else {
                favoriteStore.removeFavorite(currentVideo.getThumbnail());
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                AppUtils.showToast(this, "Xóa anime này khỏi mục ưa thích");
            }
        } else if (view == commentButton) {
            openComments();
        } else if (view == moreText) {
            // 1000 lines acts as no limit; collapsing goes back to 4 lines and the link text
            // switches accordingly.
            isExpanded = !isExpanded;
            if (isExpanded) {
                contentText.setMaxLines(1000);
                moreText.setText(R.string.small_tab_underline);
            } else {
                contentText.setMaxLines(4);
                moreText.setText(R.string.more_tab_underline);
            }
        } else if (view == backButton) {
            finish();
        }
    }

    private void openComments() {
        Intent intent = new Intent(this, CommentAnimeActivity.class);
        // The comment screen gets the page URL and original title of the video currently shown.
        intent.putExtra("url", currentVideo.getThumbnail());
        intent.putExtra("title", currentVideo.getOriginalTitle());
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onItemOpen(Movie item) {
    }

    @Override
    public void onItemOpenWithView(Movie item, View sharedView) {
        // Resets the screen the same way setupContent does, but also empties relatedVideos so the
        // new page's related items replace the old ones.
        currentVideo = item;
        relatedVideos.clear();
        // Cleared so a link from the previous page cannot enable play if the new page has none.
        episodeUrl = null;
        releaseYear = getResources().getString(R.string.updating);
        genre = getResources().getString(R.string.updating);
        duration = getResources().getString(R.string.updating);
        description = getResources().getString(R.string.updating);
        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        title = item.getOriginalTitle();
        titleText.setText(item.getOriginalTitle());

        // Unlike setupContent, this path loads the image whenever a URL is present, without
        // checking auto update.
        if (!AppUtils.isNullOrEmpty(item.getDescription())) {
            Picasso.get().load(item.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(posterImage);
            Picasso.get().load(item.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(backgroundImage);
        } else {
            posterImage.setImageResource(R.drawable.img_default);
            backgroundImage.setImageResource(R.drawable.img_default);
        }

        if (favoriteStore.isFavorite(item.getThumbnail())) {
            favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
            isFavorite = true;
        } else {
            favoriteButton.setImageResource(R.drawable.i_btn_love);
            isFavorite = false;
        }
        // Starts a fresh load of the new item's page; it becomes latestTask, so any older task
        // still running is ignored when it finishes.
        new DetailLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getThumbnail());
    }

    @Override
    public void onItemClick(Episode item, int position) {
        // Updates the highlighted episode and scrolls to it, then parses the episode's source URL
        // as a page with the same task.
        selectedEpisode = position;
        episodeUrl = item.getSourceUrl();
        if (episodeAdapter != null) {
            episodeAdapter.setSelectedPosition(selectedEpisode);
            episodeAdapter.notifyDataSetChanged();
            episodeRecycler.scrollToPosition(selectedEpisode);
        }
        new DetailLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getSourceUrl());
    }

    class DetailLoadTask extends AsyncTask<String, String, Boolean> {
        /**
         * Related items are collected here on the background thread and merged into relatedVideos
         * only in onPostExecute, so the shared list is changed on the main thread.
         */
        private final ArrayList<Movie> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            // onPreExecute runs on the main thread as each task starts, so the last task started
            // owns latestTask.
            latestTask = this;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return loadDetails(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Example: open related item A, then B; if A finishes after B has started, A returns
            // here and its results are dropped.
            if (this != latestTask) return;
            relatedVideos.addAll(loaded);
            showResult(success);
        }

        protected Boolean loadDetails(String... params) {
            try {
                // No network returns false, which makes showResult show the
                // no-connection toast.
                if (!AppUtils.isNetworkAvailable(DetailAHiAActivity.this)) {
                    return false;
                }

                // params[0] is the page URL; a failed fetch throws and is caught below, giving
                // false.
                Document document = Jsoup.connect(params[0]).get();
                // Only the first matching info block is used; the play link, metadata and related
                // items are all read from it.
                Element infoSection = document.select("#page-info .info").first();

                if (infoSection != null) {
                    Element episodeLink = infoSection.select("div.poster a.btn").first();
                    if (episodeLink != null) {
                        // The href is stored as given; showResult hides play unless it starts with
                        // "http".
                        episodeUrl = episodeLink.attr("href");
                    }

                    // Metadata rows: index 3 is the genre, 5 the duration, 6 the release year
                    Elements metaItems = infoSection.select("div.col2 dl dd");
                    // Size checks guard each index and strip the row's label prefix; with 5 rows
                    // (indexes 0 to 4) only the genre is set, and duration and year keep their
                    // earlier values.
                    if (metaItems.size() > 3) genre = metaItems.get(3).text().replace("Thể loại:", "");
                    if (metaItems.size() > 5) duration = metaItems.get(5).text().replace("Thời lượng:", "");
                    if (metaItems.size() > 6) releaseYear = metaItems.get(6).text().replace("Năm phát hành:", "");
                }

                // The description is the first paragraph in the details content, looked up in the
                // whole document rather than the info block.
                Element descriptionElement = document.select("#details .entry-content p").first();
                if (descriptionElement != null) {
                    description = descriptionElement.text();
                }

                // With no info block there are no related items, and an empty Elements skips the
                // loop.
                Elements relatedItems = infoSection != null ? infoSection.select("div.related-posts div.section-content div.item-post") : new Elements();
                if (relatedItems.size() > 0) {
                    for (int i = 0; i < relatedItems.size(); i++) {
                        Element linkElement = relatedItems.get(i).select("a").first();
                        Movie relatedMovie = new Movie();
                        // An item without a link gets no page URL or image but is still added to
                        // the list.
                        if (linkElement != null) {
                            relatedMovie.setThumbnail(linkElement.attr("href"));
                            Element imgElement = linkElement.select("img").first();
                            if (imgElement != null) {
                                relatedMovie.setDescription(imgElement.attr("src"));
                            }
                        }

                        Element titleElement = relatedItems.get(i).select(".data h2.entry-title").first();
                        if (titleElement != null) relatedMovie.setOriginalTitle(titleElement.text());

                        Element durationElement = relatedItems.get(i).select(".data .thoiluong").first();
                        // The episode-count text, with its label word removed, is stored through
                        // setGenre.
                        if (durationElement != null) relatedMovie.setGenre(durationElement.text().replace("Tập", ""));

                        // Marks each related item with the source used here, so later opens know
                        // which site it came from.
                        relatedMovie.setSource(VideoSource.AHiA);
                        loaded.add(relatedMovie);
                    }
                }
            } catch (Exception e) {
                // Any failure in fetching or parsing returns false; fields already assigned before
                // the failure keep their new values.
                e.printStackTrace();
                return false;
            }
            // Only a fetch and parse that complete reach here and report true.
            return true;
        }

        protected void showResult(Boolean success) {
            super.onPostExecute(success);
            try {
                // A false result shows the no-connection toast whether the cause was the network
                // or a parse error.
                if (!success) {
                    AppUtils.showToast(DetailAHiAActivity.this, R.string.not_connection_internet);
                }

                // Play stays hidden, with an update toast, when the link is missing, relative (for
                // example "/tap-1" fails the "http" check) or auto update is off.
                if (AppUtils.isNullOrEmpty(episodeUrl) || !episodeUrl.startsWith("http") || !SiteConfig.isAutoUpdate) {
                    playButton.setVisibility(View.GONE);
                    Toast.makeText(DetailAHiAActivity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }

                // The bottom banner and related section appear only when items were found; a new
                // adapter is built on every result.
                if (relatedVideos.size() > 0) {
                    AppUtils.showAdmobBottomBanner(DetailAHiAActivity.this, bottomAdsBanner);
                    relatedLayout.setVisibility(View.VISIBLE);
                    relatedAdapter = new RelatedAdapter(DetailAHiAActivity.this, relatedVideos, DetailAHiAActivity.this);
                    relatedRecycler.setAdapter(relatedAdapter);
                } else {
                    relatedLayout.setVisibility(View.GONE);
                }

                // The episode adapter is built only once, so the episode row's visibility is
                // decided only on the first result.
                if (episodeAdapter == null) {
                    episodeAdapter = new EpisodeAdapter(DetailAHiAActivity.this, episodes, DetailAHiAActivity.this, new HashMap<>());
                    episodeRecycler.setAdapter(episodeAdapter);
                    episodeAdapter.setSelectedPosition(selectedEpisode);
                    episodeAdapter.notifyDataSetChanged();
                    episodeRecycler.scrollToPosition(selectedEpisode);
                    if (episodes.size() > 0) {
                        episodeLayout.setVisibility(View.VISIBLE);
                    } else {
                        episodeLayout.setVisibility(View.GONE);
                    }
                }

                // Shows the parsed values, or the placeholders seeded earlier when nothing was
                // parsed.
                categoryText.setText(genre);
                yearText.setText(releaseYear);
                totalChapterText.setText(duration);
                contentText.setText(description);
                titleText.setText(title);

                // Copies the shown strings onto currentVideo through these setters, so later
                // favorite or history saves carry them.
                currentVideo.setOriginalTitle(title);
                currentVideo.setYear(description);
                currentVideo.setStatus(releaseYear);
                currentVideo.setEpisodeCount(genre);
                currentVideo.setGenre(duration);
            } catch (Exception ignored) {
            }
            // The spinner is hidden only when auto update is on; otherwise it stays visible after
            // the load.
            if (SiteConfig.isAutoUpdate) loadingBar.setVisibility(View.GONE);
        }
    }
}
