/*
 * Shows the details of one anime, received as a serialized "video" intent extra, and lets the user
 * play it, favourite it, open its comments or open a related title in place. Setup fills every
 * field with the "updating" text, loads the poster, reads the favourite flag from AnimeDatabase
 * and starts a FetchDetailTask on the anime's thumbnail value, which serves as the page URL. The
 * task scrapes the page with Jsoup on a background thread into its own fields. Its onPostExecute
 * then copies any values it found into the activity's shared strings and watchUrl, refreshes the
 * views and the play button, and writes the values back into currentAnime. Opening a related title
 * or tapping an episode starts another task against the same shared state.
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

/**
 * The activity is its own listener: it takes clicks from its five buttons and item callbacks from
 * RelatedAdapter and EpisodeAdapter, which both receive this activity as their listener.
 */
public class DetailABTActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, MenuListener {

    private Movie currentAnime;
    private ImageView posterImage;
    private ImageView backgroundImage;
    private View mainBackground;
    private ImageView playButton;
    private ImageView favoriteButton;
    private ImageView commentButton;
    private ImageView backButton;
    private FontTextView titleText;
    private FontTextView yearText;
    private FontTextView categoryText;
    private FontTextView totalChapText;
    private FontTextView contentText;
    private FontTextView moreButton;
    private ProgressBar loadingBar;
    /**
     * The page's first a.btn-danger href or a tapped episode's id, whichever was set last; the
     * play button shows only when this starts with "http" and SiteConfig.isAutoUpdate is set.
     */
    private String watchUrl;
    /**
     * Tracks the stored favourite state; it is read from the database on each load and flipped
     * before each add or remove.
     */
    private boolean isFavorite;
    private AnimeDatabase favoriteManager;
    private ArrayList<Movie> relatedAnimes;
    private RecyclerView relatedList;
    private RecyclerView.LayoutManager layoutManager;
    private RelatedAdapter relatedAdapter;
    private LinearLayout relatedLayout;
    private LinearLayout episodeLayout;
    private RecyclerView episodeList;
    private ArrayList<Episode> episodes;
    private EpisodeAdapter episodeAdapter;
    /**
     * Stays 0 until an episode is tapped; the adapter is told this position and scrolled to it.
     */
    private int selectedEpisode;
    private LinearLayout adsBanner;
    /**
     * These strings start as the "updating" text and are replaced only by non-null scraped values,
     * so they keep their last good value when a fetch finds nothing.
     */
    private String title;
    private String releaseYear;
    private String genre;
    private String episodeCount;
    private String content;
    /**
     * Starts false, so the first tap on the more button expands the description.
     */
    private boolean isExpanded = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_detail_anime);
        bindViews();
        initData();
        setClickListeners();
        applyNightMode();
    }

    private void applyNightMode() {
        // A themeIndex of 1 selects the night background. Any other value keeps the layout's own
        // colour.
        if (SiteConfig.themeIndex == 1) {
            mainBackground.setBackgroundColor(getResources().getColor(R.color.colorDetailNight));
        }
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
        moreButton = (FontTextView) findViewById(R.id.tvMore);
        categoryText = (FontTextView) findViewById(R.id.tvCategory);
        totalChapText = (FontTextView) findViewById(R.id.tvTotalChap);
        contentText = (FontTextView) findViewById(R.id.tvContent);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        titleText = (FontTextView) findViewById(R.id.titleVideo);
        relatedList = (RecyclerView) findViewById(R.id.rvRelated);
        relatedLayout = (LinearLayout) findViewById(R.id.lnRelated);
        episodeLayout = (LinearLayout) findViewById(R.id.lnEpisode);
        episodeList = (RecyclerView) findViewById(R.id.rvEpisode);
        adsBanner = (LinearLayout) findViewById(R.id.lnAdsBanner);

        // Related titles appear in a three-column grid.
        layoutManager = new GridLayoutManager(this,3);
        relatedList.setLayoutManager(layoutManager);
        relatedList.setItemViewCacheSize(0);
        relatedList.setHasFixedSize(true);
        // With nested scrolling off, the list does not handle nested scroll events itself.
        relatedList.setNestedScrollingEnabled(false);

        // Episodes appear in one horizontal, non-reversed row.
        episodeList.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        episodeList.setItemViewCacheSize(0);
        episodeList.setHasFixedSize(true);
        episodeList.setNestedScrollingEnabled(false);
    }

    private void initData() {
        // When the extra is absent, currentAnime is null, no fetch starts and the placeholders
        // stay on screen; the banner is still shown.
        currentAnime = (Movie) getIntent().getSerializableExtra("video");
        favoriteManager = new AnimeDatabase(this);
		relatedAnimes = new ArrayList();
        episodes = new ArrayList<>();

        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapText.setText(R.string.updating);
        contentText.setText(R.string.updating);

        // The fields get the same placeholder as the views, because onPostExecute writes these
        // fields back to the views.
        releaseYear = getResources().getString(R.string.updating);
        genre = getResources().getString(R.string.updating);
        episodeCount = getResources().getString(R.string.updating);
        content = getResources().getString(R.string.updating);

        // The play button stays hidden until onPostExecute checks watchUrl.
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        if (currentAnime != null) {
            title = currentAnime.getOriginalTitle();
            titleText.setText(currentAnime.getOriginalTitle());

            // getDescription supplies the image URL. Images load only when that URL is non-empty
            // and isAutoUpdate is set; otherwise both views show the default drawable. The
            // related-item path checks only the URL.
            if (!AppUtils.isNullOrEmpty(currentAnime.getDescription()) && SiteConfig.isAutoUpdate) {
                Picasso.get().
						load(currentAnime.getDescription())
						.placeholder(R.drawable.img_default)
						.error(R.drawable.img_default).
						fit()
                        .centerCrop()
						.into(posterImage);

                Picasso.get().
						load(currentAnime.getDescription())
						.placeholder(R.drawable.img_default)
						.error(R.drawable.img_default).
						fit().centerCrop()
						.into(backgroundImage);
            } else {
                posterImage.setImageResource(R.drawable.img_default);
                backgroundImage.setImageResource(R.drawable.img_default);
            }
            // Favourites and history are keyed by getThumbnail, the same value the task fetches as
            // the page.
            if (favoriteManager.isFavorite(currentAnime.getThumbnail())) {
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                isFavorite = true;
            } else {
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                isFavorite = false;
            }
            // Running on THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks rather
            // than queue on the default serial executor.
            new FetchDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentAnime.getThumbnail());
        }
        AppUtils.showAdmobBanner(this,adsBanner);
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
            // History is keyed by thumbnail. A known entry gets its date set to the current
            // milliseconds as a decimal string. A new entry carries that string in the url field
            // of the movie being added.
            if (favoriteManager.isInMovieHistory(currentAnime.getThumbnail()))
                favoriteManager.updateMovieHistoryDate(currentAnime.getThumbnail(), "" + System.currentTimeMillis());
            else {
                currentAnime.setUrl("" + System.currentTimeMillis());
                favoriteManager.addMovieHistory(currentAnime);
            }
            // The player gets watchUrl, from the page link or the last tapped episode, not the
            // movie's own fields.
            AppUtils.openPlayer(this, currentAnime, watchUrl);
        } else if (view == favoriteButton) {
            // The flag flips first, so its new value decides between add and remove.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoriteManager.addFavorite(currentAnime);
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                AppUtils.showToast(this, "Đã thêm vào danh sách ưa thích");
            } else {
                favoriteManager.removeFavorite(currentAnime.getThumbnail());
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                AppUtils.showToast(this, "Xóa anime này khỏi mục ưa thích");
            }
        } else if (view == commentButton) {
            openComments();
        } else if (view == moreButton) {
            isExpanded = !isExpanded;
            if (isExpanded) {
                // A cap of 1000 lines lets a long description show in full; collapsing restores
                // four lines.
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
        Intent intent = new Intent(this, CommentAnimeActivity.class);
        // The comments screen gets the thumbnail value under "url" together with the title.
        intent.putExtra("url", currentAnime.getThumbnail());
        intent.putExtra("title", currentAnime.getOriginalTitle());
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onItemOpen(Movie r) {

    }

    @Override
    public void onItemOpenWithView(Movie movie, View view) {
        // The visible texts and the string fields go back to "updating", so a field the new page
        // lacks shows the placeholder.
        currentAnime = movie;
        releaseYear = getResources().getString(R.string.updating);
        genre = getResources().getString(R.string.updating);
        episodeCount = getResources().getString(R.string.updating);
        content = getResources().getString(R.string.updating);
        // Clearing the related list means a failed fetch leaves the related section hidden.
        relatedAnimes.clear();
        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        title = movie.getOriginalTitle();
        titleText.setText(movie.getOriginalTitle());
        if (!AppUtils.isNullOrEmpty(movie.getDescription())) {
            Picasso.get().
					load(movie.getDescription())
					.placeholder(R.drawable.img_default)
					.error(R.drawable.img_default).
					fit()
                    .centerCrop()
					.into(posterImage);
            Picasso.get().
					load(movie.getDescription())
					.placeholder(R.drawable.img_default)
					.error(R.drawable.img_default).
					fit()
                    .centerCrop()
					.into(backgroundImage);
        } else {
            posterImage.setImageResource(R.drawable.img_default);
            backgroundImage.setImageResource(R.drawable.img_default);
        }
        if (favoriteManager.isFavorite(movie.getThumbnail())) {
            favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
            isFavorite = true;
        } else {
            favoriteButton.setImageResource(R.drawable.i_btn_love);
            isFavorite = false;
        }
        // The new title's thumbnail serves as the page URL, the same as in initData.
        new FetchDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movie.getThumbnail());
    }

    @Override
    public void onItemClick(Episode ep, int episodePosition) {
        selectedEpisode = episodePosition;
        watchUrl = ep.getId();
        // The adapter is null until the first onPostExecute, so an earlier tap only stores the
        // position, and the adapter picks it up when it is created.
        if (episodeAdapter != null) {
            episodeAdapter.setSelectedPosition(selectedEpisode);
            episodeAdapter.notifyDataSetChanged();
            episodeList.scrollToPosition(selectedEpisode);
        }
        new FetchDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ep.getId());
    }

    // Loads the detail page and fills in the anime's info fields.
    class FetchDetailTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Each task is a new instance, so these start null; null means not found, and the matching
         * activity field keeps its value.
         */
        private String pageWatchUrl, pageContent, pageYear, pageCount, pageGenre;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work starts.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // When offline, the task returns false without making any request.
                if (!AppUtils.isNetworkAvailable(DetailABTActivity.this)) {
                    return false;
                } else {
                    // strings[0] is the page URL; Jsoup fetches it with a GET and parses the HTML,
                    // and any I/O error falls into the catch below.
                    Document doc = Jsoup.connect(strings[0]).get();

                    // Only the first matching link and the first content paragraph are used.
                    Element divEpisode = doc.select("a.btn-danger").first();
                    if (divEpisode != null)
                        pageWatchUrl = divEpisode.attr("href");

                    Element divContent = doc.select("section.article-content p").first();
                    if (divContent != null)
                        pageContent = divContent.text();

                    // Info items are matched by label text, and the label and every colon are
                    // removed without trimming; for example, "Số tập: 24" becomes " 24". When
                    // several items match the same label, the last one wins.
                    Elements divDes = doc.select("div.div-more-info ul.more-info li");
                    for(int i = 0; i< divDes.size(); i++){
                        String des = divDes.get(i).text();
                        if(!AppUtils.isNullOrEmpty(des) && des.contains("Năm phát sóng")){
                            pageYear = des.replace("Năm phát sóng","").replace(":","");
                        }
                        if(!AppUtils.isNullOrEmpty(des) && des.contains("Số tập")){
                            pageCount = des.replace("Số tập","").replace(":","");
                        }
                        if(!AppUtils.isNullOrEmpty(des) && des.contains("Thể loại")){
                            pageGenre = des.replace("Thể loại","").replace(":","");
                        }
                    }
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
                // Values found before the exception stay set in the task fields and are still
                // applied in onPostExecute.
                return false;
            }
            // Returns true even if no selector matched, so no error toast appears in that case.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean pass) {
            super.onPostExecute(pass);
            try {
                // Only non-null results overwrite the shared fields, so a failed fetch keeps, for
                // example, the watchUrl taken from a tapped episode.
                if (pageWatchUrl != null) watchUrl = pageWatchUrl;
                if (pageContent != null) content = pageContent;
                if (pageYear != null) releaseYear = pageYear;
                if (pageCount != null) episodeCount = pageCount;
                if (pageGenre != null) genre = pageGenre;
                // The toast covers the offline case and any fetch that failed with an error.
                if (!pass)
                    AppUtils.showToast(DetailABTActivity.this, R.string.not_connection_internet);
                // This check runs after the error toast, so a failed fetch with no usable watchUrl
                // shows both toasts.
                if (!AppUtils.isNullOrEmpty(watchUrl) && watchUrl.startsWith("http")
                        && SiteConfig.isAutoUpdate) {
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.GONE);
                    Toast.makeText(DetailABTActivity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                }
                // The related adapter is rebuilt on each run that has items; with none, the
                // section is hidden.
                if(relatedAnimes.size()>0){
                    relatedLayout.setVisibility(View.VISIBLE);
                    relatedAdapter = new RelatedAdapter(DetailABTActivity.this, relatedAnimes, DetailABTActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                }
                else{
                    relatedLayout.setVisibility(View.GONE);
                }
                // The episode adapter is created only once, with an empty map. Later runs reuse
                // it, and the visibility of the episode row is set only at that time.
                if(episodeAdapter == null) {
                    episodeAdapter = new EpisodeAdapter(DetailABTActivity.this, episodes, DetailABTActivity.this, new HashMap<String, String>());
                    episodeList.setAdapter(episodeAdapter);
                    episodeAdapter.setSelectedPosition(selectedEpisode);
                    episodeAdapter.notifyDataSetChanged();
                    episodeList.scrollToPosition(selectedEpisode);
                    if(episodes.size()>0){
                        episodeLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        episodeLayout.setVisibility(View.GONE);
                    }
                }
                // Shared fields go to the views here, so each one shows either a scraped value or
                // the earlier placeholder.
                categoryText.setText(genre);
                yearText.setText(releaseYear);
                totalChapText.setText(episodeCount);
                contentText.setText(content);
                // title is set in initData and when a related anime is opened, so this shows the
                // current anime's title.
                titleText.setText(title);
                // Writing back into currentAnime means the later history, favourite and player
                // calls receive the loaded strings.
                currentAnime.setOriginalTitle(title);
                currentAnime.setYear(content);
                currentAnime.setStatus(releaseYear);
                currentAnime.setEpisodeCount(genre);
                currentAnime.setGenre(episodeCount);

            } catch (Exception ignored) {
            }
            // The loading bar is hidden only when isAutoUpdate is set; otherwise it stays visible
            // after the load.
            if(SiteConfig.isAutoUpdate) loadingBar.setVisibility(View.GONE);
        }
    }

}
