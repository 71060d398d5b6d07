/*
 * Shows the detail screen for one anime passed in the launching intent, then fills it from the
 * anime's web page. The Movie's fields set the title, poster and favourite state right away, and a
 * LoadDetailTask fetches and parses the page at the Movie's thumbnail value. The task stores what
 * it parses in the activity's fields, and onPostExecute copies them into the views and shows the
 * play button only when a usable link was found. Opening a related item or an episode starts
 * another task on the same serial executor, and the play button opens the player with whatever
 * link was stored last.
 */
package com.pelrizo.animetv.detail;

import android.content.Context;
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

/**
 * Acts as its own click, item and menu listener, so every button, the related grid and the episode
 * adapter call back into this one instance.
 */
public class DetailA4UActivity extends AppCompatActivity implements View.OnClickListener , ItemClickListener , MenuListener {
    /**
     * Current anime; replaced when a related item is opened, and written back by each finished
     * task.
     */
    private Movie anime;

    /**
     * These detail strings start as the "updating" text and keep it unless a task finds the
     * matching element on the page.
     */
    private String title;
    private String year;
    private String totalEpisodes;
    private String category;
    private String content;
    /**
     * Link handed to the player; set by an episode click and by each task from the page's last
     * data link, so the most recent writer wins.
     */
    private String episodeUrl;

    private ImageView commentButton;
    private ImageView playButton;
    private ImageView favoriteButton;
    private ImageView posterImage;
    private ImageView backgroundImage;
    private ImageView backButton;
    private FontTextView moreButton;
    private View backgroundView;
    private FontTextView yearText;
    private FontTextView categoryText;
    private FontTextView totalChapterText;
    private FontTextView contentText;
    private FontTextView titleText;
    private ProgressBar loadingBar;

    private RecyclerView relatedList;
    private LinearLayout relatedContainer;
    private RecyclerView.LayoutManager relatedLayoutManager;
    private RelatedAdapter relatedAdapter;
    /**
     * Cleared when a related item is opened; the related section is shown only while this list
     * holds items.
     */
    private ArrayList<Movie> relatedAnimes;

    private RecyclerView episodeList;
    private LinearLayout episodeContainer;
    /**
     * Filled only once, when empty, from the first task that parses episode items; the adapter
     * keeps a reference to this same list.
     */
    private ArrayList<Episode> episodes;
    private EpisodeAdapter episodeAdapter;

    private LinearLayout adsBannerContainer;

