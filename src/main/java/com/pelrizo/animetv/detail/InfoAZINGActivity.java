/*
 * Shows the detail screen for one anime passed in the intent's "video" extra, and marks its
 * favorite state from the local AnimeDatabase. InfoLoadTask then fetches the page at the movie's
 * thumbnail link and scrapes artwork, description, category, nation, duration, year and a season
 * list into the views. When it finishes, it resets the season to 0 and starts VideoListTask, which
 * scrapes the chosen season's episode pages, or the movie page itself when there are no seasons,
 * into the list behind the grid adapter. Tapping an episode or the watch button puts seasons and
 * episodes into AppUtils static fields and opens PlayAZINGActivity. Picking another season in the
 * dialog reruns the episode load.
 */
package com.pelrizo.animetv.detail;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.pelrizo.animetv.activities.CommentAnimeActivity;
import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.animetv.watchings.PlayAZINGActivity;
import com.pelrizo.group.animetv.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AnimeDatabase;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.HttpHelper;
import unnamed.Movie;
import unnamed.SiteConfig;
import unnamed.Subtitle;
import unnamed.VideoListAdapter;
import unnamed.VideoSource;

/**
 * Handles its own clicks for the header, favorite, watch and season views, and grid item clicks
 * through VideoListAdapter's listener.
 */
public class InfoAZINGActivity extends AppCompatActivity implements View.OnClickListener, VideoListAdapter.OnItemClickListener {
    private RecyclerView videoRecycler;
    private RecyclerView.LayoutManager layoutManager;
    private LinearLayout mainLayout;
    private ProgressBar loadingBar;
    private FontTextView seasonText, chapText;
    private ImageView movieImage, backgroundImage, seasonImage, backIcon, commentIcon;
    private ScrollView scrollView;

    private FontTextView nationText, yearText, categoryText, contentText;
    private FontTextView favoriteText;
    private LinearLayout adsBanner, favoriteButton, watchButton;

    private VideoListAdapter videoAdapter;
    /**
     * The most recently started episode load. Each task sets it in onPreExecute, and onPostExecute
     * compares against it so a slower, older load cannot overwrite newer results.
     */
    private VideoListTask videoTask;
    private AnimeDatabase favoriteStore;

    private Movie video;
    /**
     * Episode list shown in the grid. The adapter is built with this same list, so later loads
     * refill it in place and call notifyDataSetChanged instead of building a new adapter.
     */
    private ArrayList<Movie> videos;
    /**
     * Filled by InfoLoadTask: each Subtitle holds a season's name in its language field and the
     * season page link in its url field.
     */
    private ArrayList<Subtitle> seasons;

