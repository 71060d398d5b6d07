/*
 * Shows the detail screen for one anime: it reads a Movie from the launching intent, fills the
 * header with placeholder text and artwork, then scrapes the movie's web page with Jsoup in a
 * background AsyncTask to get the play link, synopsis, year, duration, category and a list of
 * related titles. The task's worker half writes shared activity fields (episodeUrl, content, year,
 * duration, category), and its UI-thread half reads them to update the views and copy them into
 * movie. Tapping a related item reuses this same activity: it swaps in the new movie, resets those
 * fields and starts a new task. Tapping an episode loads the page at that episode's id. Favorites
 * and watch history live in AnimeDatabase, keyed by the movie's thumbnail value, which is also the
 * URL that gets scraped.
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
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.Episode;
import unnamed.EpisodeAdapter;
import unnamed.ItemClickListener;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.RelatedAdapter;
import unnamed.SiteConfig;
import unnamed.VideoSource;

public class DetailAVNNActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, MenuListener {
    private ImageView poster, background, commentButton, playButton, favoriteButton, backButton;
    private View mainBackground;
    private FontTextView titleText, yearText, categoryText, totalChapText, contentText, moreButtonText;
    private LinearLayout episodeLayout, relatedLayout, adsBannerLayout, adsBannerBottomLayout;
    /**
     * The title on screen. getThumbnail() is used as the page URL and database key, and
     * getDescription() is loaded as the poster image URL.
     */
    private Movie movie;
    private AnimeDatabase favoriteStore;
    private ArrayList<Movie> relatedMovies;
    private ArrayList<Episode> episodes;
    private RecyclerView relatedRecycler, episodeRecycler;
    private RecyclerView.LayoutManager relatedLayoutManager;
    private RelatedAdapter relatedAdapter;
    private EpisodeAdapter episodeAdapter;
    /**
     * Scraped values shared between the worker and UI halves of LoadDetailTask. Each starts as the
     * "updating" text, and the scrape overwrites it only when the page has a match.
     */
    private String episodeUrl, duration, category, year, content, title;
    /**
     * Episode position highlighted in the episode list. It stays 0 until onItemClick sets it.
     */
    private int selectedEpisode;
    /**
     * Whether the synopsis is shown in full. It is toggled by the more button in onClick.
     */
    private boolean  expanded = false;
    private ProgressBar loadingBar;
    /**
     * Mirrors the database's favorite state for movie, so each tap in onClick flips it and adds or
     * removes the matching row.
     */
    private boolean favorite;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_detail_anime);
        // bindViews must run first, because initData, bindListeners and applyNightBackground all
        // use the view fields it assigns.
        bindViews();
        initData();
        bindListeners();
        applyNightBackground();
    }

    private void applyNightBackground() {
        // themeIndex 1 selects the night background colour. Other values keep the layout's default.
        if (SiteConfig.themeIndex == 1) {
            mainBackground.setBackgroundColor(getResources().getColor(R.color.colorDetailNight));
        }
    }

    private void bindViews() {
        poster = findViewById(R.id.imgMovie);
        background = findViewById(R.id.bgMovie);
        mainBackground = findViewById(R.id.bgMain);
        playButton = findViewById(R.id.ivPlay);
        favoriteButton = findViewById(R.id.ivFavorite);
        commentButton = findViewById(R.id.ivComment);
        backButton = findViewById(R.id.ivBack);
        yearText = findViewById(R.id.tvYear);
        moreButtonText = findViewById(R.id.tvMore);
        categoryText = findViewById(R.id.tvCategory);
        totalChapText = findViewById(R.id.tvTotalChap);
        contentText = findViewById(R.id.tvContent);
        loadingBar = findViewById(R.id.pbLoading);
        titleText = findViewById(R.id.titleVideo);
        relatedRecycler = findViewById(R.id.rvRelated);
        relatedLayout = findViewById(R.id.lnRelated);
        episodeLayout = findViewById(R.id.lnEpisode);
        episodeRecycler = findViewById(R.id.rvEpisode);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        adsBannerBottomLayout = findViewById(R.id.lnAdsBannerBottom);
        // Related titles are shown in a 3-column grid, and episodes in a horizontal row. Nested
        // scrolling is off for both lists, so they scroll with the enclosing layout instead of on
        // their own.
        relatedLayoutManager = new GridLayoutManager(this, 3);
        relatedRecycler.setLayoutManager(relatedLayoutManager);
        relatedRecycler.setItemViewCacheSize(0);
        relatedRecycler.setHasFixedSize(true);
        relatedRecycler.setNestedScrollingEnabled(false);
        episodeRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        episodeRecycler.setItemViewCacheSize(0);
        episodeRecycler.setHasFixedSize(true);
        episodeRecycler.setNestedScrollingEnabled(false);
    }

    private void initData() {
        // If the "video" extra is missing, movie stays null. Then the header keeps its
        // placeholders, no scrape is started and only the top banner is shown.
        movie = (Movie) getIntent().getSerializableExtra("video");
        favoriteStore = new AnimeDatabase(this);
        relatedMovies = new ArrayList<>();
        episodes = new ArrayList<>();
        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        // Seeding the fields with the same "updating" text means any label the page lacks still
        // shows that text after showResult copies the fields into the views.
        year = getResources().getString(R.string.updating);
        category = getResources().getString(R.string.updating);
        duration = getResources().getString(R.string.updating);
        content = getResources().getString(R.string.updating);
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        if (movie != null) {
            title = movie.getOriginalTitle();
            titleText.setText(movie.getOriginalTitle());
            // The remote poster is used only when a description URL exists and
            // SiteConfig.isAutoUpdate is set. Otherwise both image views show the bundled default.
            if (!AppUtils.isNullOrEmpty(movie.getDescription()) && SiteConfig.isAutoUpdate) {
                Picasso.get().load(movie.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(poster);
                Picasso.get().load(movie.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(background);
            } else {
                poster.setImageResource(R.drawable.img_default);
                background.setImageResource(R.drawable.img_default);
            }
            if (favoriteStore.isFavorite(movie.getThumbnail())) {
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                favorite = true;
            } else {
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                favorite = false;
            }
            // Scrapes the page at the thumbnail URL. THREAD_POOL_EXECUTOR lets this task run
            // alongside others instead of waiting in AsyncTask's serial queue.
            new LoadDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movie.getThumbnail());
        }
        AppUtils.showAdmobBanner(this, adsBannerLayout);
    }

    private void bindListeners() {
        favoriteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        moreButtonText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            // Watch history stores the current time in milliseconds as a string. An existing entry
            // only gets its date refreshed, while a new entry carries the timestamp in the movie's
            // url field before it is saved.
            if (favoriteStore.isInMovieHistory(movie.getThumbnail())) {
                favoriteStore.updateMovieHistoryDate(movie.getThumbnail(), "" + System.currentTimeMillis());
            } else {
                movie.setUrl("" + System.currentTimeMillis());
                favoriteStore.addMovieHistory(movie);
            }
            // Opens the player with the link last set by a scrape or an episode tap. The play
            // button is visible only when that link starts with "http".
            AppUtils.openPlayer(this, movie, episodeUrl);
        } else if (v == favoriteButton) {
            // Flips the local flag first, so the branch below writes the new state to the database
            // and shows the matching icon and toast.
            favorite = !favorite;
            if (favorite) {
                favoriteStore.addFavorite(movie);
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                AppUtils.showToast(this, "Đã thêm vào danh sách ưa thích");
            } else {
                favoriteStore.removeFavorite(movie.getThumbnail());
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                AppUtils.showToast(this, "Xóa anime này khỏi mục ưa thích");
            }
        } else if (v == commentButton) {
            openComments();
        } else if (v == moreButtonText) {
            expanded = !expanded;
            if (expanded) {
                // 1000 lines acts as "show everything", and collapsing goes back to 4 lines along
                // with the "more" label.
                contentText.setMaxLines(1000);
                moreButtonText.setText(R.string.small_tab_underline);
            } else {
                contentText.setMaxLines(4);
                moreButtonText.setText(R.string.more_tab_underline);
            }
        } else if (v == backButton) {
            finish();
        }
    }

    private void openComments() {
        Intent intent = new Intent(this, CommentAnimeActivity.class);
        intent.putExtra("url", movie.getThumbnail());
        intent.putExtra("title", movie.getOriginalTitle());
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onItemOpenWithView(Movie movie, View poster) {
        // A related title was tapped. The screen is reloaded in place, so every per-movie field
        // and view goes back to its initial state before the new scrape starts.
        this.movie = movie;
        title = movie.getOriginalTitle();
        // showResult appends to relatedMovies, so the old list is cleared here or the previous
        // title's related items would remain.
        relatedMovies.clear();
        // Clearing the link keeps the play button hidden unless the new page supplies its own
        // link.
        episodeUrl = null;
        year = getResources().getString(R.string.updating);
        category = getResources().getString(R.string.updating);
        duration = getResources().getString(R.string.updating);
        content = getResources().getString(R.string.updating);
        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        titleText.setText(movie.getOriginalTitle());
        // Unlike initData, this path loads the poster whenever a description URL exists, without
        // checking SiteConfig.isAutoUpdate.
        if (!AppUtils.isNullOrEmpty(movie.getDescription())) {
            Picasso.get().load(movie.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(this.poster);
            Picasso.get().load(movie.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(this.background);
        } else {
            this.poster.setImageResource(R.drawable.img_default);
            this.background.setImageResource(R.drawable.img_default);
        }
        if (favoriteStore.isFavorite(movie.getThumbnail())) {
            favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
            favorite = true;
        } else {
            favoriteButton.setImageResource(R.drawable.i_btn_love);
            favorite = false;
        }
        new LoadDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movie.getThumbnail());
    }

    @Override
    public void onItemOpen(Movie Movie) {

    }

    @Override
    public void onItemClick(Episode episode, int position) {
        // The tapped episode's id becomes the play link at once. The scrape started below may
        // replace it if that page has its own play link.
        selectedEpisode = position;
        episodeUrl = episode.getId();
        // The adapter exists only after the first showResult, so a tap before then skips the
        // highlight update.
        if (episodeAdapter != null) {
            episodeAdapter.setSelectedPosition(selectedEpisode);
            episodeAdapter.notifyDataSetChanged();
            episodeRecycler.scrollToPosition(selectedEpisode);
        }
        new LoadDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getId());
    }

    class LoadDetailTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Related titles are gathered per task and merged into relatedMovies only on the UI thread
         * in showResult, so the adapter's list is never changed from the worker thread.
         */
        private final ArrayList<Movie> loadedRelated = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading bar appears before any network work and is hidden again at the end of
            // showResult.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchDetails(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showResult(success);
        }

        /**
         * Runs on a worker thread and only fills fields (episodeUrl, content, year, duration,
         * category) and this task's related list, which showResult reads on the UI thread. It returns false
         * when the network check fails or a connection or parse exception is printed, which
         * triggers the offline toast.
         */
        protected Boolean fetchDetails(String... params) {
            try {
                if (!AppUtils.isNetworkAvailable(DetailAVNNActivity.this)) {
                    return false;
                }
                // A connection or HTTP error thrown here is caught below, so the task reports
                // false and no later selector runs.
                Document doc = Jsoup.connect(params[0]).get();
                // Takes the href of the first link inside div.play as the play link. If there is
                // none, the previous value of episodeUrl stays.
                Element elContent = doc.select("div.play a").first();
                if (elContent != null)
                    episodeUrl = elContent.attr("href");
                elContent = doc.select("div.movie-storyline").first();
                if (elContent != null) {
                    content = elContent.text();
                }
                Elements elChilds = doc.select("div.movie-info p");
                // Each info paragraph is checked against all three labels, and only the label text
                // is removed. For example, "Năm 2019" sets year to "2019". If several paragraphs
                // match the same label, the last one wins.
                for (int i = 0; i < elChilds.size(); i++) {
                    String cate = elChilds.get(i).text();
                    if (!AppUtils.isNullOrEmpty(cate) && cate.contains("Năm")) {
                        year = cate.replace("Năm", "").trim();
                    }
                    if (!AppUtils.isNullOrEmpty(cate) && cate.contains("Thời lượng")) {
                        duration = cate.replace("Thời lượng", "").trim();
                    }
                    if (!AppUtils.isNullOrEmpty(cate) && cate.contains("Thể loại")) {
                        category = cate.replace("Thể loại", "").trim();
                    }
                }
                Elements els = doc.select("div.related div.list_movie ul li.item");
                // Every list item produces a Movie, even if it has no title link or image. Such a
                // Movie simply has those fields unset.
                if (els.size() > 0) {
                    for (int i = 0; i < els.size(); i++) {
                        Element elMain = els.get(i).select("h3.title a").first();
                        Movie avnn = new Movie();
                        if (elMain != null) {
                            String link = elMain.attr("href");
                            // Relative links are resolved against the site's base URL
                            if (!link.startsWith("http")) {
                                if (!link.startsWith("/"))
                                    link = "/" + link;
                                link = AppConfig.avnnBaseUrl + link;
                            }
                            avnn.setThumbnail(link);
                            Element elInner = elMain.select("span.title-vie").first();
                            if (elInner != null)
                                avnn.setOriginalTitle(elInner.text());
                        }
                        Element elInner = els.get(i).select("div.thumb img").first();
                        if (elInner != null) {
                            String poster = elInner.attr("src");
                            // When the img has a data-original attribute, its value takes priority
                            // over src as the poster URL.
                            if (elInner.hasAttr("data-original"))
                                poster = elInner.attr("data-original");
                            avnn.setDescription(poster);
                        }
                        elInner = els.get(i).select("div.information div.episodes").first();
                        if (elInner != null)
                            avnn.setGenre(elInner.text());
                        // Each related Movie is tagged with the AVNN source, so later code that
                        // opens it can tell which site it came from.
                        avnn.setSource(VideoSource.AVNN);
                        loadedRelated.add(avnn);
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
            // An exception while updating the views is swallowed here, so the rest of this block
            // is skipped but the loading-bar step after it still runs.
            try {
                // A failed scrape only adds a toast. The views below are still filled with
                // whatever values the fields already hold.
                if (!success) {
                    AppUtils.showToast(DetailAVNNActivity.this, R.string.not_connection_internet);
                }
                // Only an absolute http link enables playback. A missing or relative link hides
                // the button and shows the "updating episode" message instead.
                if (!AppUtils.isNullOrEmpty(episodeUrl) && episodeUrl.startsWith("http")) {
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.GONE);
                    Toast.makeText(DetailAVNNActivity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                }
                relatedMovies.addAll(loadedRelated);
                // A new RelatedAdapter is built over the shared list each time there are related
                // items, and the bottom banner is requested along with it.
                if (relatedMovies.size() > 0) {
                    AppUtils.showAdmobBanner(DetailAVNNActivity.this, adsBannerBottomLayout);
                    relatedLayout.setVisibility(View.VISIBLE);
                    relatedAdapter = new RelatedAdapter(DetailAVNNActivity.this, relatedMovies, DetailAVNNActivity.this);
                    relatedRecycler.setAdapter(relatedAdapter);
                } else {
                    relatedLayout.setVisibility(View.GONE);
                }
                // The episode adapter is created only by the first task to finish. Later tasks
                // leave it as it is, and onItemClick changes its selection directly.
                if (episodeAdapter == null) {
                    episodeAdapter = new EpisodeAdapter(DetailAVNNActivity.this, episodes, DetailAVNNActivity.this, new HashMap<>());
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
                // These fields were filled by fetchDetails on the worker thread, and onPostExecute
                // runs after that work is done, so the values it wrote are visible here.
                categoryText.setText(category);
                yearText.setText(year);
                totalChapText.setText(duration);
                contentText.setText(content);
                titleText.setText(title);
                // Scraped values are written back into movie, so they go with it when it is later
                // passed to addFavorite, addMovieHistory or openPlayer.
                movie.setOriginalTitle(title);
                movie.setYear(content);
                movie.setStatus(year);
                movie.setEpisodeCount(category);
                movie.setGenre(duration);
            } catch (Exception e) {

            }
            if (SiteConfig.isAutoUpdate) {
                loadingBar.setVisibility(View.GONE);
            }
        }
    }
}
