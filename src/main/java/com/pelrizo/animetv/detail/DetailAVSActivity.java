/*
 * Shows the detail screen for one title from the AVS source. The Movie from the launching intent's
 * "video" extra is shown at once, then DetailLoadTask scrapes the title's page with Jsoup in the
 * background and onPostExecute fills in the genre, date, duration, description, episode strip and
 * related grid. The scraped strings live in activity fields that doInBackground writes and
 * onPostExecute reads. The task and the click handlers share episodeUrl, episodes and
 * selectedEpisode. Picking a related title resets those fields and reloads; picking an episode
 * reloads that episode's page but keeps the episode list.
 */
package com.pelrizo.animetv.detail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelrizo.animetv.activities.CommentAnimeActivity;
import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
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

/**
 * Acts as the click listener for the header controls and as the item listener given to both
 * RelatedAdapter and EpisodeAdapter, so related and episode taps come back to onItemOpenWithView
 * and onItemClick.
 */
public class DetailAVSActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, MenuListener {
    //Views
    private LinearLayout adsBannerTop;
    private LinearLayout adsBannerBottom;
    private NestedScrollView mainScrollView;
    private ImageView posterImage;
    private ImageView backgroundImage;
    private ImageView playButton;
    private ImageView favoriteButton;
    private ImageView commentButton;
    private ImageView backButton;
    private View mainBackground;
    private FontTextView yearText;
    private FontTextView moreText;
    private FontTextView categoryText;
    private FontTextView totalChapText;
    private FontTextView contentText;
    private FontTextView titleText;
    private ProgressBar loadingBar;

    //Others
    private boolean isDescriptionExpanded;
    /**
     * The title on screen, replaced when a related title is picked; after each load its fields are
     * overwritten with scraped values, so later history and favorite saves store those values.
     */
    private Movie currentVideo;
    private boolean isFavorite;
    /**
     * Address the player opens; set from the page's watch button or from a tapped episode's id,
     * and reset to null when a related title is picked.
     */
    private String episodeUrl;
    private String title;
    /**
     * Scraped text written by the background task and shown in onPostExecute; each falls back to
     * the updating string when its element is missing from the page.
     */
    private String releaseDate;
    private String genre;
    private String duration;
    private String description;

    //Related
    private RecyclerView relatedRecycler;
    private RecyclerView.LayoutManager relatedLayoutManager;
    private RelatedAdapter relatedAdapter;
    private LinearLayout relatedContainer;
    /**
     * Replaced by a new list on every load, so the related adapter always gets a fresh list.
     */
    private ArrayList<Movie> relatedVideos;

    //Episode
    private LinearLayout episodeContainer;
    private RecyclerView episodeRecycler;
    private EpisodeAdapter episodeAdapter;
    /**
     * Index into episodes that the strip highlights; taken from the anchor marked active while
     * parsing, or from a tap.
     */
    private int selectedEpisode;
    private ArrayList<Episode> episodes;

    //Favorites and history storage
    private AnimeDatabase favoriteStore;