    private boolean isFavorite;
    /**
     * Index into seasons. It is reset to 0 after every info load, changed from the season dialog,
     * and passed to the player as pos_season.
     */
    private int selectedSeason = 0;
    /**
     * Scraped page values. They stay null when the page lacks the element, and onPostExecute then
     * shows the placeholder text instead.
     */
    private String year, nation, backgroundUrl, posterUrl, category, duration, description;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // bindViews must run before loadData, which reads the intent movie and the bound views;
        // applyNightTheme comes after bindViews because titleLayout is assigned there.
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_info_clip);
        this.bindViews();
        this.loadData();
        this.setListeners();
        this.applyNightTheme();
    }

    private LinearLayout titleLayout;
    private void applyNightTheme(){
        // Night colours apply only when themeIndex is 1. The season dialog uses the same check for
        // its style.
        if (SiteConfig.themeIndex == 1) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    private void bindViews() {
        // If the extra is missing, video stays null and loadData skips all loading, leaving the
        // layout's defaults on screen.
        video = (Movie) getIntent().getSerializableExtra("video");
        videoRecycler = (RecyclerView) findViewById(R.id.rvVideo);
        mainLayout = (LinearLayout) findViewById(R.id.lnVideoMain);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoadingMain);
        seasonText = (FontTextView) findViewById(R.id.tvSeason);
        chapText = (FontTextView) findViewById(R.id.tvChap);
        movieImage = (ImageView) findViewById(R.id.imgMovie);
        backgroundImage = (ImageView) findViewById(R.id.bgMovie);
        favoriteText = (FontTextView) findViewById(R.id.tvFav);
        favoriteButton = (LinearLayout) findViewById(R.id.lnFavorite);

        watchButton = (LinearLayout) findViewById(R.id.lnWatching);
        nationText = (FontTextView) findViewById(R.id.tvNation);
        yearText = (FontTextView) findViewById(R.id.tvYear);

        categoryText = (FontTextView) findViewById(R.id.tvCategory);
        chapText = (FontTextView) findViewById(R.id.tvChap);
        seasonImage = (ImageView) findViewById(R.id.ivSeason);
        contentText = (FontTextView) findViewById(R.id.tvContent);
        scrollView = (ScrollView) findViewById(R.id.scrollMain);
        adsBanner = (LinearLayout) findViewById(R.id.lnAdsBanner);
        commentIcon = (ImageView) findViewById(R.id.ivComment);

        backIcon = (ImageView) findViewById(R.id.ivBack);
        titleText = (FontTextView) findViewById(R.id.tvTitle);
        titleLayout = (LinearLayout) findViewById(R.id.lnTitle);

        // Two-column grid. Nested scrolling is off because the grid sits inside scrollView, and
        // the ScrollView is made focusable so it can take focus ahead of its children.
        layoutManager = new GridLayoutManager(this, 2);
        videoRecycler.setLayoutManager(layoutManager);
        videoRecycler.setItemViewCacheSize(0);
        videoRecycler.setHasFixedSize(true);
        videoRecycler.setNestedScrollingEnabled(false);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    }

    private FontTextView titleText;
    private void loadData() {
        AppUtils.showAdmobBanner(this, adsBanner);
        favoriteStore = new AnimeDatabase(this);
        videos = new ArrayList<Movie>();
        seasons = new ArrayList<Subtitle>();

        // Everything below depends on the intent movie; without it no network load starts.
        if (video != null) {
            titleText.setText(video.getOriginalTitle());
            // Favorites are keyed by the thumbnail field, which here holds the movie page link,
            // the same value InfoLoadTask fetches.
            if (favoriteStore.isFavorite(video.getThumbnail())) {
                favoriteText.setText(R.string.remove_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
                isFavorite = true;
            } else {
                favoriteText.setText(R.string.add_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
                isFavorite = false;
            }
            // The image link is read from the movie's description field. The poster loads only
            // when SiteConfig.isAutoUpdate is set, while the background loads whenever a link
            // exists; both are replaced again after the page is scraped.
            if (!AppUtils.isNullOrEmpty(video.getDescription())&& SiteConfig.isAutoUpdate) {
                Picasso.get().load(video.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(movieImage);
            } else {
                movieImage.setImageResource(R.drawable.img_default);
            }
            if (!AppUtils.isNullOrEmpty(video.getDescription())) {
                Picasso.get().load(video.getDescription()).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(backgroundImage);
            } else {
                backgroundImage.setImageResource(R.drawable.img_default);
            }
            // The page link goes in as params[0]; the task is run on the thread pool executor.
            new InfoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video.getThumbnail());
        }
    }

    private void setListeners() {
        favoriteButton.setOnClickListener(this);
        watchButton.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
        seasonImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == seasonImage) {
            this.showSeasonDialog();
        } else if (v == favoriteButton) {
            // The flag is flipped first and its new value picks add or remove. Store and button
            // stay in step only while isFavorite matches what loadData read from the store.
            isFavorite = !isFavorite;
            if (isFavorite) {
                favoriteStore.addFavorite(video);
                favoriteText.setText(R.string.remove_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
            } else {
                favoriteStore.removeFavorite(video.getThumbnail());
                favoriteText.setText(R.string.add_favorite);
                favoriteButton.setBackgroundResource(R.drawable.bg_button_favorite);
            }
        } else if (v == commentIcon) {
            this.openComments();

        } else if (v == watchButton) {
            this.playMovie();
        } else if (v == backIcon) {
            this.finish();
        }
    }

    private void showSeasonDialog() {
        if (seasons.size() > 0) {
            // Labels keep the order of seasons, so the index the dialog reports maps straight to
            // seasons.get(index).
            CharSequence[] str = new CharSequence[seasons.size()];
            for (int i = 0; i < seasons.size(); i++) {
                str[i] = seasons.get(i).getLanguage();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The night dialog style uses the same themeIndex check as applyNightTheme.
            if (SiteConfig.themeIndex == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            }
            AlertDialog dialog = builder.setTitle("Lựa chọn season").setSingleChoiceItems(str, selectedSeason, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int selectedIndex) {
                    // Picking the current season only dismisses the dialog. Another pick updates
                    // the label and starts a fresh VideoListTask, which replaces videoTask, so an
                    // older load still running is ignored when it ends.
                    if (selectedSeason != selectedIndex) {
                        selectedSeason = selectedIndex;
                        seasonText.setText(seasons.get(selectedSeason).getLanguage());
                        new VideoListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, null).create();
            dialog.show();
        } else {
            Toast.makeText(this, "Không có season nào", Toast.LENGTH_SHORT).show();
        }
    }

    private void playMovie() {
        // Needs at least one loaded episode; otherwise only the toast shows and nothing is written
        // to history.
        if (videos != null && videos.size() > 0) {
            // History is keyed by the thumbnail link. An existing entry gets its date set to the
            // current millis as a string, while a new entry carries the millis in its url field
            // before it is added.
            if (favoriteStore.isInMovieHistory(video.getThumbnail())) {
                favoriteStore.updateMovieHistoryDate(video.getThumbnail(), "" + System.currentTimeMillis());
            } else {
                video.setUrl("" + System.currentTimeMillis());
                favoriteStore.addMovieHistory(video);
            }
            // Seasons and episodes go to the player through static fields rather than the intent.
            AppUtils.entries = seasons;
            AppUtils.videos = videos;

            Intent intent = new Intent(this, PlayAZINGActivity.class);
            // The watch button always starts at the first episode of the current list, position 0.
            intent.putExtra("video", videos.get(0));
            intent.putExtra("pos_video", 0);
            intent.putExtra("pos_season", selectedSeason);
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.movie_update_episode, Toast.LENGTH_SHORT).show();
        }
    }


    private void openComments() {
        Intent intent = new Intent(this, CommentAnimeActivity.class);
        // The comment screen gets the same page link that keys favorites and history.
        intent.putExtra("url", video.getThumbnail());
        intent.putExtra("title", video.getOriginalTitle());
        startActivity(intent);
    }


    @Override
    public void onItemClick(Movie video, int position) {

        // Same handoff as playMovie, but it starts at the tapped episode and position and does not
        // touch watch history.
        AppUtils.entries = seasons;
        AppUtils.videos = videos;
        Intent intent = new Intent(this, PlayAZINGActivity.class);
        intent.putExtra("video", video);
        intent.putExtra("pos_video", position);
        intent.putExtra("pos_season", selectedSeason);
        startActivity(intent);
    }


    /**
     * Fetches and scrapes the movie page on a worker thread. It hides the main layout behind the
     * progress bar until onPostExecute fills the views, then starts the episode load.
     */
    private class InfoLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Seasons are cleared before scraping, so a reload never appends to an earlier
                // list.
                seasons.clear();
                if (params[0] != null) {
                    String content = HttpHelper.getInstance().getWithParams(params[0], null, null);
                    if (!AppUtils.isNullOrEmpty(content)) {
                        Document doc = Jsoup.parse(content);
                        if (doc != null) {
                            // Get background
                            Element backElement = doc.select(".fluid-img a img").first();
                            if (backElement != null) {
                                backgroundUrl = backElement.attr("src");
                            }

                            // Get info
                            Element infoElement = doc.select(".info-program .outside-des").first();
                            if (infoElement != null) {
                                Element imageElement = infoElement.select("img").first();
                                if (imageElement != null) {
                                    posterUrl = imageElement.attr("src");
                                }

                                Elements genres = infoElement.select(".box-description .tag");
                                // The category comes from the second tag, so at least two are
                                // needed. Its label prefix is removed, but surrounding whitespace
                                // is left in place.
                                if (genres != null && genres.size() > 1) {
                                    category = genres.get(1).text().replace("Thể loại:", "");
                                }

                                Element descElement = infoElement.select("#_description").first();
                                if (descElement != null) {
                                    description = descElement.text();
                                }

                            }

                            // Each statistics row is matched by its label text and that label is
                            // stripped. A row matching no label is ignored, and a later matching
                            // row overwrites an earlier one.
                            Elements yearElements = doc.select(".info-program .box-statistics ul li");
                            if (yearElements != null) {
                                for (int i = 0; i < yearElements.size(); i++) {
                                    String yearItem = yearElements.get(i).text();
                                    if (yearItem.contains("Quốc gia")) {
                                        nation = yearElements.get(i).text().replace("Quốc gia:", "");
                                    }
                                    if (yearItem.contains("Thời lượng")) {
                                        duration = yearElements.get(i).text().replace("Thời lượng:", "");
                                    }
                                    // The match uses a shorter word than the prefix that is
                                    // removed, so a row containing the word under a different
                                    // prefix keeps its full text.
                                    if (yearItem.contains("Năm")) {
                                        year = yearElements.get(i).text().replace("Năm phát hành:", "");
                                    }
                                }
                            }

                            Element contentElement = doc.select(".wrap-content .mid-wrap").first();
                            if (contentElement != null) {
                                Elements seasonElements = contentElement.select(".section");
                                // Only sections with a title link become seasons, in page order;
                                // sections without one are skipped.
                                for (Element element : seasonElements) {
                                    Subtitle season = new Subtitle();
                                    Element aElement = element.select(".title-bar h2 a").first();
                                    if (aElement != null) {
                                        String link = aElement.attr("href");
                                        if (link != null) {
                                            // Relative hrefs get AppConfig.getConfigP() put in
                                            // front, while links already starting with "http"
                                            // (which includes https) are kept as they are.
                                            if (!link.startsWith("http")) {
                                                link = AppConfig.getConfigP() + link;
                                            }
                                            season.setLanguage(aElement.text());
                                            season.setUrl(link);
                                            seasons.add(season);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                // Any failure ends scraping at that point. Fields and seasons set so far are kept,
                // and onPostExecute still runs.
                exception.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The scraped poster replaces the intent's image and is saved into the movie's
            // description field, so later favorite or history writes carry it. With isAutoUpdate
            // off, both images fall back to the default.
            if (!AppUtils.isNullOrEmpty(posterUrl) && SiteConfig.isAutoUpdate) {
                video.setDescription(posterUrl);
                Picasso.get().load(posterUrl).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(movieImage);
            } else {
                movieImage.setImageResource(R.drawable.img_default);
            }
            if (!AppUtils.isNullOrEmpty(backgroundUrl) && SiteConfig.isAutoUpdate) {
                Picasso.get().load(backgroundUrl).placeholder(R.drawable.img_default).error(R.drawable.img_default).fit().centerCrop().into(backgroundImage);
            } else {
                backgroundImage.setImageResource(R.drawable.img_default);
            }

            // The description text is stored through setYear as well as shown. When it is empty,
            // the placeholder text goes into both the movie and the view.
            if (!AppUtils.isNullOrEmpty(description)) {
                video.setYear(description);
                contentText.setText(description);
            } else {
                video.setYear("Đang cập nhật");
                contentText.setText("Đang cập nhật");
            }

            if (!AppUtils.isNullOrEmpty(duration)) {
                // Duration is stored through setGenre, and nation also goes through setGenre just
                // below, so when both are present the movie keeps the nation value.
                video.setGenre(duration);
                chapText.setText(duration);
            } else {
                chapText.setText("Đang cập nhật");
            }

            if (!AppUtils.isNullOrEmpty(category)) {
                video.setEpisodeCount(category);
                categoryText.setText(category);
            } else {
                categoryText.setText("Đang cập nhật");
            }

            if (!AppUtils.isNullOrEmpty(nation)) {
                video.setGenre(nation);
                nationText.setText(nation);
            } else {
                nationText.setText("Đang cập nhật");
            }

            if (!AppUtils.isNullOrEmpty(year)) {
                video.setStatus(year);
                yearText.setText(year);
            } else {
                yearText.setText("Đang cập nhật");
            }

            // The loading bar stays visible here; VideoListTask hides it when episodes arrive.
            mainLayout.setVisibility(View.VISIBLE);
            // The season resets to 0 and the episode load starts only now, because VideoListTask
            // reads the freshly scraped seasons.
            selectedSeason = 0;
            new VideoListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Loads the episode list on a worker thread. With seasons, it reads the page count from the
     * first page of the selected season and then fetches every page. Without seasons, it reads a
     * single watch link or an item list from the movie page.
     */
    private class VideoListTask extends AsyncTask<Void, Void, Void> {
        // Episodes of this load. They reach the shown list only on the UI thread.
        private final ArrayList<Movie> videos = new ArrayList<Movie>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Registered on the UI thread before any background work, so videoTask always names
            // the last task started.
            videoTask = this;
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Episodes are filled into this task's own list on the worker thread, then copied
                // to the shown list in onPostExecute.
                videos.clear();
                if (seasons.size() > 0) {
                    // Defaults to a single page when no pagination is found or anything fails
                    // while counting.
                    int pageNumber = 1;
                    try {
                        String seasonUrl = seasons.get(selectedSeason).getUrl();
                        String content = HttpHelper.getInstance().getWithParams(seasonUrl, null, null);
                        if (!AppUtils.isNullOrEmpty(content)) {
                            Document doc = Jsoup.parse(content);
                            if (doc != null) {
                                Elements numberElements = doc.select("ul.pagination li");
                                if (numberElements != null && numberElements.size() > 0) {
                                    Element lastPage = numberElements.last().select("a").first();
                                    if (lastPage != null && lastPage.text().toLowerCase().contains("cuối")) {
                                        // The page count is whatever follows "page=" in the
                                        // last-page link: for example, an href ending "?page=7"
                                        // gives "7", so seven pages are fetched.
                                        String page = lastPage.attr("href").substring(lastPage.attr("href").indexOf("page=") + 5);
                                        try {
                                            pageNumber = Integer.parseInt(page);
                                        } catch (Exception exception) {
                                            // If that text is not a number, the count falls back
                                            // to the number of pagination items minus two: nine
                                            // items give 7 pages. With two or fewer items it stays
                                            // 1.
                                            if (numberElements.size() > 2) {
                                                pageNumber = numberElements.size() - 2;
                                            }
                                        }
                                    } else if (numberElements.size() > 2) {
                                        pageNumber = numberElements.size() - 2;
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                        pageNumber = 1;
                    }
                    // Guarantees at least one request even if the parsed count is zero or
                    // negative.
                    if (pageNumber <= 0) pageNumber = 1;
                    for (int i = 0; i < pageNumber; i++) {
                        String seasonUrl = seasons.get(selectedSeason).getUrl();
                        // With pageNumber 3 this requests the season link followed by "?&page=1",
                        // then 2, then 3, one after another. A page that returns empty content
                        // adds nothing.
                        seasonUrl = seasonUrl + "?&page=" + (i + 1);

                        String content = HttpHelper.getInstance().getWithParams(seasonUrl, null, null);
                        if (!AppUtils.isNullOrEmpty(content)) {
                            Document doc = Jsoup.parse(content);
                            if (doc != null) {
                                Elements elements = doc.select(".video-item .item");
                                if (elements != null) {
                                    // Logic lấy content
                                    for (Element element : elements) {
                                        Movie video = new Movie();
                                        Element aElement = element.select("a").first();
                                        if (aElement != null) {
                                            // Episode links always get the config prefix, with no
                                            // check for "http" as is done for seasons.
                                            video.setThumbnail(AppConfig.getConfigP() + aElement.attr("href"));
                                            Element imageElement = aElement.select("img").first();
                                            if (imageElement != null) {
                                                video.setDescription(imageElement.attr("src"));
                                            }
                                        }
                                        Element titleElement = element.select(".box-description h2").first();
                                        if (titleElement != null) {
                                            video.setOriginalTitle(titleElement.text());
                                        }
                                        Element descriptionElement = element.select(".box-description .info-detail span").last();
                                        if (descriptionElement != null) {
                                            video.setGenre(descriptionElement.text());
                                        }
                                        video.setSource(VideoSource.AZING);
                                        videos.add(video);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without seasons, the movie page itself is fetched again to find what to
                    // play.
                    String content = HttpHelper.getInstance().getWithParams(video.getThumbnail(), null, null);
                    if (!AppUtils.isNullOrEmpty(content)) {
                        Document doc = Jsoup.parse(content);
                        if (doc != null) {
                            try {
                                // A direct watch button whose link starts with "http" yields
                                // exactly one entry and skips the item list below.
                                Element urlElement = doc.select(".button-list a.btn-default").first();
                                if (urlElement != null) {
                                    if (urlElement.hasAttr("href")) {
                                        String attr = urlElement.attr("href");
                                        if (!AppUtils.isNullOrEmpty(attr) && attr.startsWith("http")) {
                                            // The watch entry is its own movie, so the screen's
                                            // movie keeps its page link for favorite, history and
                                            // comment.
                                            Movie watch = new Movie();
                                            watch.setThumbnail(attr);
                                            watch.setOriginalTitle(video.getOriginalTitle());
                                            watch.setDescription(video.getDescription());
                                            watch.setGenre(video.getGenre());
                                            watch.setSource(VideoSource.AZING);
                                            videos.add(watch);
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                            }
                            // The item list is read only when no button entry was added.
                            if (videos.size() <= 0) {
                                Element contentElement = doc.select(".inner-section").first();
                                if (contentElement != null) {
                                    Elements elements = contentElement.select(".item");
                                    if (elements != null) {
                                        // Logic lấy content
                                        for (Element element : elements) {
                                            Movie video = new Movie();
                                            Element aElement = element.select("a").first();
                                            if (aElement != null) {
                                                video.setThumbnail(AppConfig.getConfigP() + aElement.attr("href"));
                                                Element imageElement = aElement.select("img").first();
                                                if (imageElement != null) {
                                                    video.setDescription(imageElement.attr("src"));
                                                }
                                            }
                                            Element titleElement = element.select(".description .title").first();
                                            if (titleElement != null) {
                                                video.setOriginalTitle(titleElement.text());
                                            }
                                            Element descriptionElement = element.select(".description .info-video").last();
                                            if (descriptionElement != null) {
                                                video.setGenre(descriptionElement.text());
                                            }
                                            video.setSource(VideoSource.AZING);
                                            videos.add(video);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                // A failure keeps whatever episodes were gathered before it; onPostExecute still
                // shows them.
                Log.e("Pelrizo", "Exception: " + exception.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only the latest episode load is shown.
            if (videoTask != this) return;
            // The activity list is refilled from the task's list here on the UI thread, so the
            // adapter never sees a half-built list.
            InfoAZINGActivity.this.videos.clear();
            InfoAZINGActivity.this.videos.addAll(videos);
            // The adapter is created once, on the first result, and is bound to the activity's
            // list; later loads only notify it.
            if (videoAdapter == null) {
                videoAdapter = new VideoListAdapter(InfoAZINGActivity.this, InfoAZINGActivity.this.videos, 0, InfoAZINGActivity.this);
                videoRecycler.setAdapter(videoAdapter);
            } else {
                videoAdapter.notifyDataSetChanged();
            }
            // The label is hidden when there is no season at the selected index, as when the
            // season list is empty.
            if (seasons.size() > selectedSeason) {
                seasonText.setVisibility(View.VISIBLE);
                seasonText.setText(seasons.get(selectedSeason).getLanguage());
            } else {
                seasonText.setVisibility(View.GONE);
            }
            // An empty result shows the disabled button style and a toast; playMovie still checks
            // the list itself before starting playback.
            if (videos.size() <= 0) {
                watchButton.setBackgroundResource(R.drawable.bg_button_favorite_disable);
                Toast.makeText(InfoAZINGActivity.this, R.string.not_found_chap, Toast.LENGTH_SHORT).show();
            } else {
                watchButton.setBackgroundResource(R.drawable.bg_button_gradient_round);
            }
            loadingBar.setVisibility(View.GONE);
        }
    }
}
