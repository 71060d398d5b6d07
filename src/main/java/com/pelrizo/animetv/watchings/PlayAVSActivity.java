/*
 * Plays one title's episodes. loadIntentData reads the movie and page link, then EpisodeLoadTask
 * downloads that page and parseServerPage fills mapServer and mapTitle. The server with the most
 * episodes is split into groups of 100 for the horizontal group list and the episode grid.
 * showResumeDialog then resumes a stored group, index and position or plays the first episode.
 * VideoLoadTask gets labelled links through fetchVideoLinks and hands them to the player. Taps,
 * player events and the options sheet lead into playEpisode, which moves the shared indexes
 * currentGroup, playingGroup and episodeIndex. saveProgressAndExit stores the position under the
 * page link on exit.
 */
package com.pelrizo.animetv.watchings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayer;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.pelrizo.animetv.player.MyJZVideoPlayerStandard;
import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AnimeDatabase;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.DownloadEntry;
import unnamed.DownloadProgress;
import unnamed.DownloadTask;
import unnamed.Episode;
import unnamed.EpisodeAdapter;
import unnamed.EpisodeGroup;
import unnamed.HttpHelper;
import unnamed.InterstitialManager;
import unnamed.ItemClickListener;
import unnamed.Movie;
import cn.jzvd.JZMediaManager;
import unnamed.PlaybackListener;
import cn.jzvd.JZUserAction;
import unnamed.PlaylistAdapter;
import cn.jzvd.JZUtils;
import unnamed.SiteConfig;

/**
 * Màn hình phát anime: tải danh sách tập theo từng máy chủ, lấy link video của tập đang chọn và phát.
 */
public class PlayAVSActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, PlaybackListener {

    /**
     * lnInfoMovie is the movie detail panel: onClick shows it for tvMore and hides it for ivClose.
     * bannerLayout receives the banner in loadIntentData.
     */
    private LinearLayout lnInfoMovie, bannerLayout;
    private ProgressBar pbLoading, pbLoadPlaylist;
    private RelativeLayout videoInfoLayout;
    private LinearLayout lnMainInfo, lnMainPlaylist, lnMainEpisode, lnLoadingPlayer;
    /**
     * Index into episodeGroups of the group whose episodes are shown in the grid. onSeek, the
     * resume dialog and a server switch change it. Browsing another group does not change what is
     * playing.
     */
    private int currentGroup = 0;
    /**
     * Index into episodeGroups of the group that holds the playing episode. playEpisode copies it
     * from currentGroup, and saveProgressAndExit stores it, so a user who browses another group
     * still saves the group actually playing.
     */
    private int playingGroup = 0;
    /**
     * Position in the insertion order of qualities of the link handed to the player.
     * fetchVideoLinks resets it to 0, and the quality dialog preselects it and updates it.
     */
    private int qualityIndex = 0;
    /**
     * Index of the playing episode inside its group, not inside the full episodes list. It is used
     * with playingGroup when saving and with episodeList when stepping to the next or previous
     * episode.
     */
    private int episodeIndex = 0;
    /**
     * movieTitle and episodeLabel form the download file name. qualityName is the label shown in
     * the options sheet; a null value is shown there as "Auto".
     */
    private String movieTitle = "", episodeLabel = "", qualityName;
    /**
     * isFullscreen follows the player's enter and quit fullscreen events, so VideoLoadTask can
     * reopen full screen for the next episode. isAutoNext is the options sheet switch read by
     * playNextIfAuto.
     */
    private boolean isFullscreen = false, isAutoNext = false;

    /**
     * Read from the "video" extra and may be null. Several paths read it without a check, such as
     * VideoLoadTask.onPostExecute, the download receivers and the broken link report.
     */
    private Movie video;
    private FontTextView tvTitleVideo, tvViewCount, tvMore, titleMovie, contentMovie, tvTitlePlaylist, tvTitlePlaylistRecent;
    private ImageView ivClose;
    private RecyclerView rvChapter, rvPlaylist;
    private RecyclerView.LayoutManager layoutManager, layoutManagerPlaylist;
    private MyJZVideoPlayerStandard videoPlayer;
    /**
     * Both come from the same "link" extra. pageUrl is the page EpisodeLoadTask downloads, and
     * pageLink is the key under which recent progress is read, removed and stored.
     */
    private String pageLink, pageUrl;
    private SensorManager sensorManager;
    /**
     * Registered against the accelerometer in onResume and unregistered in onPause, so the
     * player's automatic fullscreen reacts to tilt only while the screen is in the foreground.
     */
    private JZVideoPlayer.JZAutoFullscreenListener sensorEventListener;

    /**
     * Obtained in registerDownloadReceivers and used by startDownload only when the
     * "mode_download" preference is 0.
     */
    private DownloadManager downloadManager = null;
    public static int downloadRequestCode = 9000;

    /**
     * The "Anime365" preferences. The only key read here is "mode_download", which chooses between
     * the system download manager and DownloadTask.
     */
    private SharedPreferences prefsData;
    private SharedPreferences.Editor prefEditor;

    private PlaylistAdapter playlistAdapter;
    private EpisodeAdapter adapterChapter;
    /**
     * Every episode of the selected server in page order. Groups are cut from it. When there are
     * fewer than 100 episodes, the single group holds this same list object rather than a copy.
     */
    private ArrayList<Episode> episodes;
    /**
     * The episodes of the group currently shown. EpisodeAdapter keeps this list object, so tasks
     * clear and refill it in place and then notify the adapter instead of replacing it.
     */
    private ArrayList<Episode> episodeList;
    private AnimeDatabase dataStore;
    /**
     * Ordered map from quality label to video URL. fetchVideoLinks replaces it, and the dialog and
     * the player read it in insertion order, so index 0 is the first label the server returned.
     */
    private LinkedHashMap<String, String> qualities;
    /**
     * Watched markers keyed "group-index", for example "1-5" for the sixth episode of the second
     * group. The key is also stored as the value. EpisodeAdapter receives this map to draw watched
     * marks.
     */
    private HashMap<String, String> historyList;
    /**
     * Recent-progress record for pageLink, or null when none is stored. showResumeDialog uses
     * getProgress() as a group index, getTotal() as an episode index and getSize() as the playback
     * position.
     */
    private DownloadProgress detail;
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * Set by the resume dialog's watch button and consumed once by the next
     * VideoLoadTask.onPostExecute, which then seeks to detail.getSize() instead of 0.
     */
    private boolean backRecent = false;
    /**
     * Set in loadIntentData. maybeShowAd compares the whole minutes elapsed since then against
     * SiteConfig.lastUpdateTime.
     */
    private long startTime = 0;

    private RewardedVideoAd mRewardedVideoAd;
    private InterstitialAd mInterstitialAd;

