/*
 * Shows the detail screen for one anime received as the "video" intent extra and fills it by
 * scraping a web page with Jsoup. The movie's thumbnail field holds the page URL and its
 * description field holds the poster image URL. A LoadDetailTask fetches that page on a worker
 * thread and writes category, year, episode total, content, play link and related titles into
 * activity fields. Its post-execute step then copies these into the views and back into the movie
 * on the main thread. Picking a related title reloads this same screen in place, and picking an
 * episode reloads from that episode's id.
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

/**
 * Serves as its own click listener for the header buttons and is passed as the callback to
 * RelatedAdapter and EpisodeAdapter, so the item callbacks below run on list taps.
 */
public class DetailAH69AActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, MenuListener {
    private ImageView ivMovie, bgMovie, ivPlay, ivFavorite, ivComment, ivBack;
    private FontTextView tvYear, tvMore, tvCategory, tvTotalChap, tvContent, titleVideo;
    private RecyclerView rvRelated, rvEpisode;
    private AnimeDatabase db;
    private ProgressBar pbLoading;
    private LinearLayout lnAdsBanner, lnAdsBannerBottom, lnRelated, lnEpisode;
    private RecyclerView.LayoutManager relatedLayoutManager;
    private Movie movie;
    /**
     * isFavorite mirrors the AnimeDatabase favorite row for the current movie; isExpand tracks
     * whether the description is shown in full.
     */
    private boolean isFavorite, isExpand;
    private View bgMain;
    /**
     * LoadDetailTask.fetchDetails writes these on a worker thread, and onDetailsLoaded reads them
     * on the main thread. Each starts as the updating string, so a value the page lacks keeps that
     * placeholder. onItemClick also sets episodeUrl directly.
     */
    private String episodeUrl, title, year, category, totalChap, content;
    // related
    private ArrayList<Movie> listData;
    private RelatedAdapter relatedAdapter;
    // episode
    private ArrayList<Episode> listEpisode;
    private EpisodeAdapter episodeAdapter;
    /**
     * Index of the selected episode; it stays 0 until an episode is clicked.
     */
    private int episodePosition;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_detail_anime);
        isExpand = false;
        // bindView must come before initData, because initData writes to the views it looks up.
        bindView();
        initData();
        setListener();

        // Theme index 1 swaps the main background for the night color.
        if (SiteConfig.themeIndex == 1) {
            bgMain.setBackgroundColor(getResources().getColor(R.color.colorDetailNight));
        }
    }

    private void bindView() {
        ivMovie = (ImageView) findViewById(R.id.imgMovie);
        bgMovie = (ImageView) findViewById(R.id.bgMovie);
        bgMain = findViewById(R.id.bgMain);
        ivPlay = (ImageView) findViewById(R.id.ivPlay);
        ivFavorite = (ImageView) findViewById(R.id.ivFavorite);
        ivComment = (ImageView) findViewById(R.id.ivComment);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvYear = (FontTextView) findViewById(R.id.tvYear);
        tvMore = (FontTextView) findViewById(R.id.tvMore);
        tvCategory = (FontTextView) findViewById(R.id.tvCategory);
        tvTotalChap = (FontTextView) findViewById(R.id.tvTotalChap);
        tvContent = (FontTextView) findViewById(R.id.tvContent);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        titleVideo = (FontTextView) findViewById(R.id.titleVideo);
        rvRelated = (RecyclerView) findViewById(R.id.rvRelated);
        lnRelated = (LinearLayout) findViewById(R.id.lnRelated);
        lnEpisode = (LinearLayout) findViewById(R.id.lnEpisode);
        rvEpisode = (RecyclerView) findViewById(R.id.rvEpisode);
        lnAdsBanner = (LinearLayout) findViewById(R.id.lnAdsBanner);
        lnAdsBannerBottom = (LinearLayout) findViewById(R.id.lnAdsBannerBottom);
        // Related titles are laid out in a three-column grid.
        relatedLayoutManager = new GridLayoutManager(this, 3);
        rvRelated.setLayoutManager(relatedLayoutManager);
        rvRelated.setItemViewCacheSize(0);
        rvRelated.setHasFixedSize(true);
        rvRelated.setNestedScrollingEnabled(false);
        // Episodes sit in a single horizontal row.
        rvEpisode.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvEpisode.setItemViewCacheSize(0);
        rvEpisode.setHasFixedSize(true);
        rvEpisode.setNestedScrollingEnabled(false);
    }

    private void initData() {
        Intent intent = getIntent();
        // If the extra is missing, movie stays null: no load starts, the views keep the
        // placeholders and the play button stays hidden.
        movie = (Movie) intent.getSerializableExtra("video");
        db = new AnimeDatabase(this);
        listData = new ArrayList<>();
        listEpisode = new ArrayList<>();
        tvCategory.setText(R.string.updating);
        tvYear.setText(R.string.updating);
        tvTotalChap.setText(R.string.updating);
        tvContent.setText(R.string.updating);
        // The placeholder is mirrored into the fields, so onDetailsLoaded writes it back when the
        // page has no value.
        year = getResources().getString(R.string.updating);
        category = getResources().getString(R.string.updating);
        totalChap = getResources().getString(R.string.updating);
        content = getResources().getString(R.string.updating);
        // The play button stays hidden until a load yields a usable link; the spinner shows only
        // while a task runs.
        ivPlay.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);
        if (movie != null) {
            title = movie.getOriginalTitle();
            titleVideo.setText(movie.getOriginalTitle());
            // set image
            if (!AppUtils.isNullOrEmpty(movie.getDescription()) && SiteConfig.isAutoUpdate) {
                Picasso.get()
                        .load(movie.getDescription())
                        .placeholder(R.drawable.img_default)
                        .error(R.drawable.img_default)
                        .fit().centerCrop()
                        .into(ivMovie);
                Picasso.get()
                        .load(movie.getDescription())
                        .placeholder(R.drawable.img_default)
                        .error(R.drawable.img_default)
                        .fit().centerCrop()
                        .into(bgMovie);
            } else {
                ivMovie.setImageResource(R.drawable.img_default);
                bgMovie.setImageResource(R.drawable.img_default);
            }
            // check favorite
            if (db.isFavorite(movie.getThumbnail())) {
                ivFavorite.setImageResource(R.drawable.i_btn_love_selected);
                isFavorite = true;
            } else {
                ivFavorite.setImageResource(R.drawable.i_btn_love);
                isFavorite = false;
            }
            // load detail movie
            new LoadDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{movie.getThumbnail()});
        }
        // banner
        AppUtils.showAdmobBanner(this, lnAdsBanner);
    }

    private void setListener() {
        ivFavorite.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        ivComment.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tvMore.setOnClickListener(this);
    }

    @Override public void onClick(View view) {
        if (view == ivPlay) {

            // A movie already in history only gets its date refreshed with the current time in
            // milliseconds as a decimal string. A new entry instead stores that timestamp in the
            // url field before being added.
            if (db.isInMovieHistory(movie.getThumbnail())) {
                db.updateMovieHistoryDate(movie.getThumbnail(), System.currentTimeMillis() + "");
            } else {
                movie.setUrl(System.currentTimeMillis() + "");
                db.addMovieHistory(movie);
            }

            // The player gets whatever episodeUrl holds. The button is visible only when
            // onDetailsLoaded found a link starting with "http".
            AppUtils.openPlayer(this, movie, episodeUrl);

        } else if (view == ivFavorite) {
            // The flag flips first, so the branch below acts on the new state: it adds or removes
            // the database row and then swaps the icon.
            isFavorite = !isFavorite;
            if (isFavorite) {
                db.addFavorite(movie);
                ivFavorite.setImageResource(R.drawable.i_btn_love_selected);
                AppUtils.showToast(this, "Đã thêm vào danh sách ưa thích");
            } else {
                db.removeFavorite(movie.getThumbnail());
                ivFavorite.setImageResource(R.drawable.i_btn_love);
                AppUtils.showToast(this, "Xóa anime này khỏi mục ưa thích");
            }
        } else if (view == ivComment) {
            openComments();
        } else if (view == tvMore) {
            isExpand = !isExpand;
            if (isExpand) {
                // 1000 lines serves as an effectively unlimited height when expanded; 4 lines is
                // the collapsed preview.
                tvContent.setMaxLines(1000);
                tvMore.setText(R.string.small_tab_underline);
            } else {
                tvContent.setMaxLines(4);
                tvMore.setText(R.string.more_tab_underline);
            }
        } else if (view == ivBack) {
            finish();
        }
    }

    private void openComments() {
        Intent commentIntent = new Intent(this, CommentAnimeActivity.class);
        // The comment screen receives the page URL as "url" and the title as "title".
        commentIntent.putExtra("url", movie.getThumbnail());
        commentIntent.putExtra("title", movie.getOriginalTitle());
        startActivity(commentIntent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Reloads this screen for a related title tapped in rvRelated, repeating initData's reset and
     * load for the new movie. Unlike initData, it loads the poster without checking
     * SiteConfig.isAutoUpdate.
     */
    @Override public void onItemOpenWithView(Movie movie, View view) {
        this.movie = movie;
        // The related list is cleared so the new load's items replace the old ones instead of
        // being appended.
        listData.clear();
        tvCategory.setText(R.string.updating);
        tvYear.setText(R.string.updating);
        tvTotalChap.setText(R.string.updating);
        tvContent.setText(R.string.updating);
        year = getResources().getString(R.string.updating);
        category = getResources().getString(R.string.updating);
        totalChap = getResources().getString(R.string.updating);
        content = getResources().getString(R.string.updating);
        // Clearing the link keeps the play button hidden when the new page offers none.
        episodeUrl = null;
        ivPlay.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);
        title = movie.getOriginalTitle();
        titleVideo.setText(movie.getOriginalTitle());
        // set image
        if (!AppUtils.isNullOrEmpty(movie.getDescription())) {
            Picasso.get().load(movie.getDescription())
                    .placeholder(R.drawable.img_default).error(R.drawable.img_default)
                    .fit().centerCrop().into(ivMovie);
            Picasso.get().load(movie.getDescription())
                    .placeholder(R.drawable.img_default).error(R.drawable.img_default)
                    .fit().centerCrop().into(bgMovie);
        } else {
            ivMovie.setImageResource(R.drawable.img_default);
            bgMovie.setImageResource(R.drawable.img_default);
        }
        // check favorite
        if (db.isFavorite(movie.getThumbnail())) {
            ivFavorite.setImageResource(R.drawable.i_btn_love_selected);
            isFavorite = true;
        } else {
            ivFavorite.setImageResource(R.drawable.i_btn_love);
            isFavorite = false;
        }
        // load detail movie
        new LoadDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{movie.getThumbnail()});
    }

    /**
     * Left empty; in the shown code, only onItemOpenWithView reloads the screen.
     */
    @Override public void onItemOpen(Movie movie) {

    }

    /**
     * Selects an episode and loads the page at the episode's id. Unlike onItemOpenWithView, it
     * resets neither the text fields nor listData first, so values the new page lacks keep those
     * of the last load.
     */
    @Override public void onItemClick(Episode episode, int position) {
        episodePosition = position;
        episodeUrl = episode.getId();
        // The adapter exists only after the first load finishes; before that, only the stored
        // position is kept for when it is built.
        if (episodeAdapter != null) {
            episodeAdapter.setSelectedPosition(episodePosition);
            episodeAdapter.notifyDataSetChanged();
            rvEpisode.scrollToPosition(episodePosition);
        }
        new LoadDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{episode.getId()});
    }

    /**
     * One instance is created per load. Tasks run on the thread pool executor, so a new load may
     * run alongside one still in progress.
     */
    class LoadDetailTask extends AsyncTask {
        /**
         * Filled on the worker thread and merged into listData only in onDetailsLoaded, so the
         * adapter's list changes only on the main thread.
         */
        private final ArrayList<Movie> loaded = new ArrayList<>();

        @Override protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override protected Object doInBackground(Object[] objects) {
            // The cast succeeds because every caller passes a String[] as the whole varargs array
            // of the raw task.
            return fetchDetails((String[]) objects);
        }

        @Override protected void onPostExecute(Object o) {
            onDetailsLoaded((Boolean) o);
        }

        protected Boolean fetchDetails(String... params) {
            try {
                // Returns false when no network is reported or a parse or connection exception is
                // caught below, so the caller shows the no connection toast for each.
                if (!AppUtils.isNetworkAvailable(DetailAH69AActivity.this)) return false;
                // Jsoup throws on connection failures, timeouts and HTTP error statuses; the catch
                // below turns these into false.
                Document document = Jsoup.connect(params[0]).get();

                Element movieInfoElement = document.select(".movie-info").first();
                if (movieInfoElement != null) {
                    // The href is kept as written, so a relative link makes onDetailsLoaded hide
                    // the play button.
                    Element actionImagePlayMovie = movieInfoElement.select(".movie-button a.btn-red").first();
                    if (actionImagePlayMovie != null) episodeUrl = actionImagePlayMovie.attr("href");
                    // Values are picked by span position: index 3 is category, 5 is year and 6 is
                    // total episodes. With only five spans, for example, only category is set and
                    // year and total keep their earlier values.
                    Elements kinds = movieInfoElement.select("span.info-phimcms-2");
                    if (kinds != null) {
                        if (kinds.size() > 3)
                            category = kinds.get(3).text();
                        if (kinds.size() > 6)
                            totalChap = kinds.get(6).text();
                        if (kinds.size() > 5)
                            year = kinds.get(5).text();
                    }
                }
                // get content
                Element contentEle = document.select("#description-clip .message").first();
                if (contentEle != null) content = contentEle.text();

                // get related
                Elements relatedEle = document.select("div.movie-info-block div.widget-post");
                // Every widget-post becomes one Movie, even without a link, in which case it
                // carries only a title and the source.
                if (relatedEle.size() > 0) {
                    for (int i = 0; i < relatedEle.size(); i++) {
                        Element aEle = relatedEle.get(i).select("a").first();
                        Movie movie = new Movie();
                        if (aEle != null) {
                            String url = aEle.attr("href");
                            // A relative href has its first character dropped and the base URL
                            // prefixed, so "/a/b" becomes ah69BaseUrl followed by "a/b".
                            if (!url.startsWith("http"))
                                url = AppConfig.ah69BaseUrl + url.substring(1);
                            movie.setThumbnail(url);
                            Element imgImageRelated = aEle.select("img.post-thumb").first();
                            if (imgImageRelated != null) {
                                String urlImg = imgImageRelated.attr("src");
                                // A data-original attribute, when present, wins over src.
                                if (imgImageRelated.hasAttr("data-original"))
                                    urlImg = imgImageRelated.attr("data-original");
                                movie.setDescription(urlImg);
                            }
                            Element spanPostRelatedEle = aEle.select("span.status").first();
                            if (spanPostRelatedEle != null) {
                                movie.setGenre(spanPostRelatedEle.text());
                            }
                        }
                        // get title
                        Element titleEle = relatedEle.get(i).select(".tenphim_hinhanh h2").first();
                        if (titleEle != null) {
                            movie.setOriginalTitle(titleEle.text());
                        }
                        movie.setSource(VideoSource.AH69);
                        loaded.add(movie);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Runs on the main thread after fetchDetails. It shows the play button, related grid,
         * episode strip and text from the fields the worker filled, even after a failed load.
         */
        protected void onDetailsLoaded(Boolean success) {
            super.onPostExecute(success);
            try {
                // A failure only shows a toast; the steps below still run with whatever the fields
                // hold.
                if (!success) AppUtils.showToast(DetailAH69AActivity.this, R.string.not_connection_internet);

                // The play button is shown only for a non-empty link starting with "http" while
                // auto update is on. A relative href such as "/x" hides it and shows the episode
                // update toast.
                if (AppUtils.isNullOrEmpty(episodeUrl) || !episodeUrl.startsWith("http") || !SiteConfig.isAutoUpdate) {
                    ivPlay.setVisibility(View.GONE);
                    Toast.makeText(DetailAH69AActivity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                } else {
                    ivPlay.setVisibility(View.VISIBLE);
                }

                // Appends this task's items. A new RelatedAdapter is built each time over the same
                // listData.
                listData.addAll(loaded);
                if (listData.size() > 0) {
                    // The bottom banner appears only when there are related titles.
                    AppUtils.showAdmobBottomBanner(DetailAH69AActivity.this, lnAdsBannerBottom);
                    lnRelated.setVisibility(View.VISIBLE);
                    relatedAdapter = new RelatedAdapter(DetailAH69AActivity.this, listData, DetailAH69AActivity.this);
                    rvRelated.setAdapter(relatedAdapter);
                } else {
                    lnRelated.setVisibility(View.GONE);
                }

                // show episode
                if (episodeAdapter == null) {
                    episodeAdapter = new EpisodeAdapter(DetailAH69AActivity.this, listEpisode, DetailAH69AActivity.this, new HashMap<>());
                    rvEpisode.setAdapter(episodeAdapter);
                    episodeAdapter.setSelectedPosition(episodePosition);
                    episodeAdapter.notifyDataSetChanged();
                    rvEpisode.scrollToPosition(episodePosition);
                    if (listEpisode.size() > 0) {
                        lnEpisode.setVisibility(View.VISIBLE);
                    } else {
                        lnEpisode.setVisibility(View.GONE);
                    }
                }

                // show data
                tvCategory.setText(category);
                tvYear.setText(year);
                tvTotalChap.setText(totalChap);
                tvContent.setText(content);
                titleVideo.setText(title);

                // Copies the loaded values into the movie object, so a later addFavorite,
                // addMovieHistory or openPlayer call receives them.
                movie.setOriginalTitle(title);
                movie.setYear(content);
                movie.setStatus(year);
                movie.setEpisodeCount(category);
                movie.setGenre(totalChap);
            } catch (Exception e) {
            }
            // This sits outside the try, so it runs even after a caught exception. The spinner is
            // hidden only when SiteConfig.isAutoUpdate is on.
            if (SiteConfig.isAutoUpdate) pbLoading.setVisibility(View.GONE);
        }
    }
}