    /**
     * Views are bound before loadData because loadData writes to them and starts the load;
     * listeners are attached only after currentVideo is set.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        isDescriptionExpanded = false;
        setContentView(R.layout.activity_detail_anime);
        bindViews();
        loadData();
        setListeners();
        applyNightTheme();
        // The scroll view itself is offered focus before any of its children.
        mainScrollView.setFocusableInTouchMode(true);
        mainScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    }

    private void applyNightTheme() {
        // Only a themeIndex of 1 changes the background; any other value keeps the layout default.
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
        totalChapText = findViewById(R.id.tvTotalChap);
        contentText = findViewById(R.id.tvContent);
        loadingBar = findViewById(R.id.pbLoading);
        titleText = findViewById(R.id.titleVideo);
        relatedRecycler = findViewById(R.id.rvRelated);
        relatedContainer = findViewById(R.id.lnRelated);
        episodeContainer = findViewById(R.id.lnEpisode);
        episodeRecycler = findViewById(R.id.rvEpisode);
        adsBannerTop = findViewById(R.id.lnAdsBanner);
        adsBannerBottom = findViewById(R.id.lnAdsBannerBottom);
        mainScrollView = findViewById(R.id.scrollMain);

        //Related
        relatedLayoutManager = new GridLayoutManager(this, 3);
        relatedRecycler.setLayoutManager(relatedLayoutManager);
        // A cache size of 0 keeps no extra off-screen item views beyond the recycler pool.
        relatedRecycler.setItemViewCacheSize(0);
        relatedRecycler.setHasFixedSize(true);
        relatedRecycler.setNestedScrollingEnabled(false);

        //Episode
        episodeRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayout.HORIZONTAL, false));
        episodeRecycler.setItemViewCacheSize(0);
        episodeRecycler.setHasFixedSize(true);
        episodeRecycler.setNestedScrollingEnabled(false);
    }

    private void loadData() {
        // If the extra is absent, currentVideo stays null and the null check below skips images,
        // favorites and the load, leaving the updating placeholders; the banner still loads.
        currentVideo = (Movie) getIntent().getSerializableExtra("video");
        favoriteStore = new AnimeDatabase(this);
        relatedVideos = new ArrayList<>();
        episodes = new ArrayList<>();

        // Placeholders stay on screen until onPostExecute replaces them.
        totalChapText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        categoryText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        releaseDate = getResources().getString(R.string.updating);
        genre = getResources().getString(R.string.updating);
        duration = getResources().getString(R.string.updating);
        description = getResources().getString(R.string.updating);

        // The play button stays hidden until onPostExecute finds a usable episode address.
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        if (currentVideo != null) {
            title = currentVideo.getOriginalTitle();
            titleText.setText(currentVideo.getOriginalTitle());
            // The getDescription value is loaded as both poster and background image, but only
            // when it is non-empty and SiteConfig.isAutoUpdate is on; otherwise both show
            // img_default.
            if (!AppUtils.isNullOrEmpty(currentVideo.getDescription()) && SiteConfig.isAutoUpdate) {
                Picasso.get().load(currentVideo.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(posterImage);
                Picasso.get().load(currentVideo.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(backgroundImage);
            } else {
                posterImage.setImageResource(R.drawable.img_default);
                backgroundImage.setImageResource(R.drawable.img_default);
            }

            // getThumbnail serves as the key in the favorites store and also as the page address
            // the task loads.
            if (favoriteStore.isFavorite(currentVideo.getThumbnail())) {
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                isFavorite = true;
            } else {
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                isFavorite = false;
            }

            new DetailLoadTask().execute(currentVideo.getThumbnail());
        }


        //Load Ads
        AppUtils.showAdmobBanner(this, adsBannerTop);
    }


    private void setListeners() {
        favoriteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        moreText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            //Add history
            if (favoriteStore.isInMovieHistory(currentVideo.getThumbnail())) {
                favoriteStore.updateMovieHistoryDate(currentVideo.getThumbnail(), System.currentTimeMillis() + "");
            } else {
                currentVideo.setUrl(System.currentTimeMillis() + "");
                favoriteStore.addMovieHistory(currentVideo);
            }

            AppUtils.openPlayer(this, currentVideo, episodeUrl);
        } else if (v == favoriteButton) {
            // The flag flips first, so its new value decides between adding and removing; removal
            // is keyed by getThumbnail.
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
        } else if (v == commentButton) {
            openComments();
        } else if (v == moreText) {
            // Four lines is the collapsed size and 1000 lines serves as the expanded limit; the
            // link text switches to match.
            isDescriptionExpanded = !isDescriptionExpanded;
            if (isDescriptionExpanded) {
                contentText.setMaxLines(1000);
                moreText.setText(R.string.small_tab_underline);
            } else {
                contentText.setMaxLines(4);
                moreText.setText(R.string.more_tab_underline);
            }
        } else if (v == backButton) {
            finish();
        }
    }

    private void openComments() {
        //Intent to comment activity
        Intent commentIntent = new Intent(DetailAVSActivity.this, CommentAnimeActivity.class);
        commentIntent.putExtra("url", currentVideo.getThumbnail());
        commentIntent.putExtra("title", currentVideo.getOriginalTitle());
        startActivity(commentIntent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onItemOpen(Movie movie) {

    }

    /**
     * Switches the screen to a related title in place. Clearing episodes and episodeAdapter makes
     * the next load parse the episode list again and build a new adapter. Here the image loads
     * whenever getDescription is non-empty, with no isAutoUpdate check.
     */
    @Override
    public void onItemOpenWithView(Movie movie, View view) {
        currentVideo = movie;
        title = movie.getOriginalTitle();
        // Cleared so the play button stays hidden if the new page has no watch button.
        episodeUrl = null;

        relatedVideos = new ArrayList<>();
        // The new title gets its own episode list and adapter, its first episode selected.
        episodes = new ArrayList<>();
        episodeAdapter = null;
        selectedEpisode = 0;
        totalChapText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        categoryText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        titleText.setText(movie.getOriginalTitle());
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

        new DetailLoadTask().execute(movie.getThumbnail());
    }