    // Lưu danh sách các server và tập trên mỗi server
    private HashMap<String, ArrayList<Episode>> mapServer;
    /**
     * Server names in page order. Servers with no episodes are included too, so an index here
     * matches the string key of the same server in mapServer.
     */
    private ArrayList<String> mapTitle;
    /**
     * Index of the selected server in mapTitle, preselected in the server dialog. parseServerPage
     * sets it to the server with the most episodes.
     */
    private int positionServer = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_play_anime_top);
        // bindViews must run first: loadIntentData sets text on the bound views and starts
        // EpisodeLoadTask, whose onPreExecute touches the progress bars and the player view.
        bindViews();
        loadIntentData();
        bindClickListeners();

        // SiteConfig.themeIndex 1 selects the night colors. The same check picks the night style
        // for the quality and server dialogs.
        if (SiteConfig.themeIndex == 1) {
            lnInfoMovie.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            lnMainInfo.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            lnMainPlaylist.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            lnMainEpisode.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            tvTitleVideo.setTextColor(getResources().getColor(R.color.colorWhite));
            titleMovie.setTextColor(getResources().getColor(R.color.colorWhite));
            tvViewCount.setTextColor(getResources().getColor(R.color.colorSubText));
            tvTitlePlaylist.setTextColor(getResources().getColor(R.color.colorWhite));
            tvTitlePlaylistRecent.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Exceptions are swallowed, so a device without an accelerometer or a player with
            // nothing to resume leaves the screen running.
            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorEventListener, accelerometerSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception ignored) {
        }
    }

    public void bindViews() {
        pbLoading = (ProgressBar) findViewById(com.pelrizo.group.animetv.R.id.pbLoading);
        tvTitleVideo = (FontTextView) findViewById(R.id.tvTitleVideo);
        tvViewCount = (FontTextView) findViewById(R.id.tvViewCount);
        tvMore = (FontTextView) findViewById(R.id.tvMore);
        rvChapter = (RecyclerView) findViewById(com.pelrizo.group.animetv.R.id.rvChapter);
        videoInfoLayout = (RelativeLayout) findViewById(com.pelrizo.group.animetv.R.id.video_info_layout);
        bannerLayout = (LinearLayout) findViewById(com.pelrizo.group.animetv.R.id.lnAdsBanner);
        // The grid's column count is SiteConfig.maxRetries.
        layoutManager = new GridLayoutManager(this, SiteConfig.maxRetries);
        rvChapter.setLayoutManager(layoutManager);
        rvChapter.setItemViewCacheSize(0);
        rvChapter.setHasFixedSize(true);
        rvChapter.setNestedScrollingEnabled(false);
        lnInfoMovie = (LinearLayout) findViewById(com.pelrizo.group.animetv.R.id.lnInfoMovie);
        ivClose = (ImageView) findViewById(com.pelrizo.group.animetv.R.id.ivClose);
        titleMovie = (FontTextView) findViewById(com.pelrizo.group.animetv.R.id.titleMovie);
        contentMovie = (FontTextView) findViewById(R.id.contentMovie);
        lnLoadingPlayer = (LinearLayout) findViewById(R.id.lnLoadingPlayer);
        videoPlayer = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        // The player's bottom control bar starts hidden.
        videoPlayer.bottomContainer.setVisibility(View.GONE);
        JZVideoPlayer.setVideoImageDisplayType(1);
        // The user-action handler is static in JZVideoPlayer, so events from any player reach this
        // activity's PlayerEventHandler until onDestroy sets it back to null.
        JZVideoPlayer.setJzUserAction(new PlayerEventHandler());
        pbLoadPlaylist = (ProgressBar) findViewById(R.id.pbLoadingPlaylist);
        rvPlaylist = (RecyclerView) findViewById(R.id.rvPlaylist);
        layoutManagerPlaylist = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvPlaylist.setLayoutManager(layoutManagerPlaylist);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        lnMainInfo = (LinearLayout) findViewById(R.id.lnMainInfo);
        lnMainPlaylist = (LinearLayout) findViewById(R.id.lnMainPlaylist);
        lnMainEpisode = (LinearLayout) findViewById(R.id.lnMainEpisode);
        tvTitlePlaylist = (FontTextView) findViewById(R.id.tvTitlePlaylist);
        tvTitlePlaylistRecent = (FontTextView) findViewById(R.id.tvTitleEpisode);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorEventListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering here pairs with the registration in onResume, so no sensor events
            // arrive while paused.
            sensorManager.unregisterListener(sensorEventListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Both receivers are field initialisers registered in loadIntentData, so they are non-null
        // here and are unregistered once per activity.
        if (downloadCompleteReceiver != null) {
            this.unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartedReceiver != null) {
            this.unregisterReceiver(downloadStartedReceiver);
        }
        // Released first: releasing stores the position, which the clear below drops.
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        // The interstitial manager is obtained through getInstance with this activity, and its ad
        // is destroyed together with the screen.
        InterstitialManager.getInstance(this).destroyInterstitial();
        // Clears the static handler so the player library keeps no reference to this destroyed
        // activity.
        JZVideoPlayer.setJzUserAction(null);
        if (mRewardedVideoAd != null) mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    @SuppressLint("UseSparseArrays")
    public void loadIntentData() {
        // Start of the viewing session used by maybeShowAd.
        startTime = System.currentTimeMillis();
        video = (Movie) getIntent().getSerializableExtra("video");
        pageUrl = getIntent().getStringExtra("link");
        prefsData = getSharedPreferences("Anime365", MODE_PRIVATE);
        prefEditor = prefsData.edit();
        // Registered before any download can be started, and unregistered in onDestroy.
        registerDownloadReceivers();
        qualities = new LinkedHashMap<>();
        dataStore = new AnimeDatabase(this);
        historyList = new HashMap<>();

        mapServer = new HashMap<>();
        mapTitle = new ArrayList<>();

        episodes = new ArrayList<>();
        episodeList = new ArrayList<>();
        episodeGroups = new ArrayList<>();

        if (video != null) {
            tvTitleVideo.setText(video.getOriginalTitle());
            tvViewCount.setText(video.getYear());

            contentMovie.setText(video.getYear());
            titleMovie.setText(video.getOriginalTitle());
            movieTitle = video.getOriginalTitle();
        }

        // Link xem phim, dùng làm khóa lưu vị trí xem dở
        pageLink = getIntent().getStringExtra("link");
        // Read before EpisodeLoadTask starts, so showResumeDialog can offer the saved spot as soon
        // as the episode lists exist.
        detail = dataStore.getEpisodeRecent(pageLink);

        // Bắt đầu tải danh sách tập
        new EpisodeLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageUrl);

        // Ads are requested while the episodes load, so maybeShowAd can find a loaded one on exit.
        AppUtils.showAdmobBanner(this, bannerLayout);
        loadRewardedAd();
        loadInterstitialAd();
        InterstitialManager.getInstance(this).loadInterstitial();
    }

    public void bindClickListeners() {
        tvMore.setOnClickListener(this);
        ivClose.setOnClickListener(this);
    }

    /**
     * The PlaybackListener callbacks onPlay and onPause2 take no action on this screen.
     */
    @Override
    public void onPlay() {

    }

    @Override
    public void onPause2() {

    }

    /**
     * Episode groups of up to 100 episodes each
     */
    private ArrayList<EpisodeGroup> episodeGroups;

    /**
     * Background task that loads the list of servers and episodes.
     */
    class EpisodeLoadTask extends AsyncTask {

        /**
         * Hides the player and shows both spinners until onPostExecute has built the adapters.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            pbLoadPlaylist.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = true;
            try {
                // All shared lists and maps are cleared in place because adapters may still hold
                // references to them.
                episodes.clear();
                episodeList.clear();
                episodeGroups.clear();
                historyList.clear();

                mapServer.clear();
                mapTitle.clear();

                // Loads the watched markers stored under video.getThumbnail(), keyed
                // "group-index".
                if (video != null && video.getThumbnail() != null) {
                    HashMap<String, String> listSeen = dataStore.getChapterHistory(video.getThumbnail());
                    historyList.putAll(listSeen);
                }

                // The only path that returns false. onPostExecute then shows the no-connection
                // toast.
                if (!AppUtils.isNetworkAvailable(PlayAVSActivity.this)) {
                    return false;
                }

                // Tải trang xem để lấy danh sách tập
                parseServerPage((String) params[0]);

                // Cuts episodes into pages of 100. With 250 episodes, size is 2 and extra is 50,
                // giving groups 0-99, 100-199 and 200-249. With 80 episodes, size is 0 and the
                // else branch makes one group.
                if (episodes != null && episodes.size() > 0) {
                    currentEpisode = episodes.get(0);
                    int size = episodes.size() / 100;
                    int extra = episodes.size() % 100;

                    if (size > 0) {
                        int position = 0;
                        for (int x = 1; x <= size; x++) {
                            EpisodeGroup episodeGroup = new EpisodeGroup();
                            ArrayList<Episode> episodeGroupList = new ArrayList<>();
                            // position carries over between outer iterations, so each group starts
                            // where the previous one stopped.
                            for (; position < x * 100; position++) {
                                episodeGroupList.add(episodes.get(position));
                            }
                            if (episodeGroupList.size() > 0) {
                                episodeGroup.setEpisodes(episodeGroupList);
                                // Group name is the episode string, the first title, " - " and the
                                // last title, for example "Episode 1 - 100" when titles are plain
                                // numbers.
                                episodeGroup.setName(getResources().getString(R.string.episode) + " " + episodeGroupList.get(0).getTitle()
                                        + " - " + episodeGroupList.get(episodeGroupList.size() - 1).getTitle());
                                episodeGroups.add(episodeGroup);
                            }
                        }

                        if (extra > 0) {
                            EpisodeGroup episodeGroup = new EpisodeGroup();
                            ArrayList<Episode> episodeGroupList = new ArrayList<>();
                            for (; position < episodes.size(); position++) {
                                episodeGroupList.add(episodes.get(position));
                            }
                            if (episodeGroupList.size() > 0) {
                                episodeGroup.setEpisodes(episodeGroupList);
                                episodeGroup.setName(getResources().getString(R.string.episode) + " " + episodeGroupList.get(0).getTitle()
                                        + " - " + episodeGroupList.get(episodeGroupList.size() - 1).getTitle());
                                episodeGroups.add(episodeGroup);
                            }
                        }
                    } else {
                        // This single group holds the episodes list itself, so a later clear of
                        // episodes also empties this group.
                        EpisodeGroup episodeGroup = new EpisodeGroup();
                        episodeGroup.setEpisodes(episodes);
                        episodeGroup.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getTitle()
                                + " - " + episodes.get(episodes.size() - 1).getTitle());
                        episodeGroups.add(episodeGroup);
                    }
                    // The first group becomes the visible page. The episode at currentGroup and
                    // episodeIndex, both 0 on first load, is marked watched at once, giving key
                    // "0-0".
                    if (episodeGroups.size() > 0) {
                        ArrayList<Episode> list = episodeGroups.get(0).getEpisodes();
                        episodeList.addAll(list);

                        if (!dataStore.hasChapterHistory(video.getThumbnail(), currentGroup + "-" + episodeIndex)) {
                            dataStore.addChapterHistory(video.getThumbnail(), currentGroup + "-" + episodeIndex);
                            historyList.put(currentGroup + "-" + episodeIndex, currentGroup + "-" + episodeIndex);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stays true after a caught exception, so a parsing failure shows no toast. An empty
            // currentEpisode leads to the broken-episode toast instead.
            return result;
        }

        @Override
        protected void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            // The task returns a boxed Boolean, unboxed here.
            boolean result = (boolean) obj;
            if (!result) {
                Toast.makeText(PlayAVSActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // Both adapters keep the shared episodeGroups, episodeList and historyList objects,
            // and later tasks update them through notifyDataSetChanged.
            playlistAdapter = new PlaylistAdapter(PlayAVSActivity.this, episodeGroups, PlayAVSActivity.this);
            rvPlaylist.setAdapter(playlistAdapter);

            adapterChapter = new EpisodeAdapter(PlayAVSActivity.this, episodeList, PlayAVSActivity.this, historyList);
            rvChapter.setAdapter(adapterChapter);

            pbLoading.setVisibility(View.GONE);
            pbLoadPlaylist.setVisibility(View.GONE);
            // currentEpisode was set to the first episode in doInBackground. When no episode was
            // parsed it stays unset and only a toast is shown.
            if (currentEpisode != null) {
                episodeLabel = String.valueOf(getResources().getString(R.string.episode) + "-" + currentEpisode.getTitle());
                showResumeDialog();
            } else {
                Toast.makeText(PlayAVSActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Play selected episode
     */
    private void playEpisode(Episode item, int pos) {
        // Stops the old video and clears its saved library progress before the new URL is loaded,
        // in the same release-then-clear order as onDestroy.
        episodeLabel = String.valueOf(getResources().getString(R.string.episode) + "-" + item.getTitle());
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        // pos is an index inside the currently shown group, which is why playingGroup takes
        // currentGroup here.
        episodeIndex = pos;
        playingGroup = currentGroup;
        currentEpisode = item;
        // Emptied so the quality dialog reports no quality while the new links load.
        qualities.clear();
        // Both tasks run on the thread pool. VideoLoadTask reads currentEpisode through
        // fetchVideoLinks, which is why currentEpisode is set before it starts.
        new WatchMarkTask(item, pos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new VideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getId());
    }

    /**
     * Mark selected episode as watched
     */
    class WatchMarkTask extends AsyncTask {
        /**
         * The episode and its index within the current group, captured when the task is created.
         */
        private Episode item;
        private int pos;

        public WatchMarkTask(Episode item, int pos) {
            this.item = item;
            this.pos = pos;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // currentGroup is read when the task runs, so the key is for whatever group is shown
            // at that moment, for example "2-7".
            String key = currentGroup + "-" + pos;
            if (video != null && video.getThumbnail() != null && !dataStore.hasChapterHistory(video.getThumbnail(), key)) {
                dataStore.addChapterHistory(video.getThumbnail(), key);
                // A key is returned only when it was newly stored; null means it was already
                // watched.
                return key;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            // Adds the new key to the shared map before the adapter redraws, so the watched mark
            // appears together with the selection.
            if (object != null) {
                historyList.put((String) object, (String) object);
                adapterChapter.setWatchedMarks(historyList);
            }
            adapterChapter.setSelectedPosition(pos);
            // The toolbar title uses a space, for example "Episode 12", while episodeLabel uses a
            // hyphen for file names.
            String title = getResources().getString(R.string.episode) + " " + item.getTitle();
            tvTitleVideo.setText(title);
            adapterChapter.notifyDataSetChanged();
        }
    }

    /**
     * Tải link video của tập đang chọn rồi đưa vào trình phát.
     */
    class VideoLoadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading panel and hides the player until the links arrive.
            lnLoadingPlayer.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = true;
            try {
                // fetchVideoLinks always ends by assigning qualities, falling back to a single
                // error entry, so the player gets a map even when the request fails.
                if (AppUtils.isNetworkAvailable(PlayAVSActivity.this)) {
                    result = true;
                    fetchVideoLinks();
                } else {
                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);

            // false only when there was no network. The player is still set up, with whatever
            // links qualities holds.
            boolean result = (boolean) object;
            if (!result) {
                Toast.makeText(PlayAVSActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            String movieName = "";
            // The title comes from episodeList at episodeIndex when that index is in range, for
            // example "Title - Tập 3"; otherwise only the movie title is shown.
            if (episodeList.size() > episodeIndex) {
                movieName = video.getOriginalTitle() + " - Tập " + episodeList.get(episodeIndex).getTitle();
            } else {
                movieName = video.getOriginalTitle();
            }

            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.resetProgressAndTime();
            // One-shot resume. The flag is cleared before use, so only the first load after the
            // watch button seeks, to detail.getSize(), and later loads start at 0.
            if (backRecent) {
                backRecent = false;
                videoPlayer.seekToInAdvance = detail.getSize();
            } else {
                videoPlayer.seekToInAdvance = 0;
            }

            // fetchVideoLinks reset qualityIndex to 0, so playback starts on the first entry.
            // A copy: setUp skips a map that gives the URL it already holds, as the refilled field would.
            videoPlayer.setUp(new Object[]{new LinkedHashMap<>(qualities)}, qualityIndex, 0, movieName);
            // Display type 1 is also set in bindViews and on quitting fullscreen; it is restored
            // here after setUp.
            JZVideoPlayer.setVideoImageDisplayType(1);

            videoPlayer.startVideo();
            // The description field is loaded as the thumbnail image URL, with img_default as the
            // placeholder and on error.
            if (!AppUtils.isNullOrEmpty(video.getDescription())) {
                Picasso.get().load(video.getDescription()).fit().centerCrop()
                        .error(R.drawable.img_default)
                        .placeholder(R.drawable.img_default).into(videoPlayer.thumbImageView);

            } else {
                videoPlayer.thumbImageView.setImageResource(R.drawable.img_default);
            }

            // Runs only while isFullscreen is set by ON_ENTER_FULLSCREEN and not yet cleared by
            // ON_QUIT_FULLSCREEN.
            if (isFullscreen) {
                videoPlayer.onEvent(JZUserAction.ON_ENTER_FULLSCREEN);
                videoPlayer.startWindowFullscreen();
            }

            lnLoadingPlayer.setVisibility(View.GONE);
        }
    }

    /**
     * Xử lý các sự kiện từ trình phát
     */
    class PlayerEventHandler implements JZUserAction {
        /**
         * Runs for every user action the player reports, because the handler is set statically in
         * bindViews.
         */
        @Override
        public void onEvent(int what, Object url, int screen, Object... param) {
            switch (what) {
                case ON_ENTER_FULLSCREEN:
                    isFullscreen = true;
                    JZVideoPlayer.setVideoImageDisplayType(0);
                    break;
                case ON_QUIT_FULLSCREEN:
                    isFullscreen = false;
                    JZVideoPlayer.setVideoImageDisplayType(1);
                    // SCREEN_ORIENTATION_SENSOR is the value toggleLockScreen compares against.
                    // Leaving full screen therefore resets that state.
                    MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    JZUtils.setRequestedOrientation(PlayAVSActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
                    break;
                case ON_AUTO_COMPLETE:
                    playNextIfAuto();
                    break;
                // Codes 13 to 19 are delivered alongside the library constants, each mapped to one
                // action of this screen.
                case 13:
                    playNextEpisode();
                    break;
                case 14:
                    playPreviousEpisode();
                    break;
                case 15:
                    seekBackward();
                    break;
                case 16:
                    seekForward();
                    break;
                case 17:
                    toggleLockScreen();
                    break;
                case 18:
                    showOptionsSheet();
                    break;
                case 19:
                    saveProgressAndExit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Trả về màn hình gốc
     */
    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true, the press is taken there and the screen stays open
        // without saving.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        // A back press the player did not take saves progress, may show an ad and closes the
        // screen.
        saveProgressAndExit();
    }

    @Override
    public void onClick(View view) {
        // Only tvMore and ivClose are registered with this listener in bindClickListeners.
        if (view == tvMore) {
            lnInfoMovie.setVisibility(View.VISIBLE);
        } else if (view == ivClose) {
            lnInfoMovie.setVisibility(View.GONE);
        }
    }


    /**
     * Báo cáo link video bị hỏng qua email.
     */
    private void sendBrokenLinkReport() {
        try {
            // Report text holds the episode index and group numbers plus the movie title and
            // source name. video is read without a null check inside the try.
            String bodyText = "Báo cáo tập phim bị hỏng: \n" + "Tập " + episodeIndex + " | " + currentGroup + " trong phim "
                    + video.getOriginalTitle() + " tại " + video.getSource().name();
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(com.pelrizo.group.animetv.R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
            // A chooser lets the user pick the mail app. ActivityNotFoundException leads to the
            // no-email toast.
            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Phát tập tiếp theo khi chế độ tự động được bật.
     */
    private void playNextIfAuto() {
        // Stays inside the current episodeList. At the last episode of a group, for example index
        // 99 of 100, it shows chap_last instead of moving to the next group.
        if (isAutoNext && episodeList != null && episodeList.size() > 0) {
            if (episodeIndex < episodeList.size() - 1) {
                int nextIndex = episodeIndex + 1;
                playEpisode(episodeList.get(nextIndex), nextIndex);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Phát tập tiếp theo
     */
    private void playNextEpisode() {
        // Same bounds as playNextIfAuto but without the isAutoNext check; reached from player code
        // 13.
        if (episodeList != null && episodeList.size() > 0) {
            if (episodeIndex < episodeList.size() - 1) {
                int nextIndex = episodeIndex + 1;
                playEpisode(episodeList.get(nextIndex), nextIndex);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Phát tập trước đó
     */
    private void playPreviousEpisode() {
        if (episodeList != null && episodeList.size() > 0) {
            // Index 0 is the lower bound within the group, and chap_begin is shown there.
            if (episodeIndex > 0) {
                int previousIndex = episodeIndex - 1;
                playEpisode(episodeList.get(previousIndex), previousIndex);
            } else {
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Gọi khi người dùng ấn chọn tập
     */
    @Override
    public void onItemClick(Episode item, int position) {
        // position indexes the visible episodeList page, which playEpisode pairs with
        // currentGroup.
        playEpisode(item, position);
    }

    /**
     * Tua 10 giây về phía trước.
     */
    private void seekForward() {
        try {
            if (videoPlayer != null && JZMediaManager.jzMediaManager != null) {
                // Adds 10,000 ms and clamps to the duration. At 30,000 ms of 120,000 the target is
                // 40,000 ms; at 115,000 ms it clamps to 120,000.
                long newPosition = JZMediaManager.getCurrentPosition() + 10000;
                if (newPosition >= JZMediaManager.getDuration()) {
                    newPosition = JZMediaManager.getDuration();
                }
                JZMediaManager.seekTo(newPosition);
                long duration = JZMediaManager.getDuration();
                // Percent for both progress bars: 40,000 * 100 / 120,000 = 33 after integer
                // division. A zero duration is replaced by 1 to avoid dividing by zero.
                int progress = (int) (newPosition * 100 / (duration == 0 ? 1 : duration));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tua 10 giây về phía sau.
     */
    private void seekBackward() {
        try {
            if (videoPlayer != null && JZMediaManager.jzMediaManager != null) {
                // Subtracts 10,000 ms and clamps at 0, so 4,000 ms seeks to 0 and progress becomes
                // 0.
                long newPosition = JZMediaManager.getCurrentPosition() - 10000;
                if (newPosition < 0) {
                    newPosition = 0;
                }
                JZMediaManager.seekTo(newPosition);
                long duration = JZMediaManager.getDuration();
                int progress = (int) (newPosition * 100 / (duration == 0 ? 1 : duration));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Bật/tắt chế độ khóa màn hình.
     */
    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                // Each press toggles between the sensor and holding the current orientation.
                MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION
                        == ActivityInfo.SCREEN_ORIENTATION_SENSOR ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                // After the swap, LOCKED shows the enabled toast and SENSOR shows the disabled
                // toast; the new orientation is then requested.
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                JZUtils.setRequestedOrientation(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Kiểm tra quyền ghi bộ nhớ rồi tải tập đang xem.
     */
    private void checkPermissionAndDownload() {
        try {
            // A current URL is required because the download uses exactly the link the player
            // holds, including the quality chosen.
            if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
                // From Android 6.0 the storage permission is requested at runtime. Request code 1
                // is matched in onRequestPermissionsResult, which starts the download when
                // granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(this, PERMISSIONS)) {
                        ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                    } else {
                        startDownload();
                    }
                } else {
                    startDownload();
                }
            } else {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, which happens when the request is cancelled, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void startDownload() {
        // Nothing is queued without mounted external storage.
        if (AppUtils.isExternalStorageMounted()) {
            // File name is movieTitle, "_" and episodeLabel, for example "Title_Episode-12".
            // startDownload replaces any "/" with "-" and adds ".mp4".
            String fileName = movieTitle + "_" + episodeLabel;
            // Mode 0, the default, hands the current player URL to the system DownloadManager. Any
            // other value uses the app's own DownloadTask.
            if (prefsData.getInt("mode_download", 0) == 0) {
                Uri downloadUri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);

                // Allowed over Wi-Fi and mobile data but not while roaming. The file goes to
                // AppUtils.downloadDirectory under "/Anime 365/", and the system notification
                // stays after completion.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + fileName)
                        .setDescription(video.getYear()).setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirectory, "/Anime 365/" + fileName.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(request);
            } else {
                // Static counter shared by every instance in the process, and by TOPHD and AHiA,
                // so the first task gets 9001. The same code pairs the task with its entry in
                // AppUtils.queue.
                downloadRequestCode = downloadRequestCode + 1;
                DownloadTask downloadTask = new DownloadTask(this, downloadRequestCode,
                        fileName, videoPlayer.getCurrentUrl().toString());
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.queue.add(new DownloadEntry(downloadTask, downloadRequestCode));
            }
            // Shown once either path has been started, before any download has actually begun.
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    private void registerDownloadReceivers() {
        // Must run before startDownload, which calls enqueue on this manager.
        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        // ACTION_DOWNLOAD_COMPLETE triggers the success toast and ACTION_NOTIFICATION_CLICKED the
        // downloading toast.
        this.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        this.registerReceiver(downloadStartedReceiver, new IntentFilter(DownloadManager.
                ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * The intent is not inspected, so the toast names the current movie whatever download
     * finished.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String bodyText = getResources().getString(R.string.download_video) + " " + video.getOriginalTitle()
                    + " " + getResources().getString(R.string.download_successful);
            Toast.makeText(context, bodyText, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Fires on a download notification tap and repeats the downloading message for the current
     * movie.
     */
    BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String bodyText = getResources().getString(R.string.downloading) + " " + video.getOriginalTitle();
            Toast.makeText(context, bodyText, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Chọn chất lượng video cho tập đang phát.
     */
    private void showQualityDialog() {
        // The dialog is offered only after fetchVideoLinks has filled qualities; it is empty while
        // links load.
        if (qualities.size() > 0) {
            // Labels are copied in the map's insertion order, so item i matches qualityIndex i
            // used by the player.
            final CharSequence[] items = new CharSequence[qualities.size()];
            int i = 0;
            Iterator<String> iterator = qualities.keySet().iterator();
            while (iterator.hasNext()) {
                items[i] = iterator.next();
                i++;
            }

            AlertDialog.Builder builder;
            // Theme 1 picks the night dialog style, matching the colours set in onCreate.
            if (SiteConfig.themeIndex == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(R.string.select_quality)
                    .setSingleChoiceItems(items, qualityIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                // Choosing a different label switches the player's URL at the
                                // current playback position, so viewing continues from the same
                                // moment.
                                if (qualityIndex != which) {
                                    qualityIndex = which;
                                    qualityName = items[which].toString();
                                    videoPlayer.onStatePreparingChangingUrl(qualityIndex, videoPlayer.getCurrentPositionWhenPlaying());
                                }
                            } catch (Exception e) {
                                Log.e("DATOTA", "ERROR: " + e.toString());
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    private void showServerDialog() {
        // mapTitle is filled only by parseServerPage, so it is empty when the page had no server
        // blocks.
        if (mapTitle.size() > 0) {
            final CharSequence[] items = new CharSequence[mapTitle.size()];

            for (int i = 0; i < mapTitle.size(); i++) {
                items[i] = mapTitle.get(i);
            }

            AlertDialog.Builder builder;
            if (SiteConfig.themeIndex == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(R.string.select_server)
                    .setSingleChoiceItems(items, positionServer, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // A different server resets the visible group to 0 and empties every
                            // list in place before EpisodeListBuilder refills them from mapServer.
                            // The playing episode and its indexes are left as they are.
                            if (positionServer != i) {

                                positionServer = i;
                                currentGroup = 0;

                                episodes.clear();
                                episodeGroups.clear();
                                episodeList.clear();
                                qualities.clear();

                                // The adapters are notified right away so the grid and group list
                                // show empty until the rebuild completes.
                                adapterChapter.setGroupIndex(currentGroup);
                                playlistAdapter.setSelectedPosition(currentGroup);
                                adapterChapter.notifyDataSetChanged();
                                playlistAdapter.notifyDataSetChanged();

                                new EpisodeListBuilder().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                Toast.makeText(PlayAVSActivity.this, "Bạn vừa chuyển máy chủ khác. Vui lòng chọn lại tập để xem tại máy chủ này.", Toast.LENGTH_SHORT).show();
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            Toast.makeText(this, "Không tìm thấy máy chủ nào khác", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSeek(int position) {
        // Ignores an index past the groups or the group already shown. currentGroup changes
        // immediately, and GroupSwitchTask swaps the visible page.
        if (episodeGroups.size() > position && currentGroup != position) {
            currentGroup = position;
            new GroupSwitchTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Background process to compose playlist
     */
    class GroupSwitchTask extends AsyncTask {
        private int position;

        public GroupSwitchTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner until onPostExecute has swapped the episode page.
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // No background work. The swap runs in onPostExecute on the UI thread, where the
            // adapters are safe to update.
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            // Refills episodeList in place so adapterChapter, which holds that list, sees the new
            // page after notifyDataSetChanged.
            episodeList.clear();
            playlistAdapter.setSelectedPosition(position);
            ArrayList<Episode> items = episodeGroups.get(position).getEpisodes();
            episodeList.addAll(items);
            adapterChapter.setGroupIndex(currentGroup);
            pbLoading.setVisibility(View.GONE);
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
            if (adapterChapter != null) {
                adapterChapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Splits episodes into groups of 100 on the UI thread, in onPostExecute.
     */
    class EpisodeListBuilder extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading.setVisibility(View.VISIBLE);
            pbLoadPlaylist.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return true;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {
                // Keys are the server index as a string. A server with no episodes has no key, and
                // the toast below reports that nothing was found.
                if (mapServer.containsKey(positionServer + "")) {
                    ArrayList<Episode> mEpisodes = mapServer.get(positionServer + "");
                    // Appends to episodes, which showServerDialog cleared, so the list holds only
                    // this server's episodes.
                    episodes.addAll(mEpisodes);

                    if (episodes.size() > 0) {
                        // Same grouping into pages of 100 as EpisodeLoadTask, for example 230
                        // episodes give 0-99, 100-199 and 200-229.
                        int size = episodes.size() / 100;
                        int extra = episodes.size() % 100;

                        if (size > 0) {
                            int position = 0;
                            for (int x = 1; x <= size; x++) {
                                EpisodeGroup episodeGroup = new EpisodeGroup();
                                ArrayList<Episode> episodeGroupList = new ArrayList<>();
                                for (; position < x * 100; position++) {
                                    episodeGroupList.add(episodes.get(position));
                                }
                                if (episodeGroupList.size() > 0) {
                                    episodeGroup.setEpisodes(episodeGroupList);
                                    episodeGroup.setName(getResources().getString(R.string.episode) + " " + episodeGroupList.get(0).getTitle()
                                            + " - " + episodeGroupList.get(episodeGroupList.size() - 1).getTitle());
                                    episodeGroups.add(episodeGroup);
                                }
                            }

                            if (extra > 0) {
                                EpisodeGroup episodeGroup = new EpisodeGroup();
                                ArrayList<Episode> episodeGroupList = new ArrayList<>();
                                for (; position < episodes.size(); position++) {
                                    episodeGroupList.add(episodes.get(position));
                                }
                                if (episodeGroupList.size() > 0) {
                                    episodeGroup.setEpisodes(episodeGroupList);
                                    episodeGroup.setName(getResources().getString(R.string.episode) + " " + episodeGroupList.get(0).getTitle()
                                            + " - " + episodeGroupList.get(episodeGroupList.size() - 1).getTitle());
                                    episodeGroups.add(episodeGroup);
                                }
                            }
                        } else {
                            EpisodeGroup episodeGroup = new EpisodeGroup();
                            episodeGroup.setEpisodes(episodes);
                            episodeGroup.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getTitle()
                                    + " - " + episodes.get(episodes.size() - 1).getTitle());
                            episodeGroups.add(episodeGroup);
                        }
                        // The first group becomes the visible page, matching the currentGroup of 0
                        // set by the server dialog.
                        if (episodeGroups.size() > 0) {
                            ArrayList<Episode> list = episodeGroups.get(0).getEpisodes();
                            episodeList.addAll(list);
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Covers both a missing server key and an empty list.
            if (episodes.size() <= 0) {
                Toast.makeText(PlayAVSActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }

            // Adapters already built share the refilled lists and only need notifying. When
            // EpisodeLoadTask never built them, they are created here.
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            } else {
                playlistAdapter = new PlaylistAdapter(PlayAVSActivity.this, episodeGroups, PlayAVSActivity.this);
                rvPlaylist.setAdapter(playlistAdapter);
            }

            if (adapterChapter != null) {
                adapterChapter.notifyDataSetChanged();
            } else {
                adapterChapter = new EpisodeAdapter(PlayAVSActivity.this, episodeList, PlayAVSActivity.this, historyList);
                rvChapter.setAdapter(adapterChapter);
            }

            pbLoading.setVisibility(View.GONE);
            pbLoadPlaylist.setVisibility(View.GONE);
        }
    }

    /**
     * Built fresh on each call, so the labels and the switch show the current qualityName, server
     * and isAutoNext.
     */
    private void showOptionsSheet() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_option_player, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(view);

        LinearLayout lnQuality = (LinearLayout) view.findViewById(R.id.lnQuality);
        LinearLayout lnServer = (LinearLayout) view.findViewById(R.id.lnServer);
        LinearLayout lnDownload = (LinearLayout) view.findViewById(R.id.lnDownload);
        LinearLayout lnBug = (LinearLayout) view.findViewById(R.id.lnBug);
        Switch switchAuto = (Switch) view.findViewById(R.id.sAutoPlay);
        FontTextView serverText = (FontTextView) view.findViewById(R.id.tvServer);
        FontTextView qualityText = (FontTextView) view.findViewById(R.id.tvQuality);

        // "Auto" is shown until fetchVideoLinks has set qualityName.
        if (qualityName != null) {
            qualityText.setText(String.valueOf(qualityName));
        } else {
            qualityText.setText("Auto");
        }

        // The bounds check covers a positionServer outside mapTitle, such as when no server was
        // parsed.
        if (mapTitle.size() > positionServer) {
            serverText.setText(mapTitle.get(positionServer));
        } else {
            serverText.setText("Auto");
        }

        switchAuto.setChecked(isAutoNext);
        switchAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only stored here. playNextIfAuto reads it when ON_AUTO_COMPLETE arrives.
                isAutoNext = isChecked;
            }
        });

        lnQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showQualityDialog();
            }
        });

        lnServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showServerDialog();
            }
        });

        lnBug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendBrokenLinkReport();
            }
        });

        lnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                checkPermissionAndDownload();
            }
        });

        // Taken from the sheet container that setContentView placed the view in.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Sets the peek height to the content height on show, when the view has been
                // measured, so the whole sheet opens without dragging.
                behavior.setPeekHeight(view.getHeight());
            }
        });
        dialog.show();
    }

    /**
     * Episode currently selected for playback
     */
    private Episode currentEpisode;

    /**
     * Offers to resume only when detail's group index and episode index both fall inside the
     * current groups. Otherwise, or with no saved record, it plays currentEpisode.
     */
    private void showResumeDialog() {
        if (detail != null) {
            // Group index getProgress() must be below the group count, and episode index
            // getTotal() below that group's size, before either is used to index.
            if (detail.getProgress() < episodeGroups.size() && detail.getTotal() < episodeGroups.get(detail.getProgress()).getEpisodes().size()) {
                final Dialog d = new Dialog(this);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                d.setContentView(R.layout.dialog_episode_recent);

                FontTextView watch = (FontTextView) d.findViewById(R.id.tvWatch);
                FontTextView cancel = (FontTextView) d.findViewById(R.id.tvCancel);
                FontTextView content = (FontTextView) d.findViewById(R.id.tvContent);

                // Title of the saved episode, shown together with the saved position formatted by
                // AppUtils.formatDuration.
                final String recentTitle = episodeGroups.get(detail.getProgress()).getEpisodes().get(detail.getTotal()).getTitle();
                content.setText(Html.fromHtml("Bạn đang xem dở <font color='red'>tập " + recentTitle + "</font>"
                        + " tại vị trí <font color='#2ad227'>" + AppUtils.formatDuration((int) detail.getSize()) + "</font>. Bạn có muốn xem tiếp không?"));

                watch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();

                        // Removes the saved record, keyed by detail.getName(), so the offer is not
                        // repeated; saveProgressAndExit writes a new one on exit.
                        dataStore.removeEpisodeRecent(detail.getName());
                        // Makes the VideoLoadTask started below seek to detail.getSize().
                        backRecent = true;

                        // Points the grid and the playing group at the saved group.
                        // GroupSwitchTask refills episodeList from that group.
                        currentGroup = detail.getProgress();
                        playingGroup = currentGroup;
                        new GroupSwitchTask(currentGroup).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        episodeLabel = String.valueOf(getResources().getString(R.string.episode) + "-" + recentTitle);

                        // Sets episodeIndex and currentEpisode before starting the tasks, because
                        // fetchVideoLinks reads currentEpisode.
                        episodeIndex = detail.getTotal();
                        currentEpisode = episodeGroups.get(detail.getProgress()).getEpisodes().get(detail.getTotal());

                        qualities.clear();
                        new WatchMarkTask(episodeGroups.get(detail.getProgress()).getEpisodes().get(detail.getTotal()), episodeIndex).
                                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new VideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                episodeGroups.get(detail.getProgress()).getEpisodes().get(detail.getTotal()).getId());
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        // Declining plays the first episode set by EpisodeLoadTask, starting at
                        // position 0.
                        new VideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getId());
                    }
                });
                d.show();
            } else {
                new VideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getId());
            }
        } else {
            new VideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getId());
        }
    }

    /**
     * Saves only when playingGroup and episodeIndex point inside the groups. Nothing is stored
     * when no episode list was built.
     */
    private void saveProgressAndExit() {
        if (episodeGroups.size() > playingGroup
                && episodeGroups.get(playingGroup).getEpisodes().size() > episodeIndex) {
            long position = 0;
            if (videoPlayer != null) {
                position = videoPlayer.getCurrentPositionWhenPlaying();
                // A position at or past the duration counts as finished and becomes 0, so no
                // resume is offered for it.
                if (position >= videoPlayer.getDuration()) {
                    position = 0;
                }
            }
            // Remove then add keeps one record per pageLink, holding group, index and position,
            // for example group 1, index 4, position 600,000 ms.
            if (position > 0) {
                dataStore.removeEpisodeRecent(pageLink);
                dataStore.addEpisodeRecent(pageLink, playingGroup, episodeIndex, position);
            }
        }
        // Drops the library's own progress for the URL so the next load starts where this activity
        // decides.
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        // Runs before finish so an ad can open over the closing screen.
        maybeShowAd();
        finish();
    }

    /**
     * Đổi kiểu hiển thị ảnh video theo hướng màn hình.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape uses image display type 1 and portrait type 0. Square and undefined
        // orientations leave it unchanged.
        switch (this.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                JZVideoPlayer.setVideoImageDisplayType(1);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                JZVideoPlayer.setVideoImageDisplayType(0);
                break;
            case Configuration.ORIENTATION_SQUARE:
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hiding again on each regained focus restores full screen after dialogs or sheets have
        // shown the system bars.
        if (hasFocus) hideSystemUi();
    }

    private void hideSystemUi() {
        // Immersive, not sticky: the bars return on a swipe and stay until focus returns here.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void loadRewardedAd() {
        // The rewarded instance is obtained with this activity and destroyed in onDestroy.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // A new ad is requested after each close, so one can be ready for the next show.
                mRewardedVideoAd.loadAd(getResources().getString(R.string.admob_reward),
                        new AdRequest.Builder().build());

            }

            @Override
            public void onRewarded(RewardItem rewardItem) {

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {

            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
        mRewardedVideoAd.loadAd(getResources().getString(R.string.admob_reward),
                new AdRequest.Builder().build());
    }

    private void maybeShowAd() {
        // Whole minutes since startTime, for example 12.5 minutes gives 12. An ad is tried only
        // when SiteConfig.isEnabled is set and 12 is at least SiteConfig.lastUpdateTime.
        long time = (System.currentTimeMillis() - startTime) / 60000;
        if (SiteConfig.isEnabled && time >= SiteConfig.lastUpdateTime) {
            // A loaded rewarded ad comes first; otherwise showInterstitialOrStartApp tries the
            // other ad sources in turn.
            if (mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            } else {
                showInterstitialOrStartApp();
            }
        }
    }

    private void loadInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        // The ad unit comes from the admob_full string resource.
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_full));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int i) {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                // Requests the next interstitial after a close.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private void showInterstitialOrStartApp() {
        // Tries this screen's interstitial first, then the shared InterstitialManager. When that
        // reports false, StartAppAd's back-press ad is tried.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else if (!InterstitialManager.getInstance(this).showInterstitial()) {
            startAppAd.onBackPressed();
        }
    }

    /**
     * Parse trang xem lấy danh sách máy chủ và các tập trên mỗi máy chủ.
     * Máy chủ có nhiều tập nhất được đưa vào danh sách tập hiện tại.
     */
    private void parseServerPage(String url) {
        try {
            // A blocking request on the calling task's background thread, sent with no params and
            // no headers.
            String htmlContent = HttpHelper.getInstance().getWithParams(url, (HashMap) null, (HashMap) null);
            if (!AppUtils.isNullOrEmpty(htmlContent)) {
                Document doc = Jsoup.parse(htmlContent);
                if (doc != null) {
                    // Each ".server" block inside "#list-server" is one server; a missing block
                    // gives zero servers and leaves episodes empty.
                    Elements servers = doc.select("#list-server .server");
                    int bestServer = 0;
                    int maxEpisodes = 0;
                    for (int index = 0; index < servers.size(); index++) {
                        // The ":" is removed from the server name shown in the server dialog.
                        String serverName = servers.get(index).select(".server-name").first().text().replace(":", "");
                        mapTitle.add(serverName);
                        Elements episodeItems = servers.get(index).select("ul.list-episode li.episode");
                        ArrayList<Episode> list = new ArrayList<>();
                        for (Element epItem : episodeItems) {
                            Element link = epItem.select("a").first();
                            if (link != null) {
                                Episode episode = new Episode();
                                // The link href becomes the id and its text the title. data-id is
                                // stored as source URL and data-hash as quality, and
                                // fetchVideoLinks sends both as "id" and "link".
                                episode.setId(link.attr("href"));
                                episode.setTitle(link.text());
                                episode.setSourceUrl(link.attr("data-id"));
                                episode.setQuality(link.attr("data-hash"));
                                list.add(episode);
                            }
                        }
                        // Strictly greater, so on a tie the earlier server wins. Counts 12, 24, 24
                        // select index 1.
                        if (list.size() > maxEpisodes) {
                            maxEpisodes = list.size();
                            bestServer = index;
                        }
                        // A server with no episodes keeps its title in mapTitle but gets no
                        // mapServer entry, so indexes in both still match.
                        if (list.size() > 0) {
                            mapServer.put(String.valueOf(index), list);
                        }
                    }
                    // When every server is empty, bestServer stays 0 with no map entry, and
                    // episodes remains empty.
                    if (mapServer.containsKey(String.valueOf(bestServer))) {
                        // Fills episodes from the best server's list, the one the server dialog marks.
                        episodes.addAll(mapServer.get(String.valueOf(bestServer)));
                        positionServer = bestServer;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lấy các link video (theo chất lượng) cho tập phim đang chọn.
     * Nếu không có link nào thì dùng link báo lỗi.
     */
    private void fetchVideoLinks() {
        // Collected into a new map so links from another episode are never mixed in.
        LinkedHashMap<String, String> sources = new LinkedHashMap<>();

        try {
            HashMap<String, String> headers = new HashMap<>();
            // Sends the XMLHttpRequest marker so the player endpoint receives it as an XHR call.
            headers.put("X-Requested-With", "XMLHttpRequest");
            HashMap<String, String> params = new HashMap<>();
            AppUtils.logError("ID: " + currentEpisode.getSourceUrl());
            AppUtils.logError("LINK: " + currentEpisode.getQuality());
            AppUtils.logError("URL: " + AppConfig.getPlayerPath());
            // Values come from the parsed data-id and data-hash attributes of the selected
            // episode.
            params.put("id", currentEpisode.getSourceUrl());
            params.put("link", currentEpisode.getQuality());

            // The endpoint is AppConfig.domain joined with AppConfig.getPlayerPath(), called with
            // a blocking POST on the background thread.
            String response = HttpHelper.getInstance().postWithParams(AppConfig.domain + AppConfig.getPlayerPath(), headers, params);
            if (!AppUtils.isNullOrEmpty(response)) {
                AppUtils.logError("LINK: " + response);
                JSONObject json = new JSONObject(response);
                // Reads {"link":[{"file":...,"label":...}]}. An entry missing file or label, or a
                // file not starting with "http", is skipped. A repeated label overwrites the
                // earlier URL but keeps its first position.
                if (json.has("link")) {
                    JSONArray links = json.getJSONArray("link");
                    for (int i = 0; i < links.length(); i++) {
                        JSONObject item = links.getJSONObject(i);
                        if (item.has("file") && item.has("label")) {
                            String file = item.getString("file");
                            String label = item.getString("label");
                            if (!AppUtils.isNullOrEmpty(file) && file.startsWith("http")) {
                                sources.put(label, file);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("PlayAVS", "Exception: " + e.toString());
        }

        // Playback always starts at the first entry. With no usable links, one "Error" entry
        // pointing at AppConfig.getConfigQ() is used, and the sheet shows "Error".
        qualityIndex = 0;
        qualityName = "Auto";
        if (sources.size() <= 0) {
            sources.put("Error", AppConfig.getConfigQ());
            qualityName = "Error";
        } else {
            // qualityName becomes the first label, for example "720p" or "480p", the one the
            // player starts with.
            Iterator<String> iterator = sources.keySet().iterator();
            if (iterator.hasNext()) {
                String label = iterator.next();
                if (label.contains("720")) {
                    qualityName = label;
                } else {
                    qualityIndex = 0;
                    qualityName = label;
                }
            }
        }
        // The field is replaced from the background thread; VideoLoadTask.onPostExecute reads it
        // after doInBackground returns.
        qualities = sources;
    }
}