    private boolean isFavorite;
    private boolean isContentExpanded = false;
    /**
     * Index of the highlighted episode, from a click or from the parsed list item whose link
     * matches episodeUrl.
     */
    private int selectedEpisode;
    private AnimeDatabase favoriteManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_detail_anime);
        // Views must be bound before initData and setClickListeners, which both dereference them.
        bindViews();
        initData();
        setClickListeners();
        applyNightTheme();
    }

    private void applyNightTheme(){
        // Only themeIndex 1 gets the night background colour; other values keep the layout's
        // colour.
        if(SiteConfig.themeIndex == 1){
            backgroundView.setBackgroundColor(getResources().getColor(R.color.colorDetailNight));
        }
    }

    private void bindViews(){
        posterImage = findViewById(R.id.imgMovie);
        backgroundImage = findViewById(R.id.bgMovie);
        backgroundView = findViewById(R.id.bgMain);
        playButton = findViewById(R.id.ivPlay);
        favoriteButton = findViewById(R.id.ivFavorite);
        commentButton = findViewById(R.id.ivComment);
        backButton = findViewById(R.id.ivBack);
        yearText = findViewById(R.id.tvYear);
        moreButton = findViewById(R.id.tvMore);
        categoryText = findViewById(R.id.tvCategory);
        totalChapterText = findViewById(R.id.tvTotalChap);
        contentText = findViewById(R.id.tvContent);
        loadingBar = findViewById(R.id.pbLoading);
        titleText = findViewById(R.id.titleVideo);
        relatedList = findViewById(R.id.rvRelated);
        relatedContainer = findViewById(R.id.lnRelated);
        episodeContainer = findViewById(R.id.lnEpisode);
        episodeList = findViewById(R.id.rvEpisode);
        adsBannerContainer = findViewById(R.id.lnAdsBanner);

        // Related items show three per row.
        relatedLayoutManager = new GridLayoutManager(this,3);
        relatedList.setLayoutManager(relatedLayoutManager);
        relatedList.setItemViewCacheSize(0);
        relatedList.setHasFixedSize(true);
        relatedList.setNestedScrollingEnabled(false);

        // Episodes scroll sideways in a single row.
        episodeList.setLayoutManager(new LinearLayoutManager(this , LinearLayoutManager.HORIZONTAL, false));
        episodeList.setItemViewCacheSize(0);
        episodeList.setHasFixedSize(true);
        episodeList.setNestedScrollingEnabled(false);
    }

    /**
     * Reads the Movie from the "video" extra; if it is absent, the views keep the "updating" text
     * and no page is loaded, but the banner is still shown.
     */
    private void initData(){
        anime = (Movie)getIntent().getSerializableExtra("video");
        favoriteManager = new AnimeDatabase(this);
        relatedAnimes = new ArrayList<>();
        episodes = new ArrayList<>();

        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);

        // The fields get the same placeholder text as the views, so a page missing an element
        // still shows "updating".
        year = getResources().getString(R.string.updating);
        category = getResources().getString(R.string.updating);
        totalEpisodes = getResources().getString(R.string.updating);
        content = getResources().getString(R.string.updating);

        // Play stays hidden until a finished task finds a link that passes its checks.
        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        if(anime != null){
            title = anime.getOriginalTitle();
            titleText.setText(anime.getOriginalTitle());

            if(!AppUtils.isNullOrEmpty(anime.getDescription())){
                // The Movie's description holds the image URL here; the same image fills both the
                // poster and the blurred background.
                Picasso.get().load(anime.getDescription())
                        .placeholder(R.drawable.img_default)
                        .error(R.drawable.img_default)
                        .fit().centerCrop()
                        .into(posterImage);

                Picasso.get().load(anime.getDescription())
                        .placeholder(R.drawable.img_default)
                        .error(R.drawable.img_default)
                        .fit().centerCrop()
                        .into(backgroundImage);
            }else{
                posterImage.setImageResource(R.drawable.img_default);
                backgroundImage.setImageResource(R.drawable.img_default);
            }

            // Favourites are keyed by the page URL kept in the thumbnail field.
            if(favoriteManager.isFavorite(anime.getThumbnail())){
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                isFavorite = true;
            }else{
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                isFavorite = false;
            }

            // Loads run on the serial executor, so a load started by a later click waits for one
            // still running.
            new LoadDetailTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, anime.getThumbnail());
        }

        AppUtils.showAdmobBanner(this,adsBannerContainer);
    }

    private void setClickListeners(){
        favoriteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // An existing history entry only gets its date refreshed; a new one stores the current
        // time in milliseconds, as text, in the url field before it is added.
        if(view == playButton){
            // Record the watch time in history before opening the player
            if(favoriteManager.isInMovieHistory(anime.getThumbnail())){
                favoriteManager.updateMovieHistoryDate(anime.getThumbnail(),System.currentTimeMillis() + "");
            }else{
                anime.setUrl("" + System.currentTimeMillis());
                favoriteManager.addMovieHistory(anime);
            }
            // Passes the link stored last, which may come from an episode click or from a task
            // that ran after it.
            AppUtils.openPlayer(this,anime,episodeUrl);
        }else if(view == favoriteButton){
            // The flag flips before the database call, so the icon and toast always match the new
            // state.
            isFavorite = !isFavorite;
            if(isFavorite){
                favoriteManager.addFavorite(anime);
                favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
                AppUtils.showToast(this,"Đã thêm vào danh sách ưa thích");
            }else{
                favoriteManager.removeFavorite(anime.getThumbnail());
                favoriteButton.setImageResource(R.drawable.i_btn_love);
                AppUtils.showToast(this,"Xóa anime này khỏi mục ưa thích");
            }
        }else if(view == commentButton){
            openComments();
        }else if(view == moreButton){
            // Expanded shows up to 1000 lines of the description; collapsed goes back to 4.
            isContentExpanded = !isContentExpanded;
            if(isContentExpanded){
                contentText.setMaxLines(1000);
                moreButton.setText(R.string.small_tab_underline);
            }else{
                contentText.setMaxLines(4);
                moreButton.setText(R.string.more_tab_underline);
            }
        }else if(view == backButton){
            finish();
        }
    }

    /**
     * Comments are looked up by the same page URL used as the favourite key.
     */
    private void openComments(){
        Intent intent = new Intent(this, CommentAnimeActivity.class);
        intent.putExtra("url", anime.getThumbnail());
        intent.putExtra("title", anime.getOriginalTitle());
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onItemOpen(Movie item) {}

    @Override
    public void onItemOpenWithView(Movie item, View view) {
        anime = item;
        relatedAnimes.clear();

        categoryText.setText(R.string.updating);
        yearText.setText(R.string.updating);
        totalChapterText.setText(R.string.updating);
        contentText.setText(R.string.updating);

        playButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        titleText.setText(item.getOriginalTitle());

        if(!AppUtils.isNullOrEmpty(item.getDescription())){
            Picasso.get().load(item.getDescription())
                    .placeholder(R.drawable.img_default)
                    .error(R.drawable.img_default)
                    .fit().centerCrop()
                    .into(posterImage);

            Picasso.get().load(item.getDescription())
                    .placeholder(R.drawable.img_default)
                    .error(R.drawable.img_default)
                    .fit().centerCrop()
                    .into(backgroundImage);
        }else{
            posterImage.setImageResource(R.drawable.img_default);
            backgroundImage.setImageResource(R.drawable.img_default);
        }

        if(favoriteManager.isFavorite(item.getThumbnail())){
            favoriteButton.setImageResource(R.drawable.i_btn_love_selected);
            isFavorite = true;
        }else{
            favoriteButton.setImageResource(R.drawable.i_btn_love);
            isFavorite = false;
        }

        new LoadDetailTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, item.getThumbnail());
    }

    @Override
    public void onItemClick(Episode item, int position) {
        selectedEpisode = position;
        episodeUrl = item.getSourceUrl();

        if(episodeAdapter != null){
            episodeAdapter.setSelectedPosition(selectedEpisode);
            episodeAdapter.notifyDataSetChanged();
            episodeList.scrollToPosition(selectedEpisode);
        }

        new LoadDetailTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, item.getSourceUrl());
    }

    /**
     * Runs the network fetch and parse off the main thread; onPreExecute and onPostExecute touch
     * the views on the main thread.
     */
    class LoadDetailTask extends AsyncTask<String,Void,Boolean>{
        /**
         * Episodes parsed by this run are kept apart and only merged into the shared list in
         * onPostExecute.
         */
        private final ArrayList<Episode> loadedEpisodes = new ArrayList<>();
        /**
         * Stays -1 unless a parsed item's link equals the stored episodeUrl.
         */
        private int loadedSelected = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... objects) {
            try{
                // Returns false when there is no network or the request or parse fails, so the
                // no-connection toast appears for each.
                if(!AppUtils.isNetworkAvailable(DetailA4UActivity.this)){
                    return false;
                }

                // A failed connection or an HTTP error status throws, which the catch turns into
                // false.
                Document document = Jsoup.connect(objects[0]).get();

                // The last link in the data block points to the episode to play
                Element episode = document.select("div.data a").last();
                if(episode != null){
                    // Is set before the episode items are parsed, so the match test further down
                    // compares against this new link.
                    episodeUrl = episode.attr("href");
                }

                Element contentElement = document.select("div.entry-content").first();
                if(contentElement != null){
                    content = contentElement.text();
                }

                Element titleElement = document.select("div.data h1").first();
                if(titleElement != null){
                    title = titleElement.text();
                }

                // Each meta paragraph is tested against all three labels; the one that contains a
                // label is stored with that label removed and trimmed, so "Số Tập  12 " becomes
                // "12". If a label appears in more than one paragraph, the last one wins.
                Elements infoElements = document.select("div.data p.meta_dd");
                for(int i = 0 ; i < infoElements.size() ; i++){
                    String info = infoElements.get(i).text();
                    if(!AppUtils.isNullOrEmpty(info) && info.contains("Năm SX")){
                        year = info.replace("Năm SX", "").trim();
                    }

                    if(!AppUtils.isNullOrEmpty(info) && info.contains("Số Tập")){
                        totalEpisodes = info.replace("Số Tập", "").trim();
                    }

                    if(!AppUtils.isNullOrEmpty(info) && info.contains("Thể Loại")){
                        category = info.replace("Thể Loại", "").trim();
                    }
                }

                // Episodes are parsed only while the shared list is empty, so the list comes from
                // the first page that has items.
                if(episodes.size() <= 0){
                    Elements episodeElements = document.select("div.anime-lien-quan div.list-post-anime");
                    if(episodeElements.size() > 0){
                        for(int i = 0 ; i < episodeElements.size() ; i++){
                            Element episodeItem = episodeElements.get(i).getElementsByTag("a").first();
                            if(episodeItem != null){
                                String episodeUrl = episodeItem.attr("href");
                                String title = episodeItem.text();

                                Episode epi = new Episode();
                                epi.setTitle(title);
                                epi.setSourceUrl(episodeUrl);
                                loadedEpisodes.add(epi);

                                // If the third item's href equals the link set above,
                                // loadedSelected becomes 2.
                                if(episodeUrl.equals(DetailA4UActivity.this.episodeUrl)){
                                    loadedSelected = i;
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
            return  true;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            try{
                // A false result only adds a toast; the views are still filled with whatever the
                // fields hold.
                if(!status)
                    AppUtils.showToast(DetailA4UActivity.this, R.string.not_connection_internet);

                // Play is shown only for a non-empty link starting with "http" and only while
                // SiteConfig.isAutoUpdate is true; otherwise a toast says the episode is being
                // updated.
                if(AppUtils.isNullOrEmpty(episodeUrl) || !episodeUrl.startsWith("http") || !SiteConfig.isAutoUpdate){
                    playButton.setVisibility(View.GONE);
                    Toast.makeText(DetailA4UActivity.this,R.string.movie_update_episode,Toast.LENGTH_SHORT).show();
                }else{
                    playButton.setVisibility(View.VISIBLE);
                }

                if(relatedAnimes.size() > 0){
                    relatedContainer.setVisibility(View.VISIBLE);
                    // A new adapter is built on each finish while related items exist.
                    relatedAdapter = new RelatedAdapter(DetailA4UActivity.this, relatedAnimes,DetailA4UActivity.this);
                    relatedList.setAdapter(relatedAdapter);
                }else{
                    relatedContainer.setVisibility(View.GONE);
                }

                // Merges only into an empty list, and only if this run parsed items; the adapter
                // is notified if it already exists.
                if(episodes.size() <= 0 && loadedEpisodes.size() > 0){
                    episodes.addAll(loadedEpisodes);
                    if(loadedSelected >= 0) selectedEpisode = loadedSelected;
                    if(episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
                }

                // The episode adapter is built once, on the first finish, with the current
                // selection. Later runs only notify it, and the episode section's visibility is
                // decided only here.
                if(episodeAdapter == null){
                    episodeAdapter = new EpisodeAdapter(DetailA4UActivity.this, episodes,DetailA4UActivity.this,new HashMap<>());
                    episodeList.setAdapter(episodeAdapter);
                    episodeAdapter.setSelectedPosition(selectedEpisode);
                    episodeAdapter.notifyDataSetChanged();
                    episodeList.scrollToPosition(selectedEpisode);

                    if(episodes.size() > 0){
                        episodeContainer.setVisibility(View.VISIBLE);
                    }else{
                        episodeContainer.setVisibility(View.GONE);
                    }
                }

                // The fields were set in the background, so the views are updated here on the main
                // thread.
                categoryText.setText(category);
                yearText.setText(year);
                totalChapterText.setText(totalEpisodes);
                contentText.setText(content);
                titleText.setText(title);

                // The parsed values are copied into anime, which the play and favourite actions
                // later pass on.
                anime.setOriginalTitle(title);
                anime.setYear(content);
                anime.setStatus(year);
                anime.setEpisodeCount(category);
                anime.setGenre(totalEpisodes);
            }catch (Exception e){}

            // The loading bar is hidden only while isAutoUpdate is true; otherwise it stays
            // visible after the task ends.
            if(SiteConfig.isAutoUpdate)
                loadingBar.setVisibility(View.GONE);
        }
    }
}