    @Override
    public void onItemClick(Episode episode, int position) {
        selectedEpisode = position;
        episodeUrl = episode.getId();
        if (episodeAdapter != null) {
            episodeAdapter.setSelectedPosition(selectedEpisode);
            episodeAdapter.notifyDataSetChanged();
            episodeRecycler.scrollToPosition(selectedEpisode);
        }

        new DetailLoadTask().execute(episode.getId());
    }

    /**
     * Each execute scrapes one page. doInBackground returns false only when there is no network or
     * the fetch throws IOException. In every other case it returns true, including a missing main
     * block or another exception, and fields not reached keep their earlier values.
     */
    class DetailLoadTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                if (AppUtils.isNetworkAvailable(DetailAVSActivity.this)) {
                    Document link = Jsoup.connect(strings[0]).get();
                    // Every later select is scoped to the first main element inside div.TpRwCont;
                    // without it no field changes and the previous values are shown again.
                    Element element = link.select("div.TpRwCont main").first();
                    if (element != null) {
                        //Episode url
                        Element animeElement = element.select("div.Image a.watch_button_more").first();
                        // episodeUrl keeps its previous value when the page has no watch button.
                        if (animeElement != null) {
                            episodeUrl = animeElement.attr("href");
                        }

                        //Video info
                        Elements infoElement = element.select("div#MvTb-Info ul.InfoList li.AAIco-adjust");
                        if (infoElement != null) {
                            // Fields are chosen by position, the third item for genre and the
                            // seventh for duration, each with its label text removed. With 5
                            // items, for example, genre is set and duration falls back to the
                            // updating string.
                            if (infoElement.size() > 2) {
                                genre = infoElement.get(2).text().replace("Thể loại:", "");
                            }else{
                                genre = getResources().getString(R.string.updating);
                            }

                            if (infoElement.size() > 6) {
                                duration = infoElement.get(6).text().replace("Thời lượng:", "");
                            }else{
                                duration = getResources().getString(R.string.updating);
                            }
                        }

                        //Description
                        Element descElement = element.select("div.Description").first();
                        if (descElement != null) {
                            description = descElement.text();
                        }else{
                            description = getResources().getString(R.string.updating);
                        }

                        //Date
                        Element dateElement = element.select("footer p.Info span.Date").first();
                        if (dateElement != null) {
                            releaseDate = dateElement.text();
                        }else{
                            releaseDate = getResources().getString(R.string.updating);
                        }

                        try{
                            // The episode list is filled only while it is empty. An episode click
                            // keeps the existing list and selection; a related title starts a new one.
                            if(episodes.size() <= 0) {
                                Elements epsElement = element.select("div.SeasonList div.season_item a");
                                if (epsElement.size() > 0) {
                                    for (int i = 0; i < epsElement.size(); i++) {
                                        Element eps = epsElement.get(i);
                                        String id = eps.attr("href");
                                        // This local title shadows the activity field, which keeps
                                        // the page title; only the episode gets this text.
                                        String title = eps.text();

                                        // The class must equal active exactly; if several anchors
                                        // match the last one wins, so classes "", "active", ""
                                        // give selectedEpisode 1.
                                        if (eps.hasAttr("class") && eps.attr("class").equals("active")) {
                                            selectedEpisode = i;
                                        }

                                        Episode episode = new Episode();
                                        episode.setTitle(title);
                                        episode.setId(id);
                                        episodes.add(episode);
                                    }
                                }
                            }
                        }catch (Exception err){
                            // A parse error here is logged and the load goes on to the related
                            // titles.
                            AppUtils.logError("ERROR: " + err.toString());
                        }

                        //Related
                        relatedVideos = new ArrayList<>();
                        Element relatedElement = element.select(".Wdgt .MovieListRelated").first();

                        // Each .TPostMv item becomes one Movie, in page order.
                        Elements relatedList = relatedElement.select(".TPostMv");
                        if (relatedList.size() > 0) {
                            AppUtils.logError("SIZE: " + relatedList.size());
                            for (int i = 0; i < relatedList.size(); i++) {
                                Element element1 = relatedList.get(i);
                                Element element2 = element1.select("a").first();
                                Movie movie = new Movie();
                                // An item without a link is still added, with only its source set.
                                if (element2 != null) {
                                    movie.setThumbnail(element2.attr("href"));

                                    Element title = element2.select(".Title").first();
                                    if (title != null) {
                                        movie.setOriginalTitle(title.text());
                                    }

                                    Element image = element2.select(".Image img").first();
                                    if (image != null) {
                                        // The image src goes into the description field, the same
                                        // value loadData and onItemOpenWithView load as the
                                        // picture.
                                        movie.setDescription(image.attr("src"));
                                    }

                                    Element year = element2.select(".mli-eps .mli-eps").first();
                                    if (year != null) {
                                        // The text of the nested .mli-eps element is stored
                                        // through setGenre.
                                        movie.setGenre(year.text());
                                    }
                                }
                                movie.setSource(VideoSource.AVS);
                                relatedVideos.add(movie);
                            }
                        }
                    }
                } else {
                    return false;
                }
            } catch (IOException e) {
                AppUtils.logError("ERROR: " + e.toString());
                return false;
            } catch (Exception e) {
                AppUtils.logError("ERROR: " + e.toString());
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown for every load, including episode taps, and hidden again in onPostExecute.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            loadingBar.setVisibility(View.GONE);

            try{
                if (!aBoolean) {
                    // A false result only adds this toast; the views below are still filled from
                    // the current fields.
                    AppUtils.showToast(DetailAVSActivity.this, R.string.not_connection_internet);
                }

                // A relative href such as /watch/1 fails the http check, so the button stays
                // hidden and the update notice shows; the notice also shows whenever isAutoUpdate
                // is off.
                if (AppUtils.isNullOrEmpty(episodeUrl) || !episodeUrl.startsWith("http") || !SiteConfig.isAutoUpdate) {
                    playButton.setVisibility(View.GONE);
                    Toast.makeText(DetailAVSActivity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }

                // The bottom banner and the related grid appear only when at least one related
                // title was parsed, and a new adapter is set each time.
                if (relatedVideos.size() > 0) {
                    AppUtils.showAdmobBottomBanner(DetailAVSActivity.this, adsBannerBottom);

                    relatedContainer.setVisibility(View.VISIBLE);
                    relatedAdapter = new RelatedAdapter(DetailAVSActivity.this, relatedVideos, DetailAVSActivity.this);
                    relatedRecycler.setAdapter(relatedAdapter);
                } else {
                    relatedContainer.setVisibility(View.GONE);
                }

                // The episode adapter is created on the first load and after a related title. An
                // episode click's load does not rebind it or change the container's visibility.
                if (episodeAdapter == null) {
                    episodeAdapter = new EpisodeAdapter(DetailAVSActivity.this, episodes, DetailAVSActivity.this, new HashMap<>());
                    episodeRecycler.setAdapter(episodeAdapter);
                    // The selection comes from the active anchor found while parsing, and the
                    // strip scrolls so that episode is in view.
                    episodeAdapter.setSelectedPosition(selectedEpisode);
                    episodeAdapter.notifyDataSetChanged();
                    episodeRecycler.scrollToPosition(selectedEpisode);

                    if (episodes.size() > 0) {
                        episodeContainer.setVisibility(View.VISIBLE);
                    } else {
                        episodeContainer.setVisibility(View.GONE);
                    }
                }

                // Values are copied even after a failed load, so the previous values or the
                // updating placeholders are shown again.
                categoryText.setText(genre);
                yearText.setText(releaseDate);
                totalChapText.setText(duration);
                contentText.setText(description);
                titleText.setText(title);

                // The scraped strings are written back into currentVideo through these setters as
                // named, so later history and favorite saves store them.
                currentVideo.setOriginalTitle(title);
                currentVideo.setYear(description);
                currentVideo.setStatus(releaseDate);
                currentVideo.setEpisodeCount(genre);
                currentVideo.setGenre(duration);
            }catch (Exception err){

            }

            // Returns to the top after every load, episode taps included.
            mainScrollView.scrollTo(0, 0);
        }
    }
}
