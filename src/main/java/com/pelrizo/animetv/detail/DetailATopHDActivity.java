/*
 * Shows the detail screen for one anime title. The Movie passed in the "video" intent extra
 * supplies the title, the artwork and the page URL, and a background DetailFetchTask downloads
 * that page with Jsoup to fill in category, duration, air date, description, the episode list and
 * related titles. onCreate binds views, sets placeholders and starts the first fetch. Tapping a
 * related title or an episode starts another fetch through startFetch, which cancels the previous
 * task. Fields such as watchUrl, selectedEpisode, episodes and relatedMovies are shared between
 * the click handlers and the task's onPostExecute, which runs on the main thread.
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
import unnamed.Episode;
import unnamed.EpisodeAdapter;
import unnamed.ItemClickListener;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.RelatedAdapter;
import unnamed.SiteConfig;
import unnamed.VideoSource;

public class DetailATopHDActivity extends AppCompatActivity implements View.OnClickListener,
        ItemClickListener, MenuListener {
    private ImageView posterImage, backgroundImage, commentButton, playButton, favoriteButton, backButton;
    private View backgroundMain;
    private LinearLayout adsBannerTop, adsBannerBottom;
    /**
     * Local store for favorites and watch history, keyed by movie.getThumbnail(), the same value
     * that is used as the detail page URL.
     */
    private AnimeDatabase favoriteStore;
    /**
     * Link handed to the player; it comes from the page's watch button or from a tapped episode's
     * id, and onPostExecute uses it to decide whether the play button shows.
     */
    private String watchUrl;
    /**
     * Values shown in the info rows; they are reset to the "updating" string for each new title
     * and replaced only by non-null fetched values.
     */
    private String title, description, category, airDate, duration;
    private FontTextView titleText, yearText, categoryText, totalChapText, contentText, moreButton;
    private boolean isFavorite;
    private Movie movie;
    private RecyclerView relatedRecycler;
    private RelatedAdapter relatedAdapter;
    private RecyclerView.LayoutManager relatedLayoutManager;
    private ArrayList<Movie> relatedMovies;
    /**
     * Collapsed shows 4 lines of the description, and expanded allows 1000, which in practice
     * shows all of it.
     */
    private boolean isContentExpanded = false;
    private LinearLayout relatedLayout, episodeLayout;
    private ProgressBar loadingBar;
    private ArrayList<Episode> episodes;
    private EpisodeAdapter episodeAdapter;
    private RecyclerView episodeRecycler;
    /**
     * Position in episodes of the highlighted episode; it is taken from the page's "active" link
     * when there is one and is otherwise left as it was.
     */
    private int selectedEpisode;
    /**
     * The latest fetch, kept so startFetch can cancel it before starting the next one.
     */
    private DetailFetchTask fetchTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_detail_anime);
        // Views must be bound before loadMovieData writes placeholders into them, and listeners
        // are attached only once the views exist.
        bindViews();
        loadMovieData();
        setListeners();
        applyNightMode();
    }

    private void applyNightMode() {
        // A themeIndex of 1 selects the night background; any other value keeps the layout's
        // colour.
        if (SiteConfig.themeIndex == 1) {
            backgroundMain.setBackgroundColor(getResources().getColor(R.color.colorDetailNight));
        }
    }

    private void bindViews() {
        posterImage = findViewById(R.id.imgMovie);
        backgroundImage = findViewById(R.id.bgMovie);
        backgroundMain = findViewById(R.id.bgMain);
        playButton = findViewById(R.id.ivPlay);
        favoriteButton = findViewById(R.id.ivFavorite);
        commentButton = findViewById(R.id.ivComment);
        backButton = findViewById(R.id.ivBack);
        yearText = findViewById(R.id.tvYear);
        moreButton = findViewById(R.id.tvMore);
        categoryText = findViewById(R.id.tvCategory);
        totalChapText = findViewById(R.id.tvTotalChap);
        contentText = findViewById(R.id.tvContent);
        loadingBar = findViewById(R.id.pbLoading);
        titleText = findViewById(R.id.titleVideo);
        relatedRecycler = findViewById(R.id.rvRelated);
        relatedLayout = findViewById(R.id.lnRelated);
        episodeLayout = findViewById(R.id.lnEpisode);
        episodeRecycler = findViewById(R.id.rvEpisode);
        adsBannerTop = findViewById(R.id.lnAdsBanner);
        adsBannerBottom = findViewById(R.id.lnAdsBannerBottom);
        // Related titles are laid out in a three-column grid, and episodes in a single horizontal
        // row.
        relatedLayoutManager = new GridLayoutManager(this, 3);
        relatedRecycler.setLayoutManager(relatedLayoutManager);
        relatedRecycler.setItemViewCacheSize(0);
        relatedRecycler.setHasFixedSize(true);
        // With nested scrolling off, these lists do not scroll on their own and move with the
        // enclosing layout instead.
        relatedRecycler.setNestedScrollingEnabled(false);
        episodeRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        episodeRecycler.setItemViewCacheSize(0);
        episodeRecycler.setHasFixedSize(true);
        episodeRecycler.setNestedScrollingEnabled(false);
    }

    private void loadMovieData() {
        // When the extra is missing, movie stays null: the placeholders and the top banner still
        // appear, but no fetch starts.
        movie = (Movie) getIntent().getSerializableExtra("video");
        favoriteStore = new AnimeDatabase(this);
        relatedMovies = new ArrayList<>();
        episodes = new ArrayList<>();
        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        airDate = getResources().getString(R.string.updating);
        category = getResources().getString(R.string.updating);
        duration = getResources().getString(R.string.updating);
        description = getResources().getString(R.string.updating);
        // The play button stays hidden until a fetch produces a usable watch link.
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        if (movie != null) {
            title = movie.getOriginalTitle();
            titleText.setText(movie.getOriginalTitle());
            // The movie's description field holds the image URL given to Picasso; artwork loads
            // only when isAutoUpdate is set, otherwise both images use the default drawable.
            if (!AppUtils.isNullOrEmpty(movie.getDescription()) && SiteConfig.isAutoUpdate) {
                Picasso.get().load(movie.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(posterImage);
                Picasso.get().load(movie.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(backgroundImage);
            } else {
                posterImage.setImageResource(R.drawable.img_default);
                backgroundImage.setImageResource(R.drawable.img_default);
            }
            // The heart icon and isFavorite start out matching the store, so the first tap toggles
            // from the stored state.
            if (favoriteStore.isFavorite(movie.getThumbnail())) {
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                isFavorite = true;
            } else {
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                isFavorite = false;
            }
            // Runs on the thread pool rather than AsyncTask's serial default. Starting a new fetch
            // (reload, episode taps) cancels the previous one, whose result is then dropped.
            startFetch(movie.getThumbnail());
        }
        AppUtils.showAdmobBanner(this, adsBannerTop);
    }

    private void setListeners() {
        favoriteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            // A title already in history only has its date refreshed; otherwise the current time
            // in milliseconds, as a string, is stored in the movie's url before it is added.
            if (favoriteStore.isInMovieHistory(movie.getThumbnail())) {
                favoriteStore.updateMovieHistoryDate(movie.getThumbnail(),
                        System.currentTimeMillis() + "");
            } else {
                movie.setUrl(System.currentTimeMillis() + "");
                favoriteStore.addMovieHistory(movie);
            }
            AppUtils.openPlayer(this, movie, watchUrl);
        } else if (v == favoriteButton) {
            // The flag is flipped first, so the branch below acts on the new state: adding to the
            // store on true and removing by thumbnail on false.
            isFavorite = !isFavorite;
            if (isFavorite) {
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
        } else if (v == moreButton) {
            isContentExpanded = !isContentExpanded;
            if (isContentExpanded) {
                contentText.setMaxLines(1000);
                moreButton.setText(R.string.small_tab_underline);
            } else {
                contentText.setMaxLines(4);
                moreButton.setText(R.string.more_tab_underline);
            }
        } else if (v == backButton) {
            finish();
        }
    }

    private void openComments() {
        Intent commentIntent = new Intent(this, CommentAnimeActivity.class);
        commentIntent.putExtra("url", movie.getThumbnail());
        commentIntent.putExtra("title", movie.getOriginalTitle());
        startActivity(commentIntent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onItemOpen(Movie movie) {

    }

    @Override
    public void onItemOpenWithView(Movie movie, View view) {
        // Reuses this screen for the tapped related title, so the old related list is cleared
        // before the new fetch fills it, and the episodes get a new list and adapter.
        this.movie = movie;
        title = movie.getOriginalTitle();
        relatedMovies.clear();
        // Setting episodeAdapter to null is what makes onPostExecute build a fresh adapter from
        // the new title's episodes.
        episodes = new ArrayList<>();
        episodeAdapter = null;
        selectedEpisode = 0;
        watchUrl = null;
        airDate = getResources().getString(R.string.updating);
        category = getResources().getString(R.string.updating);
        duration = getResources().getString(R.string.updating);
        description = getResources().getString(R.string.updating);
        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        titleText.setText(movie.getOriginalTitle());
        // Unlike loadMovieData, this path loads the artwork whether or not isAutoUpdate is set.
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
        startFetch(movie.getThumbnail());
    }

    private void startFetch(String url) {
        if (fetchTask != null) {
            // A task cancelled with cancel(false) may still finish its download, but AsyncTask
            // then calls onCancelled instead of onPostExecute, so its fields never reach the
            // screen.
            fetchTask.cancel(false);
        }
        fetchTask = new DetailFetchTask();
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Collects everything in its own fields inside doInBackground and copies them into the
     * activity only in onPostExecute, so the activity's fields and views are changed only on the
     * main thread.
     */
    class DetailFetchTask extends AsyncTask<String, Void, Boolean> {
        private String fetchedWatchUrl, fetchedCategory, fetchedDuration, fetchedDescription, fetchedAirDate;
        /**
         * -1 means no episode link carried the "active" class.
         */
        private int fetchedSelected = -1;
        private final ArrayList<Episode> fetchedEpisodes = new ArrayList<>();
        private final ArrayList<Movie> fetchedRelated = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... detailUrl) {
            try {
                // Without a network connection it returns false before any download, and
                // onPostExecute then shows the no-connection toast.
                if (!AppUtils.isNetworkAvailable(DetailATopHDActivity.this)) {
                    return false;
                }
                // Jsoup throws on connection or HTTP errors; the catch below turns any such error
                // into a false result.
                Document doc = Jsoup.connect(detailUrl[0]).get();
                // Main block: watch link, info list, description, date and season list
                Element content = doc.select("div.TpRwCont main").first();
                if (content != null) {
                    Element watchElement = content.select("div.Image a.watch_button_more").first();
                    if (watchElement != null) {
                        fetchedWatchUrl = watchElement.attr("href");
                    }

                    Elements textElements = content.select("div#MvTb-Info div.mvici-left ul.InfoList li.AAIco-adjust");
                    if (textElements != null) {
                        for (Element element : textElements) {
                            String text = element.text();
                            // A row is matched by its label prefix, and only "label:" is removed,
                            // so the leading space remains; for example "Thời lượng: 24 phút"
                            // becomes " 24 phút". A row without the colon is kept whole.
                            if (!AppUtils.isNullOrEmpty(text) && text.startsWith("Thể loại")) {
                                fetchedCategory = text.replace("Thể loại:", "");
                            }
                            if (!AppUtils.isNullOrEmpty(text) && text.startsWith("Thời lượng")) {
                                fetchedDuration = text.replace("Thời lượng:", "");
                            }
                        }
                    }

                    Element descElement = content.select("div.Description").first();
                    if (descElement != null) {
                        fetchedDescription = descElement.text();
                    }

                    Element dateElement = content.select("footer p.Info span.Date").first();
                    if (dateElement != null) {
                        fetchedAirDate = dateElement.text();
                    }

                    Elements episodeElements = content.select("div.SeasonList a");
                    if (episodeElements.size() > 0) {
                        for (int i = 0; i < episodeElements.size(); i++) {
                            Element element = episodeElements.get(i);
                            String eUrl = element.attr("href");
                            String eTitle = element.text();
                            // The class must equal "active" exactly, so class="item active" does
                            // not match; if several links match, the last one wins.
                            if (element.hasAttr("class")) {
                                String att = element.attr("class");
                                if (att.equals("active")) {
                                    fetchedSelected = i;
                                }
                            }
                            Episode episode = new Episode();
                            episode.setTitle(eTitle);
                            // The episode's id holds the link's href, which onItemClick later uses
                            // as both the watch link and the next page to fetch.
                            episode.setId(eUrl);
                            fetchedEpisodes.add(episode);
                        }
                    }
                }
                // Related movies carousel
                Elements relatedElements = doc.select("div.MovieListRelated div.owl-wrapper-outer div.owl-item");
                if (relatedElements.size() > 0) {
                    for (int i = 0; i < relatedElements.size(); i++) {
                        Element element = relatedElements.get(i);
                        // An item with no anchor still adds a Movie that carries only its source,
                        // so it counts towards the related list.
                        Element item = element.select("a").first();
                        Movie relatedMovie = new Movie();
                        if (item != null) {
                            relatedMovie.setThumbnail(item.attr("href"));
                            Element titleElement = item.select(".Title").first();
                            if (titleElement != null) {
                                relatedMovie.setOriginalTitle(titleElement.text());
                            }

                            Element descElement = item.select("img").first();
                            if (descElement != null) {
                                relatedMovie.setDescription(descElement.attr("src"));
                            }

                            Element genreElement = item.select(".mli-eps").first();
                            if (genreElement != null) {
                                relatedMovie.setGenre(genreElement.text());
                            }
                        }
                        relatedMovie.setSource(VideoSource.TOPHD);
                        fetchedRelated.add(relatedMovie);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure partway through still leaves the fields filled before the error, and
                // onPostExecute applies them.
                return false;
            }
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // Only non-null values replace the current ones, so a partial or failed fetch
                // keeps what was shown; for example, after an episode tap, a page with no watch
                // button leaves the episode's id as watchUrl.
                if (fetchedWatchUrl != null) {
                    watchUrl = fetchedWatchUrl;
                }
                if (fetchedCategory != null) {
                    category = fetchedCategory;
                }
                if (fetchedDuration != null) {
                    duration = fetchedDuration;
                }
                if (fetchedDescription != null) {
                    description = fetchedDescription;
                }
                if (fetchedAirDate != null) {
                    airDate = fetchedAirDate;
                }
                if (fetchedSelected >= 0) {
                    selectedEpisode = fetchedSelected;
                }
                // The related list is replaced as a whole; a fetch that finds none empties it,
                // which hides the section below.
                relatedMovies.clear();
                relatedMovies.addAll(fetchedRelated);
                // This single toast covers both a missing network and a download or parse error.
                if (!result) {
                    AppUtils.showToast(DetailATopHDActivity.this, R.string.not_connection_internet);
                }
                // The button shows only for a non-empty link starting with "http" while
                // isAutoUpdate is set; a relative href such as "/xem/1" hides it and shows the
                // update toast instead.
                if (!AppUtils.isNullOrEmpty(watchUrl) && watchUrl.startsWith("http") && SiteConfig.isAutoUpdate) {
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.GONE);
                    Toast.makeText(DetailATopHDActivity.this, R.string.movie_update_episode,
                            Toast.LENGTH_SHORT).show();
                }

                if (relatedMovies.size() > 0) {
                    // The bottom banner is requested only when there are related titles to show
                    // beneath it.
                    AppUtils.showAdmobBottomBanner(DetailATopHDActivity.this, adsBannerBottom);
                    relatedLayout.setVisibility(View.VISIBLE);
                    relatedAdapter = new RelatedAdapter(DetailATopHDActivity.this, relatedMovies, DetailATopHDActivity.this);
                    relatedRecycler.setAdapter(relatedAdapter);
                } else {
                    relatedLayout.setVisibility(View.GONE);
                }
                // The episode adapter is created on the first result and after a related title.
                // An episode tap's fetch changes neither the adapter nor the section's visibility.
                if (episodeAdapter == null) {
                    episodes.addAll(fetchedEpisodes);
                    episodeAdapter = new EpisodeAdapter(DetailATopHDActivity.this, episodes,
                            DetailATopHDActivity.this, new HashMap<>());
                    episodeRecycler.setAdapter(episodeAdapter);
                    // With no "active" link found, the highlight stays at the previous
                    // selectedEpisode, which is 0 for a newly opened title.
                    episodeAdapter.setSelectedPosition(selectedEpisode);
                    episodeAdapter.notifyDataSetChanged();
                    episodeRecycler.scrollToPosition(selectedEpisode);
                    if (episodes.size() > 0) {
                        episodeLayout.setVisibility(View.VISIBLE);
                    } else {
                        episodeLayout.setVisibility(View.GONE);
                    }
                }
                categoryText.setText(category);
                yearText.setText(airDate);
                totalChapText.setText(duration);
                contentText.setText(description);
                titleText.setText(title);
                // The shown values are written back onto movie, the same object later passed to
                // the favorite store, the history store and the player, in the field pairing
                // written here.
                movie.setOriginalTitle(title);
                movie.setYear(description);
                movie.setStatus(airDate);
                movie.setEpisodeCount(category);
                movie.setGenre(duration);
            } catch (Exception e) {
            }
            // The loading bar is hidden only while isAutoUpdate is set; otherwise it stays visible
            // after the fetch.
            if (SiteConfig.isAutoUpdate) {
                loadingBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(Episode episode, int pos) {
        // watchUrl is set at once, so play works before the episode page loads; the fetch may then
        // replace it with that page's watch link and change selectedEpisode, while the adapter
        // keeps the highlight set here.
        selectedEpisode = pos;
        watchUrl = episode.getId();
        if (episodeAdapter != null) {
            episodeAdapter.setSelectedPosition(selectedEpisode);
            episodeAdapter.notifyDataSetChanged();
            episodeRecycler.scrollToPosition(selectedEpisode);
        }
        startFetch(episode.getId());
    }
}
