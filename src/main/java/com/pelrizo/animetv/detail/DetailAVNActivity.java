/*
 * Shows the detail screen for one anime passed in the launching intent's "video" extra. It fills
 * the text views with placeholders, loads the poster and checks the favourite state in the local
 * database, then starts a background Jsoup fetch of the movie page. The fetch extracts a play
 * link, a description, info fields and related titles. The task writes results into the activity's
 * fields off the main thread, and showDetailResult later pushes them into the views and copies
 * them onto the Movie. Tapping a related title reruns the same flow inside this activity, and
 * tapping an episode fetches that episode's page the same way.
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

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import unnamed.AnimeDatabase;
import unnamed.EpisodeAdapter;
import unnamed.Episode;
import unnamed.ItemClickListener;
import unnamed.MenuListener;
import unnamed.Movie;
import unnamed.RelatedAdapter;
import unnamed.SiteConfig;
import unnamed.AppUtils;
import unnamed.VideoSource;

public class DetailAVNActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, MenuListener {

    private ImageView ivMovieImage, ivMovieBackground, ivPlay, ivFavorite, ivComment, ivBack;
    private FontTextView yearText, moreText, categoryText, totalChapText, contentText, titleText;
    private View bgMain;
    /**
     * These strings are shared by the fetch task and the view update. Each starts as the
     * "updating" resource string and keeps it unless the fetched page supplies a value.
     */
    private String releaseYear, category, totalEpisodes, content, movieTitle, episodeUrl;
    /**
     * isFavorite mirrors the database state for the current movie so the heart icon can be toggled
     * without another lookup; isContentExpanded tracks the description's more/less state.
     */
    private boolean isFavorite, isContentExpanded = false;
    /**
     * The movie currently shown, replaced in place when a related title is opened. Its thumbnail
     * is used as the page URL to fetch and as the database key, and its description is used as the
     * image URL.
     */
    private Movie movie;
    private unnamed.RelatedAdapter relatedAdapter;
    private ArrayList<Movie> relatedMovies;
    private RecyclerView relatedRecycler;
    private LinearLayout relatedLayout, adsBannerTop, adsBannerBottom, episodeLayout;
    private unnamed.EpisodeAdapter episodeAdapter;
    private RecyclerView.LayoutManager relatedLayoutManager;
    private ArrayList<Episode> episodes;
    private RecyclerView episodeRecycler;
    private ProgressBar loadingBar;
    private AnimeDatabase favoriteStore;
    private NestedScrollView scrollMain;
    /**
     * Index of the highlighted episode, 0 until an episode is clicked; it is also applied when the
     * episode adapter is first created.
     */
    private int selectedEpisode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The display mode is applied before the layout is inflated. bindViews must run before
        // loadMovieData and setClickListeners, because both write to the bound views.
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_detail_anime);
        bindViews();
        loadMovieData();
        setClickListeners();
        applyNightTheme();

        // FOCUS_BEFORE_DESCENDANTS lets the scroll view itself take focus before any child, such
        // as a RecyclerView item, can claim it.
        scrollMain.setFocusableInTouchMode(true);
        scrollMain.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    }

    private void applyNightTheme() {
        // Only themeIndex 1 switches to the night background; any other value keeps the layout's
        // own colour.
        if (SiteConfig.themeIndex == 1) {
            bgMain.setBackgroundColor(getResources().getColor(R.color.colorDetailNight));
        }
    }

    private void bindViews() {
        ivMovieImage = findViewById(R.id.imgMovie);
        ivMovieBackground = findViewById(R.id.bgMovie);
        bgMain = findViewById(R.id.bgMain);
        ivPlay = findViewById(R.id.ivPlay);
        ivFavorite = findViewById(R.id.ivFavorite);
        ivComment = findViewById(R.id.ivComment);
        ivBack = findViewById(R.id.ivBack);
        yearText = findViewById(R.id.tvYear);
        moreText = findViewById(R.id.tvMore);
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
        scrollMain = findViewById(R.id.scrollMain);

        // Related titles are laid out in a three-column grid, so seven results form rows of 3, 3
        // and 1.
        relatedLayoutManager = new GridLayoutManager(this, 3);
        relatedRecycler.setLayoutManager(relatedLayoutManager);
        // With no extra view cache and nested scrolling off, both lists size to their content and
        // the outer NestedScrollView scrolls the whole page as one.
        relatedRecycler.setItemViewCacheSize(0);
        relatedRecycler.setHasFixedSize(true);
        relatedRecycler.setNestedScrollingEnabled(false);

        // Episodes are shown in a single horizontal row.
        episodeRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        episodeRecycler.setItemViewCacheSize(0);
        episodeRecycler.setHasFixedSize(true);
        episodeRecycler.setNestedScrollingEnabled(false);
    }

    private void loadMovieData() {
        // A missing or non-Movie extra leaves movie null; then only placeholders and the top
        // banner are shown and no fetch starts.
        movie = (Movie) getIntent().getSerializableExtra("video");
        favoriteStore = new AnimeDatabase(this);
        relatedMovies = new ArrayList<>();
        episodes = new ArrayList<>();

        // Both the views and their backing strings get the placeholder, so any field the page
        // lacks still reads "updating" after the result arrives.
        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapText.setText(R.string.updating);
        contentText.setText(R.string.updating);

        releaseYear = getResources().getString(R.string.updating);
        category = getResources().getString(R.string.updating);
        totalEpisodes = getResources().getString(R.string.updating);
        content = getResources().getString(R.string.updating);

        // The play button stays hidden until a result with a usable link arrives.
        ivPlay.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        if (movie != null) {
            movieTitle = movie.getOriginalTitle();
            titleText.setText(movie.getOriginalTitle());

            // Images are loaded only when the URL is non-empty and SiteConfig.isAutoUpdate is set;
            // otherwise both image views get the default drawable.
            if (!AppUtils.isNullOrEmpty(movie.getDescription()) && SiteConfig.isAutoUpdate) {
                Picasso.get().load(movie.getDescription())
                        .placeholder(R.drawable.img_default)
                        .error(R.drawable.img_default)
                        .fit()
                        .centerCrop().into(ivMovieImage);
                Picasso.get().load(movie.getDescription())
                        .placeholder(R.drawable.img_default)
                        .error(R.drawable.img_default)
                        .fit()
                        .centerCrop().into(ivMovieBackground);
            } else {
                ivMovieImage.setImageResource(R.drawable.img_default);
                ivMovieBackground.setImageResource(R.drawable.img_default);
            }

            // The favourite lookup is keyed by the thumbnail value, which is the same key
            // addFavorite and removeFavorite use in onClick.
            if (favoriteStore.isFavorite(movie.getThumbnail())) {
                ivFavorite.setImageResource(R.drawable.i_btn_love_selected);
                isFavorite = true;
            } else {
                ivFavorite.setImageResource(R.drawable.i_btn_love);
                isFavorite = false;
            }

            // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of
            // queuing on the serial default executor.
            new FetchDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{movie.getThumbnail()});
        }

        AppUtils.showAdmobBanner(this, adsBannerTop);
    }

    private void setClickListeners() {
        ivFavorite.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        ivComment.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        moreText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Before opening the player, the watch history is updated. An existing entry gets its date
        // refreshed to the current time in milliseconds as text. A new entry carries that
        // timestamp in the movie's url field before it is added.
        if (view == ivPlay) {
            if (favoriteStore.isInMovieHistory(movie.getThumbnail())) {
                favoriteStore.updateMovieHistoryDate(movie.getThumbnail(), System.currentTimeMillis() + "");
            } else {
                movie.setUrl(System.currentTimeMillis() + "");
                favoriteStore.addMovieHistory(movie);
            }
            AppUtils.openPlayer(this, movie, episodeUrl);
        } else if (view == ivFavorite) {
            // The flag is flipped first and the branch reads the new value, so a movie that was a
            // favourite is removed by its thumbnail key.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoriteStore.addFavorite(movie);
                ivFavorite.setImageResource(R.drawable.i_btn_love_selected);
                AppUtils.showToast(this, "Đã thêm vào danh sách ưa thích");
            } else {
                favoriteStore.removeFavorite(movie.getThumbnail());
                ivFavorite.setImageResource(R.drawable.i_btn_love);
                AppUtils.showToast(this, "Xóa anime này khỏi mục ưa thích");
            }
        } else if (view == ivComment) {
            openComments();
        } else if (view == moreText) {
            // The expanded state allows up to 1000 lines and the collapsed state 4. The link label
            // switches between the two underlined strings so that it names the other state.
            isContentExpanded = !isContentExpanded;
            if (isContentExpanded) {
                contentText.setMaxLines(1000);
                moreText.setText(R.string.small_tab_underline);
            } else {
                contentText.setMaxLines(4);
                moreText.setText(R.string.more_tab_underline);
            }
        } else if (view == ivBack) {
            finish();
        }
    }

    /**
     * The comments screen receives the page URL and title under the "url" and "title" keys.
     */
    private void openComments() {
        Intent commentIntent = new Intent(this, CommentAnimeActivity.class);
        commentIntent.putExtra("url", movie.getThumbnail());
        commentIntent.putExtra("title", movie.getOriginalTitle());
        startActivity(commentIntent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onItemOpenWithView(Movie thisMovie, View view) {
        // A related title reuses this activity. All state is reset as in loadMovieData, and
        // episodeUrl is cleared so the play button cannot act on the previous link before the new
        // page answers. Unlike loadMovieData, images load here whenever the URL is non-empty,
        // without checking isAutoUpdate.
        movie = thisMovie;
        movieTitle = thisMovie.getOriginalTitle();
        relatedMovies.clear();
        releaseYear = getResources().getString(R.string.updating);
        category = getResources().getString(R.string.updating);
        totalEpisodes = getResources().getString(R.string.updating);
        content = getResources().getString(R.string.updating);
        episodeUrl = null;
        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapText.setText(R.string.updating);
        contentText.setText(R.string.updating);
        ivPlay.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        titleText.setText(thisMovie.getOriginalTitle());

        if (!AppUtils.isNullOrEmpty(thisMovie.getDescription())) {
            Picasso.get().load(thisMovie.getDescription())
                    .placeholder(R.drawable.img_default)
                    .error(R.drawable.img_default)
                    .fit().centerCrop().into(ivMovieImage);
            Picasso.get().load(thisMovie.getDescription())
                    .placeholder(R.drawable.img_default)
                    .error(R.drawable.img_default)
                    .fit().centerCrop().into(ivMovieBackground);
        } else {
            ivMovieImage.setImageResource(R.drawable.img_default);
            ivMovieBackground.setImageResource(R.drawable.img_default);
        }

        if (favoriteStore.isFavorite(thisMovie.getThumbnail())) {
            ivFavorite.setImageResource(R.drawable.i_btn_love_selected);
            isFavorite = true;
        } else {
            ivFavorite.setImageResource(R.drawable.i_btn_love);
            isFavorite = false;
        }

        new FetchDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{thisMovie.getThumbnail()});
    }

    @Override
    public void onItemClick(Episode episode, int position) {
        // Clicking position 3, for example, stores 3, highlights and scrolls to that item, and
        // makes the episode's id the play link. The fetch below then loads that id as a page URL,
        // and a play link found there replaces it.
        selectedEpisode = position;
        episodeUrl = episode.getId();
        if (episodeAdapter != null) {
            episodeAdapter.setSelectedPosition(selectedEpisode);
            episodeAdapter.notifyDataSetChanged();
            episodeRecycler.scrollToPosition(selectedEpisode);
        }
        // The episode page is loaded through the same detail parser
        new FetchDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{episode.getId()});
    }

    @Override
    public void onItemOpen(unnamed.Movie movie) {
    }

    /**
     * Each task instance has its own parsedRelated list, so overlapping fetches do not mix their
     * results. The list is copied into relatedMovies only on the main thread.
     */
    class FetchDetailTask extends AsyncTask {
        private final ArrayList<Movie> parsedRelated = new ArrayList<>();

        private FetchDetailTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so the loader is shown before the background
            // work starts.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The first element of the String array is the page URL; any further elements are
            // ignored.
            return parseDetailPage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The raw AsyncTask passes results as Object, so the Boolean from parseDetailPage is
            // unboxed here before the views are updated.
            showDetailResult((Boolean) o);
        }

        protected Boolean parseDetailPage(String... strArr) {
            try {
                // A missing network reports failure here; a failed fetch or parse reports it below.
                if (!AppUtils.isNetworkAvailable(DetailAVNActivity.this)) return false;

                // This is a blocking HTTP GET, which is why it runs in doInBackground; a
                // connection or HTTP error throws into the catch below.
                org.jsoup.nodes.Document doc = Jsoup.connect(strArr[0]).get();

                // Only the first matching link is used. If the page has none, episodeUrl keeps its
                // earlier value, for example the episode id set by onItemClick.
                Element element = doc.select("a.btn-red").first();
                if (element != null) {
                    episodeUrl = element.attr("href");
                }

                Element description = doc.select("#description-clip .message").first();
                if (description != null) {
                    content = description.text();
                }

                // Labels and values are selected as two separate lists. The loop length comes from
                // the values list, and each label is read from the labels list at the same index.
                org.jsoup.select.Elements movieInfos = doc.select("div.movie-info span.info-phimcms");
                org.jsoup.select.Elements movieInfoValues = doc.select("div.movie-info span.info-phimcms-2");

                // Info labels and values are paired by index
                for (int i = 0; i < movieInfoValues.size(); i++) {
                    String infoType = movieInfos.get(i).text();

                    // Each label is tested against three fixed substrings, and a match writes the
                    // trimmed value at the same index into releaseYear, totalEpisodes or category.
                    // If label 2 contains the category text, category becomes value 2. Labels
                    // matching none are skipped.
                    if (!AppUtils.isNullOrEmpty(infoType) && infoType.contains("Năm phát hành")) {
                        releaseYear = movieInfoValues.get(i).text().trim();
                    }
                    if (!AppUtils.isNullOrEmpty(infoType) && infoType.contains("Số tập anime")) {
                        totalEpisodes = movieInfoValues.get(i).text().trim();
                    }
                    if (!AppUtils.isNullOrEmpty(infoType) && infoType.contains("Thể loại")) {
                        category = movieInfoValues.get(i).text().trim();
                    }
                }

                // Each related post becomes one Movie: the link's href as its page URL, the image
                // URL (data-original preferred over src), the status text as its genre, and the
                // title text. A post without a link still yields a Movie holding only a title and
                // the source.
                org.jsoup.select.Elements relatedElements = doc.select("div.movie-info-block div.widget-post");
                if (relatedElements.size() > 0) {
                    for (int j = 0; j < relatedElements.size(); j++) {
                        Element link = relatedElements.get(j).getElementsByTag("a").first();

                        Movie newMovie = new Movie();
                        if (link != null) {
                            newMovie.setThumbnail(link.attr("href"));

                            org.jsoup.nodes.Element image = link.select("img").first();
                            if (image != null) {
                                String imgUrl = image.attr("src");
                                if (image.hasAttr("data-original")) {
                                    imgUrl = image.attr("data-original");
                                }
                                newMovie.setDescription(imgUrl);
                            }

                            org.jsoup.nodes.Element status = link.select("span.status").first();
                            if (status != null) {
                                newMovie.setGenre(status.text());
                            }
                        }

                        org.jsoup.nodes.Element title = relatedElements.get(j).select("div.tenphim-hinhanh").first();
                        if (title != null) {
                            newMovie.setOriginalTitle(title.text());
                        }

                        // Every related item is tagged with the AVN source, whatever its fields
                        // hold.
                        newMovie.setSource(VideoSource.AVN);
                        parsedRelated.add(newMovie);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // A missing network, a failed connection or a parse exception yields false, so the
            // offline toast is shown; fields keep their earlier values.
            return true;
        }

        protected void showDetailResult(Boolean result) {
            super.onPostExecute(result);
            // Any exception in this block is swallowed and the remaining view updates are skipped,
            // but hiding the loader and resetting the scroll below still run.
            try {
                // A failed fetch shows the toast but still goes on to update the views, which then
                // show the earlier or placeholder values.
                if (!result) {
                    AppUtils.showToast(DetailAVNActivity.this, R.string.not_connection_internet);
                }

                // Play is offered only when the link is non-empty, starts with "http" and
                // isAutoUpdate is set. A relative href, for example one starting with "/", hides
                // the button and shows the update-episode toast instead.
                if (!AppUtils.isNullOrEmpty(episodeUrl) && episodeUrl.startsWith("http") && SiteConfig.isAutoUpdate) {
                    ivPlay.setVisibility(View.VISIBLE);
                } else {
                    ivPlay.setVisibility(View.GONE);
                    Toast.makeText(DetailAVNActivity.this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
                }

                // The list is replaced, not appended to, so opening related titles one after
                // another does not pile up results. A new adapter is built for each non-empty
                // result, and the bottom banner appears only when related titles exist.
                relatedMovies.clear();
                relatedMovies.addAll(parsedRelated);
                if (relatedMovies.size() > 0) {
                    AppUtils.showAdmobBottomBanner(DetailAVNActivity.this, adsBannerBottom);
                    relatedLayout.setVisibility(View.VISIBLE);
                    relatedAdapter = new RelatedAdapter(DetailAVNActivity.this, relatedMovies, DetailAVNActivity.this);
                    relatedRecycler.setAdapter(relatedAdapter);
                } else {
                    relatedLayout.setVisibility(View.GONE);
                }

                // The episode adapter is created once, on the first result, and later highlight
                // changes come from onItemClick. The episode row's visibility is decided only at
                // this moment, from the size of the episodes list.
                if (episodeAdapter == null) {
                    episodeAdapter = new EpisodeAdapter(DetailAVNActivity.this, episodes, DetailAVNActivity.this, new HashMap());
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

                // Fields the page did not supply still hold the placeholder or the previous
                // movie's value at this point.
                categoryText.setText(category);
                yearText.setText(releaseYear);
                totalChapText.setText(totalEpisodes);
                contentText.setText(content);
                titleText.setText(movieTitle);
                // Parsed details are copied onto the movie so that later history and favorite
                // saves store them. The genre field receives the episode count.
                movie.setOriginalTitle(movieTitle);
                movie.setYear(content);
                movie.setStatus(releaseYear);
                movie.setEpisodeCount(category);
                movie.setGenre(totalEpisodes);
            } catch (Exception e) {
            }

            // The loader is hidden only when isAutoUpdate is set; otherwise it stays visible after
            // the result.
            if (SiteConfig.isAutoUpdate) {
                loadingBar.setVisibility(View.GONE);
            }

            // Scrolling back to the top makes a newly opened related title start at its header.
            scrollMain.scrollTo(0, 0);
        }
    }
}
