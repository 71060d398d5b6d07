/*
 * Shows the detail screen for one anime passed in the intent as the serializable "video" extra,
 * then scrapes its web page with Jsoup to fill in year, genre, duration, description, title, play
 * link and episode list. Each load resets the views to the "updating" placeholder and starts an
 * UpdateInfoTask; loads come from the first open, a tapped related item or a tapped episode. The
 * task writes the shared string fields on a background thread and copies them into the views in
 * onPostExecute. Favorites and watch history live in AnimeDatabase, keyed by the movie's thumbnail
 * value, which is also the URL the task fetches.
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
import android.util.Log;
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
import unnamed.EpisodeAdapter;
import unnamed.Episode;
import unnamed.ItemClickListener;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.RelatedAdapter;
import unnamed.SiteConfig;

/**
 * Implements the click, item and menu callbacks itself, so the activity is passed as the listener
 * to its own buttons and to both list adapters.
 */
public class DetailAHActivity extends AppCompatActivity implements
        View.OnClickListener,
        ItemClickListener,
        MenuListener {

    private ImageView backButton;
    private FontTextView titleText;
    private FontTextView categoryText;
    private ImageView favoriteButton;
    private ImageView playButton;
    private FontTextView yearText;
    private FontTextView totalChapText;
    private LinearLayout adsContainer;
    private FontTextView contentText;
    private ImageView commentButton;
    private FontTextView moreButton;
    private ProgressBar loadingBar;
    private View mainBackground;
    private ImageView poster;
    private ImageView background;

    /**
     * The related list is only ever cleared in this class; the task shows it only when
     * relatedMovies has entries.
     */
    private RelatedAdapter relatedAdapter;
    private RecyclerView relatedList;
    private LinearLayout relatedContainer;
    private ArrayList<Movie> relatedMovies;
    private RecyclerView.LayoutManager layoutManager;

    private EpisodeAdapter episodeAdapter;
    private LinearLayout episodeContainer;
    private RecyclerView episodeList;
    private ArrayList<Episode> episodes;

    /**
     * Mirrors whether the database holds the current thumbnail; it is set on each load and flipped
     * locally on every favorite tap.
     */
    private boolean isFavorite;
    private Movie movie;
    private AnimeDatabase favoriteManager;
    /**
     * Written by onItemClick and by the background task, then checked in onPostExecute to decide
     * whether the play button appears.
     */
    private String playUrl;

    /**
     * These start as the "updating" string and are only overwritten when the page has a matching
     * element, so missing data keeps the placeholder or the previous value.
     */
    private String year;
    private String category;
    private String totalChapters;
    private String content;
    private String title;
    /**
     * Episode to highlight: taken from the "active" link on the first parse, or from the tapped
     * position afterwards.
     */
    private int selectedIndex;
    private boolean contentExpanded = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_anime);
        // Views must be bound before loadMovieData writes placeholders into them; listeners are
        // attached last, once movie and the database exist.
        bindViews();
        loadMovieData();
        setListeners();
        applyNightTheme();
    }

    private void applyNightTheme() {
        // 1 marks the night theme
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
        moreButton = findViewById(R.id.tvMore);
        categoryText = findViewById(R.id.tvCategory);
        totalChapText = findViewById(R.id.tvTotalChap);
        contentText = findViewById(R.id.tvContent);
        loadingBar = findViewById(R.id.pbLoading);
        titleText = findViewById(R.id.titleVideo);
        relatedList = findViewById(R.id.rvRelated);
        relatedContainer = findViewById(R.id.lnRelated);
        episodeContainer = findViewById(R.id.lnEpisode);
        episodeList = findViewById(R.id.rvEpisode);
        adsContainer = findViewById(R.id.lnAdsBanner);
        // Related items are laid out three per row.
        layoutManager = new GridLayoutManager(this, 3);
        relatedList.setLayoutManager(layoutManager);
        relatedList.setItemViewCacheSize(0);
        relatedList.setHasFixedSize(true);
        // With nested scrolling off and fixed size on, the list is expected to sit inside a
        // scrolling parent and scroll with it.
        relatedList.setNestedScrollingEnabled(false);

        // Episodes scroll sideways in a single row.
        episodeList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        episodeList.setItemViewCacheSize(0);
        episodeList.setHasFixedSize(true);
        episodeList.setNestedScrollingEnabled(false);

    }

    private void loadMovieData() {
        // Null when the extra is missing; then only the placeholders and the ad banner are set up
        // and no task runs.
        movie = (Movie) getIntent().getSerializableExtra("video");

        favoriteManager = new AnimeDatabase(this);
        relatedMovies = new ArrayList<>();
        episodes = new ArrayList<>();

        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapText.setText(R.string.updating);
        contentText.setText(R.string.updating);

        // Kept in sync with the view placeholders so onPostExecute writes "updating" back when
        // scraping finds nothing.
        year = getResources().getString(R.string.updating);
        category = getResources().getString(R.string.updating);
        totalChapters = getResources().getString(R.string.updating);
        content = getResources().getString(R.string.updating);

        // The play button stays hidden until the task finds a usable link.
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        if (movie != null) {

            title = movie.getOriginalTitle();
            titleText.setText(movie.getOriginalTitle());

            // The image URL is read from the movie's description field; images load only when
            // SiteConfig.isAutoUpdate is on, otherwise the default drawable is shown.
            if (!AppUtils.isNullOrEmpty(movie.getDescription()) && SiteConfig.isAutoUpdate) {
                Picasso.get().load(movie.getDescription())
                        .placeholder(R.drawable.img_default).error(R.drawable.img_default)
                        .fit().centerCrop().into(poster);
                Picasso.get().load(movie.getDescription())
                        .placeholder(R.drawable.img_default).error(R.drawable.img_default)
                        .fit().centerCrop().into(background);

            } else {
                poster.setImageResource(R.drawable.img_default);
                background.setImageResource(R.drawable.img_default);
            }


            if (favoriteManager.isFavorite(movie.getThumbnail())) {
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                isFavorite = true;
            } else {
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                isFavorite = false;
            }

            // SERIAL_EXECUTOR runs tasks one at a time in submission order, so a later load's
            // results are applied after an earlier one's.
            new UpdateInfoTask()
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                            movie.getThumbnail()
                    );
        }

        AppUtils.showAdmobBanner(this, adsContainer);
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
            // Re-watching only refreshes the history timestamp; a first play stores the current
            // millis in the movie's url field before adding it to history.
            if (favoriteManager.isInMovieHistory(movie.getThumbnail())) {
                favoriteManager.updateMovieHistoryDate(movie.getThumbnail(), System.currentTimeMillis() + "");
            } else {
                movie.setUrl(System.currentTimeMillis() + "");
                favoriteManager.addMovieHistory(movie);
            }

            // playUrl is whatever the last load or episode tap left; the button is only visible
            // when it starts with "http".
            AppUtils.openPlayer(DetailAHActivity.this, movie,
                    playUrl);
        } else if (view == favoriteButton) {
            // The flag is flipped before the database call, so the icon, toast and stored state
            // all follow the new value.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoriteManager.addFavorite(movie);
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                AppUtils.showToast(this, "Đã thêm vào danh sách ưa thích");
            } else {
                favoriteManager.removeFavorite(movie.getThumbnail());
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                AppUtils.showToast(this, "Xóa anime này khỏi mục ưa thích");
            }
        } else if (view == commentButton) {
            openComments();
        } else if (view == moreButton) {
            // 1000 lines lifts the collapsed 4-line cap so the whole description shows.
            contentExpanded = !contentExpanded;
            if (contentExpanded) {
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
        Intent i = new Intent(this, CommentAnimeActivity.class);
        // The thumbnail value doubles as the page URL handed to the comments screen.
        i.putExtra("url", movie.getThumbnail());
        i.putExtra("title", movie.getOriginalTitle());
        startActivity(i);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Left empty; related items open through onItemOpenWithView instead.
     */
    @Override
    public void onItemOpen(Movie movie) {
    }

    /**
     * A tapped related item reloads this same screen in place; episodes and episodeAdapter are not
     * reset, so the task's episode parsing only runs if the list is still empty.
     */
    @Override
    public void onItemOpenWithView(Movie selected, View view) {
        movie = selected;
        relatedMovies.clear();

        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapText.setText(R.string.updating);
        contentText.setText(R.string.updating);

        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        titleText.setText(movie.getOriginalTitle());

        if (!AppUtils.isNullOrEmpty(movie.getDescription())) {
            Picasso.get().load(movie.getDescription())
                    .placeholder(R.drawable.img_default).error(R.drawable.img_default)
                    .fit().centerCrop().into(poster);
            Picasso.get().load(movie.getDescription())
                    .placeholder(R.drawable.img_default).error(R.drawable.img_default)
                    .fit().centerCrop().into(background);
        } else {
            poster.setImageResource(R.drawable.img_default);
            background.setImageResource(R.drawable.img_default);
        }


        if (favoriteManager.isFavorite(movie.getThumbnail())) {
            favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
            isFavorite = true;
        } else {
            favoriteButton.setImageResource(R.drawable.i_btn_love);
            isFavorite = false;
        }

        new UpdateInfoTask()
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                        movie.getThumbnail()
                );
    }

    @Override
    public void onItemClick(Episode episode, int index) {
        selectedIndex = index;

        // The episode's id holds its page URL; the task may replace playUrl with that page's play
        // link.
        playUrl = episode.getId();

        if (episodeAdapter != null) {
            // Highlight and scroll are applied at once so the tap feels immediate, before the page
            // is fetched.
            episodeAdapter.setSelectedPosition(selectedIndex);
            episodeAdapter.notifyDataSetChanged();
            episodeList.scrollToPosition(selectedIndex);
        }

        // Fetches the tapped episode's page to refresh the details and play link.
        new UpdateInfoTask()
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                        episode.getId()
                );
    }

    /**
     * Takes one URL, scrapes it off the main thread and returns false when offline or on any
     * failure; the result only controls the offline toast.
     */
    class UpdateInfoTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown here on the UI thread and hidden at the end of onPostExecute whatever the
            // outcome.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                Log.e("DATVIT", "UpdateInfoMovie");
                // This returns false when there is no network. Any exception after that point is
                // logged and also returns false, so parse or HTTP failures show the offline toast.
                if (!AppUtils.isNetworkAvailable(DetailAHActivity.this)) {
                    return false;
                } else {
                    // Sends the site's configured request headers with the GET.
                    Document document = Jsoup.connect(urls[0])
                            .headers(SiteConfig.requestHeaders)
                            .get();

                    // Only the first matching element of each selector is used.
                    Element playElement = document.select("a.button-one").first();
                    if (playElement != null) {
                        playUrl = playElement.attr("href");
                    }

                    Element contentElement = document.select("div.ah-pif-fcontent p").first();
                    if (contentElement != null) {
                        content = contentElement.text();
                    }

                    Element titleElement = document.select("div.ah-pif-fname a").first();
                    if (titleElement != null) {
                        title = titleElement.text();
                    }


                    // Each info row is matched by its Vietnamese label; the label and colons are
                    // removed, e.g. "Thể loại: Action, Comedy" becomes " Action, Comedy", keeping
                    // the leading space.
                    Elements infoElements = document.select("div.ah-pif-fdetails ul li");
                    for (int i = 0; i < infoElements.size(); i++) {
                        String text = infoElements.get(i).text();

                        if (!AppUtils.isNullOrEmpty(text) && text.contains("Năm phát hành")) {
                            year = text
                                    .replace("Năm phát hành", "")
                                    .replace(":", "");
                        }

                        if (!AppUtils.isNullOrEmpty(text) && text.contains("Thời lượng")) {
                            totalChapters = text
                                    .replace("Thời lượng", "")
                                    .replace(":", "");
                        }

                        if (!AppUtils.isNullOrEmpty(text) && text.contains("Thể loại")) {
                            category = text
                                    .replace("Thể loại", "")
                                    .replace(":", "");
                        }

                    }

                    // The episode list is parsed only once; on later loads the existing list and
                    // the selectedIndex from onItemClick are kept.
                    if (episodes.size() <= 0) {

                        Elements episodeElements = document.select("#ah-pif div.ah-pif-relation a");

                        if (episodeElements.size() > 0) {
                            for (int i = 0; i < episodeElements.size(); i++) {
                                Element element = episodeElements.get(i);
                                // Hrefs are relative, so "abc.html" becomes AppConfig.baseUrl +
                                // "/phim/abc.html".
                                String videoUrl = AppConfig.baseUrl + "/phim/" + element.attr("href");
                                String videoTitle = element.text();

                                // The link with class "active" marks the episode the page belongs
                                // to and becomes the initial highlight.
                                if (element.hasAttr("class") && element.attr("class").equals("active")) {
                                    selectedIndex = i;
                                }

                                Episode episode = new Episode();
                                episode.setTitle(videoTitle);
                                episode.setId(videoUrl);

                                episodes.add(episode);
                            }
                        }
                    }


                }
            } catch (Exception e) {
                AppUtils.logError("Error: " + e.toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            try {
                // A false result still falls through, so views are refreshed with whatever fields
                // already hold.
                if (!result) {
                    Toast.makeText(DetailAHActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                }

                // The button needs a non-empty link starting with "http" and auto-update on;
                // otherwise the episode-updating toast is shown.
                if (!AppUtils.isNullOrEmpty(playUrl) && playUrl.startsWith("http") && SiteConfig.isAutoUpdate) {
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.GONE);
                    Toast.makeText(DetailAHActivity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                }

                if (relatedMovies.size() > 0) {
                    relatedContainer.setVisibility(View.VISIBLE);
                    relatedAdapter = new RelatedAdapter(DetailAHActivity.this, relatedMovies, DetailAHActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                } else {
                    relatedContainer.setVisibility(View.GONE);
                }


                // The adapter is created once and keeps a reference to episodes; later runs only
                // notify it and rescroll.
                if (episodeAdapter == null) {
                    episodeAdapter = new EpisodeAdapter(DetailAHActivity.this, episodes, DetailAHActivity.this, new HashMap<String, String>());
                    episodeList.setAdapter(episodeAdapter);
                    episodeAdapter.setSelectedPosition(selectedIndex);
                    episodeAdapter.notifyDataSetChanged();
                    episodeList.scrollToPosition(selectedIndex);
                } else {
                    episodeAdapter.notifyDataSetChanged();
                    episodeList.scrollToPosition(selectedIndex);
                }

                // The episode row stays hidden when the page listed no episodes.
                if (episodes.size() > 0) {
                    episodeContainer.setVisibility(View.VISIBLE);
                } else {
                    episodeContainer.setVisibility(View.GONE);
                }

                categoryText.setText(category);
                yearText.setText(year);
                totalChapText.setText(totalChapters);
                contentText.setText(content);
                titleText.setText(title);

                // Copies the scraped values back onto movie, in the pairing shown, so the favorite
                // and play actions pass them on.
                movie.setOriginalTitle(title);
                movie.setYear(content);
                movie.setStatus(year);
                movie.setEpisodeCount(category);
                movie.setGenre(totalChapters);
            } catch (Exception ignored) {

            }

            // Runs outside the try so the spinner is hidden even if updating a view throws.
            loadingBar.setVisibility(View.GONE);
        }

    }
}
