/*
 * Shows the detail screen for one anime, passed in the intent as a serializable Movie under
 * "video". It first fills the screen with placeholders, images and the favorite state from
 * AnimeDatabase. A DetailLoadTask then fetches the page at the movie's thumbnail value with Jsoup
 * on a background thread. The task writes the parsed play link, title, description, info rows and
 * episode list into activity fields, which the UI thread later copies into views and back onto
 * movie. Picking a related movie or an episode queues a fresh task on the serial executor, so
 * loads run one at a time in order.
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

public class DetailATVNActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, MenuListener {

    private View mainBackground;
    private ImageView posterImage;
    private ImageView backgroundImage;

    private ImageView favoriteButton;
    private ImageView playButton;
    private ImageView commentButton;
    private ImageView backButton;


    private FontTextView titleText;
    private FontTextView yearText;
    private FontTextView categoryText;
    private FontTextView totalEpisodesText;
    private FontTextView contentText;
    private FontTextView moreButtonText;

    private ProgressBar loadingBar;


    /**
     * Holds both favorites and watch history; lookups and removals are keyed by the movie's
     * thumbnail value.
     */
    private AnimeDatabase favoriteManager;

    private RecyclerView relatedRecycler;
    /**
     * The related section is shown only when this list has items at the time updateUi runs;
     * onItemOpenWithView clears it.
     */
    private ArrayList<Movie> relatedMovies;
    private RecyclerView.LayoutManager relatedLayoutManager;
    private RelatedAdapter relatedAdapter;


    private RecyclerView episodeRecycler;

    /**
     * Filled only while empty, so the first load that finds episode rows sets the list and later
     * loads reuse it.
     */
    private ArrayList<Episode> episodes;
    private EpisodeAdapter episodeAdapter;
    /**
     * Index into episodes of the highlighted item, set from the row marked current during parsing
     * or from an episode click; it stays 0 if neither happens.
     */
    private int currentEpisode;

    /**
     * These start as the updating placeholder, and loadDetails overwrites each one only when its
     * row is found.
     */
    private String year;
    private String category;
    private String episodeCount;
    private String content;

    private String title;
    /**
     * Link handed to the player, set from the page's play-now anchor or from a clicked episode's
     * id.
     */
    private String episodeUrl;
    /**
     * Mirrors the heart icon; onClick flips it before updating the database.
     */
    private boolean isFavorite;
    private boolean isContentExpanded = false;

    private LinearLayout adsBanner;

    private LinearLayout relatedLayout;
    private LinearLayout episodeLayout;
    /**
     * The current movie; onItemOpenWithView replaces it, and updateUi and the play click change
     * its values.
     */
    private Movie movie;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the display mode is set before the layout is inflated.
        AppUtils.applyDisplayMode(this);

        setContentView(R.layout.activity_detail_anime);

        // bindViews must come first because loadData and setListeners use the views it looks up.
        bindViews();
        loadData();
        setListeners();

        applyNightTheme();
    }

    private void applyNightTheme() {
        // themeIndex 1 selects the night background color.
        if (SiteConfig.themeIndex == 1)
            mainBackground.setBackgroundColor(getResources().getColor(R.color.colorDetailNight));
    }

    private void bindViews() {
        posterImage = (ImageView) findViewById(R.id.imgMovie);
        backgroundImage = (ImageView) findViewById(R.id.bgMovie);
        mainBackground = findViewById(R.id.bgMain);

        playButton = (ImageView) findViewById(R.id.ivPlay);
        favoriteButton = (ImageView) findViewById(R.id.ivFavorite);
        commentButton = (ImageView) findViewById(R.id.ivComment);
        backButton = (ImageView) findViewById(R.id.ivBack);


        yearText = (FontTextView) findViewById(R.id.tvYear);
        moreButtonText = (FontTextView) findViewById(R.id.tvMore);
        categoryText = (FontTextView) findViewById(R.id.tvCategory);
        totalEpisodesText = (FontTextView) findViewById(R.id.tvTotalChap);
        contentText = (FontTextView) findViewById(R.id.tvContent);

        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);

        titleText = (FontTextView) findViewById(R.id.titleVideo);


        relatedRecycler = (RecyclerView) findViewById(R.id.rvRelated);

        relatedLayout = (LinearLayout) findViewById(R.id.lnRelated);
        episodeLayout = (LinearLayout) findViewById(R.id.lnEpisode);

        episodeRecycler = (RecyclerView) findViewById(R.id.rvEpisode);

        adsBanner = (LinearLayout) findViewById(R.id.lnAdsBanner);

        // Related movies are laid out three per row; episodes sit in a single horizontal strip.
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


    private void loadData() {
        Intent intent = getIntent();
        // If no Movie arrives under "video", the placeholders stay, no load starts and only the ad
        // banner is set up.
        movie = (Movie) intent.getSerializableExtra("video");
        favoriteManager = new AnimeDatabase(this);

        relatedMovies = new ArrayList<>();
        episodes = new ArrayList<>();

        totalEpisodesText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        categoryText.setText(R.string.updating);
        contentText.setText(R.string.updating);

        // The same placeholder is kept in the fields, so updateUi shows it for any value the page
        // lacks.
        year = getResources().getString(R.string.updating);
        category = getResources().getString(R.string.updating);
        episodeCount = getResources().getString(R.string.updating);
        content = getResources().getString(R.string.updating);

        // Play stays hidden until updateUi finds a usable link.
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        if (movie != null) {
            title = movie.getOriginalTitle();
            titleText.setText(movie.getOriginalTitle());

            // The description value serves as the image URL. Images load only when it is non-empty
            // and SiteConfig.isAutoUpdate is set; otherwise the default image is shown.
            if (!AppUtils.isNullOrEmpty(movie.getDescription()) && SiteConfig.isAutoUpdate) {
                Picasso.get().load(movie.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(posterImage);
                Picasso.get().load(movie.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(backgroundImage);
            } else {
                posterImage.setImageResource(R.drawable.img_default);
                backgroundImage.setImageResource(R.drawable.img_default);
            }

            // The heart icon and isFavorite start from the stored favorite state for this
            // thumbnail key.
            if (favoriteManager.isFavorite(movie.getThumbnail())) {
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                isFavorite = true;
            } else {
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                isFavorite = false;
            }

            // Passed as a String[] so that doInBackground can cast its params back to String[]
            new DetailLoadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{movie.getThumbnail()});
        }

        AppUtils.showAdmobBanner(this, adsBanner);
    }

    class DetailLoadTask extends AsyncTask {
        /**
         * Returns false when there is no network or a fetch or parse exception is printed; fields
         * then keep their placeholders or values from an earlier load.
         */
        protected Boolean loadDetails(String... strings) {
            try {
                if (!AppUtils.isNetworkAvailable(DetailATVNActivity.this))
                    return false;

                Document document = Jsoup.connect(strings[0]).get();

                // Only the first match of each selector is read, and a missing element leaves the
                // earlier value in place.
                Element urlElement = document.select("a.play-now").first();
                if (urlElement != null)
                    episodeUrl = urlElement.attr("href");

                Element contentElement = document.select("div.content p").first();
                if (contentElement != null)
                    content = contentElement.text();

                Element titleElement = document.select("div.div-more-info div.name .name-vi").first();
                if (titleElement != null)
                    title = titleElement.text();

                Elements infoTabElements = document.select("div.div-more-info ul.more-info li");
                String temp;

                // Each info row is matched by its label text, then the label and every colon are
                // removed. For example, "Số tập: 12" becomes " 12", keeping the leading space. A
                // row containing two labels would set both fields.
                for (int i = 0; i < infoTabElements.size(); i++) {
                    temp = infoTabElements.get(i).text();
                    if (!AppUtils.isNullOrEmpty(temp) && temp.contains("Năm phát sóng"))
                        year = temp.replace("Năm phát sóng", "").replace(":", "");

                    if (!AppUtils.isNullOrEmpty(temp) && temp.contains("Số tập"))
                        episodeCount = temp.replace("Số tập", "").replace(":", "");

                    if (!AppUtils.isNullOrEmpty(temp) && temp.contains("Thể loại"))
                        category = temp.replace("Thể loại", "").replace(":", "");

                }

                // Episodes are parsed only while the list is empty, so later loads keep the first
                // parsed list and its order.
                if (episodes.size() <= 0) {
                    Elements episodeElements = document.select("div.film-info-page ul.related_film li");

                    if (episodeElements.size() > 0) {
                        Element linkElement;
                        String id, label;

                        for (int i = 0; i < episodeElements.size(); i++) {
                            linkElement = episodeElements.get(i).getElementsByTag("a").first();
                            if (linkElement != null) {
                                // The anchor's href becomes the episode id, which onItemClick uses
                                // both as the play link and as the next page to load.
                                id = linkElement.attr("href");
                                label = linkElement.text();

                                Episode episode = new Episode();
                                episode.setTitle(label);
                                episode.setId(id);
                                episodes.add(episode);
                            }

                            // i counts every li, including ones without an anchor that added no
                            // Episode, so currentEpisode is taken from the episodes list instead.
                            if (episodeElements.get(i).hasAttr("class")) {
                                if (episodeElements.get(i).attr("class").equals("current")) {
                                    // Example: with rows a, b and current c, all with anchors,
                                    // episodes holds three items and the index is 2. If the
                                    // current row has no anchor, the index points at the episode
                                    // before it, or 0 when none exist yet.
                                    currentEpisode = Math.max(episodes.size() - 1, 0);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception ends parsing early; fields set before it keep their new values.
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Runs on the UI thread through onPostExecute. It shows a no-connection toast on failure
         * but still renders whatever the fields hold.
         */
        protected void updateUi(Boolean result) {
            super.onPostExecute(result);
            try {
                if (!result)
                    AppUtils.showToast(DetailATVNActivity.this, R.string.not_connection_internet);


                // The play button needs a non-empty link that starts with http and
                // SiteConfig.isAutoUpdate set; otherwise a toast about episode updates is shown.
                if (!AppUtils.isNullOrEmpty(episodeUrl) && episodeUrl.startsWith("http") && SiteConfig.isAutoUpdate)
                    playButton.setVisibility(View.VISIBLE);
                else {
                    playButton.setVisibility(View.GONE);
                    Toast.makeText(DetailATVNActivity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                }


                // A new RelatedAdapter is attached on each load that has related items.
                if (relatedMovies.size() > 0) {
                    relatedLayout.setVisibility(View.VISIBLE);
                    relatedAdapter = new RelatedAdapter(DetailATVNActivity.this, relatedMovies, DetailATVNActivity.this);
                    relatedRecycler.setAdapter(relatedAdapter);
                } else {
                    relatedLayout.setVisibility(View.GONE);
                }


                // The episode adapter is built only once. Later loads leave the list and its
                // highlight to onItemClick, which updates them directly.
                if (episodeAdapter == null) {
                    episodeAdapter = new EpisodeAdapter(DetailATVNActivity.this, episodes, DetailATVNActivity.this, new HashMap<String, String>());
                    episodeRecycler.setAdapter(episodeAdapter);

                    // Setting the position and notifying redraws the highlight, and scrolling
                    // brings the current episode into view.
                    episodeAdapter.setSelectedPosition(currentEpisode);
                    episodeAdapter.notifyDataSetChanged();
                    episodeRecycler.scrollToPosition(currentEpisode);

                    // The episode section is hidden when parsing found no episodes.
                    if (episodes.size() > 0)
                        episodeLayout.setVisibility(View.VISIBLE);
                    else
                        episodeLayout.setVisibility(View.GONE);
                }

                categoryText.setText(category);
                yearText.setText(year);
                totalEpisodesText.setText(episodeCount);
                contentText.setText(content);
                titleText.setText(title);

                // Loaded values are written back onto movie, so the addFavorite, addMovieHistory
                // and openPlayer calls that take movie receive them.
                movie.setOriginalTitle(title);
                movie.setYear(content);
                movie.setStatus(year);
                movie.setEpisodeCount(category);
                movie.setGenre(episodeCount);

            } catch (Exception e) {
            }
            // The loading bar shown in onPreExecute is hidden here only when isAutoUpdate is set.
            if (SiteConfig.isAutoUpdate)
                loadingBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows progress while the page is fetched.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs off the UI thread. loadDetails writes activity fields directly, and
            // onPostExecute reads them after it completes.
            return loadDetails((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            // The Boolean from doInBackground reaches updateUi here, on the UI thread.
            updateUi((Boolean) object);
        }
    }

    private void setListeners() {
        favoriteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        moreButtonText.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Records the view in history before playing. An existing entry gets its date set to the
        // current milliseconds; a new entry is stored with that timestamp carried in the movie's
        // url field.
        if (view == playButton) {
            if (favoriteManager.isInMovieHistory(movie.getThumbnail()))
                favoriteManager.updateMovieHistoryDate(movie.getThumbnail(), "" + System.currentTimeMillis());
            else {
                movie.setUrl("" + System.currentTimeMillis());
                favoriteManager.addMovieHistory(movie);
            }

            // Plays episodeUrl, which reflects the latest load or episode click.
            AppUtils.openPlayer(this, movie, episodeUrl);

        } else if (view == favoriteButton) {
            // The flag flips first, then the database entry, the icon and the toast follow the new
            // state.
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
        } else if (view == moreButtonText) {
            isContentExpanded = !isContentExpanded;

            if (isContentExpanded) {
                // 1000 lines lifts the limit in practice; collapsing returns to four lines.
                contentText.setMaxLines(1000);
                moreButtonText.setText(R.string.small_tab_underline);
            } else {
                contentText.setMaxLines(4);
                moreButtonText.setText(R.string.more_tab_underline);
            }
        } else if (view == backButton) {
            finish();
        }
    }

    /**
     * Passes the movie's thumbnail value as "url" with its current title, then plays the enter and
     * exit animations.
     */
    private void openComments() {
        Intent intent = new Intent(this, CommentAnimeActivity.class);
        intent.putExtra("url", movie.getThumbnail());
        intent.putExtra("title", movie.getOriginalTitle());
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }


    @Override
    public void onItemOpenWithView(Movie video, View view) {
        // Switches the screen to a related movie in place. Views return to placeholders, and
        // images and favorite state follow the new movie before a fresh load.
        movie = video;

        relatedMovies.clear();

        totalEpisodesText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        categoryText.setText(R.string.updating);
        contentText.setText(R.string.updating);

        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        titleText.setText(video.getOriginalTitle());

        // Unlike loadData, this image load does not check SiteConfig.isAutoUpdate.
        if (!AppUtils.isNullOrEmpty(video.getDescription())) {
            Picasso.get().load(video.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(posterImage);
            Picasso.get().load(video.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(backgroundImage);
        } else {
            posterImage.setImageResource(R.drawable.img_default);
            backgroundImage.setImageResource(R.drawable.img_default);
        }

        if (favoriteManager.isFavorite(video.getThumbnail())) {
            favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
            isFavorite = true;
        } else {
            favoriteButton.setImageResource(R.drawable.i_btn_love);
            isFavorite = false;
        }

        // Each call queues a new task on the serial executor, so tasks run in order and the
        // latest one sets the shown fields.
        new DetailLoadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{video.getThumbnail()});
    }

    @Override
    public void onItemOpen(Movie movie) {

    }

    @Override
    public void onItemClick(Episode episode, int position) {
        // Selection and episodeUrl update at once, so the highlight moves before the load. The
        // episode page's play-now link then replaces episodeUrl if present.
        currentEpisode = position;
        episodeUrl = episode.getId();

        if (episodeAdapter != null) {
            episodeAdapter.setSelectedPosition(currentEpisode);
            episodeAdapter.notifyDataSetChanged();
            episodeRecycler.scrollToPosition(currentEpisode);
        }

        // Episode parsing is skipped on this load because the episodes list already has items.
        new DetailLoadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{episode.getId()});
    }
}
