/*
 * Plays the episodes of one show. It scrapes server names and episode links from the page passed
 * in the "link" extra, splits each server's episodes into groups of 100, and resolves a chosen
 * episode into one or more labelled stream URLs for the JZ video player. ServerLoadTask runs first
 * and builds the lists; its result leads to showResumeDialog, which decides which episode
 * VideoSourceTask resolves. Later episode changes go through playEpisode, and server changes go
 * through EpisodeLoadTask. The tasks and UI callbacks share the activity fields selectedGroup,
 * playingGroup, episodeIndex and qualityUrls. Watched marks and the last position are kept in
 * AnimeDatabase, and leaving saves the position and may show an ad before finishing.
 */
package com.pelrizo.animetv.watchings;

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
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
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

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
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
import unnamed.EpisodeAdapter;
import unnamed.EpisodeGroup;
import unnamed.Episode;
import unnamed.ItemClickListener;
import unnamed.Movie;
import cn.jzvd.JZMediaManager;
import unnamed.PlaybackListener;
import cn.jzvd.JZUserAction;
import unnamed.PlaylistAdapter;
import cn.jzvd.JZUtils;
import unnamed.SiteConfig;
import unnamed.InterstitialManager;
import unnamed.HttpHelper;

/**
 * Acts as its own click, episode-item and playback listener, so the adapters created in
 * ServerLoadTask and EpisodeLoadTask call straight back into onItemClick and onSeek on this
 * activity.
 */
public class PlayA4UActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, PlaybackListener {

    /**
     * The custom JZ player. Its getCurrentUrl is the source for downloads and the key used when
     * clearing the player's saved progress.
     */
    private MyJZVideoPlayerStandard videoPlayer;
    /**
     * Shown while VideoSourceTask resolves a stream and hidden once the player is set up.
     */
    private LinearLayout loadingPlayerLayout;
    /**
     * Horizontal strip of episode groups. Tapping one reaches onSeek with the group's position.
     */
    private RecyclerView playlistView;
    private ProgressBar playlistProgress;
    private RecyclerView.LayoutManager playlistLayoutManager;
    /**
     * Created in ServerLoadTask.onPostExecute, so it is null until the first server load has
     * finished.
     */
    private PlaylistAdapter episodeGroupAdapter;

    /**
     * Groups of at most 100 episodes in page order. selectedGroup and playingGroup index into this
     * list.
     */
    private ArrayList<EpisodeGroup> episodeGroups;

    /**
     * Info panel that moreButton shows and closeButton hides through onClick.
     */
    private LinearLayout movieInfoLayout;
    private ImageView closeButton;
    private TextView movieTitleView, movieContentView;

    // Quality
    private int selectedQualityIndex = 0;

    // Server
    private int selectedServer;
    private TextView serverView;
    /**
     * Position i holds the display name of the server whose episodes are stored under the key "" +
     * i in serverEpisodes.
     */
    private ArrayList<String> serverNames;
    /**
     * Keys are server positions written as decimal strings ("0", "1", …), not names, so lookups
     * build the key with "" + index.
     */
    private HashMap<String, ArrayList<Episode>> serverEpisodes;

    /**
     * Private preferences file "Anime365". Here it is only read for "mode_download" in
     * startDownload.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Set in loadData. showRewardAdIfDue turns the time since then into whole minutes watched.
     */
    private long startTime;

    // Variables
    private String selectedQuality;
    /**
     * Quality label to stream URL, kept in insertion order so a dialog position and the player's
     * index refer to the same entry. playEpisode swaps in a new map for each episode.
     */
    private LinkedHashMap<String, String> qualityUrls;
    /**
     * Mirrors the player's fullscreen state from the enter and quit events, so VideoSourceTask can
     * put a newly loaded episode straight back into fullscreen.
     */
    private boolean fullscreen = false;
    /**
     * Changed only by the switch in the options sheet and read only when playback completes on its
     * own. It isn't stored, so every new screen starts with it off.
     */
    private boolean autoPlay = false;
    /**
     * Set by the resume dialog's watch button and cleared by the next
     * VideoSourceTask.onPostExecute. It makes that one setup seek to the saved position.
     */
    private boolean resumeFromHistory = false;

    // Download
    public static int downloadNotificationId = 4000;
    private DownloadManager downloadManager = null;

    // Playlist
    private int selectedGroup = 0;
    /**
     * Group of the episode being played, as opposed to selectedGroup, the group on screen.
     * saveProgressAndExit stores this one with episodeIndex.
     */
    private int playingGroup = 0;
    /**
     * The href of the first server's first episode. It is played when there is no resume or the
     * user declines it.
     */
    private String firstEpisodeUrl;

    // Data
    private String linkUrl, movieName = "", episodeLabel = "";
    /**
     * Movie passed in the "video" extra. Titles, thumbnail key, poster and year all come from it.
     */
    private Movie video;

    private LinearLayout infoSectionLayout;
    private LinearLayout playlistSectionLayout;
    private LinearLayout episodeSectionLayout;

    private TextView playlistTitleView, episodeTitleView;

    /**
     * Every episode of the current server, before grouping.
     */
    private ArrayList<Episode> allEpisodes;
    /**
     * Episodes of the group shown in the grid. episodeIndex and the adapter positions index into
     * this list.
     */
    private ArrayList<Episode> chapterEpisodes;
    /**
     * The same map object is handed to EpisodeAdapter, so entries added here show up as watched
     * marks after a notify.
     */
    private HashMap<String, String> watchedMap;  // key = value = "nhóm-tập"
    /**
     * Same extra as linkUrl. It serves as the key of the single recent-position record for this
     * show.
     */
    private String movieLink;
    private AnimeDatabase watchHistory;
    /**
     * Record from getEpisodeRecent. showResumeDialog reads its getProgress as a group index,
     * getTotal as an episode index in that group, getSize as a position in ms, and getName as the
     * key to remove.
     */
    private DownloadProgress watchPosition;
    /**
     * Registered in onResume and unregistered in onPause, so sensor readings reach the player's
     * auto-fullscreen listener only while the screen is in front.
     */
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;
    /**
     * Position of the playing episode inside chapterEpisodes, not across the whole server. Next
     * and previous move it by one.
     */
    private int episodeIndex = 0;

    /**
     * EpisodeAdapter over chapterEpisodes and watchedMap. It is null until
     * ServerLoadTask.onPostExecute creates it.
     */
    private EpisodeAdapter chapterAdapter;

    private ProgressBar loadingView;

    /**
     * Value from AppConfig.getConfigP2, passed as the first argument of postFormData when
     * VideoSourceTask falls back to the player script.
     */
    private String decryptKey;
    // Đơn vị rec và list
    private RecyclerView chapterView;
    private TextView titleView, viewCountView, moreButton;
    private RecyclerView.LayoutManager chapterLayoutManager;
    private RelativeLayout videoInfoLayout;
    // Đơn vị ads
    private LinearLayout adsBannerLayout;

    // Intersititial
    private InterstitialAd interstitialAd;

    // RewardAds Video
    private RewardedVideoAd rewardedAd;

    // StartApp Ads
    private StartAppAd startAppAd = new StartAppAd(this);

    private ScrollView infoScrollView;

    /**
     * The order matters: initViews must find the views before loadData writes into them and starts
     * ServerLoadTask, whose onPreExecute touches loadingView and the player; applyNightTheme
     * recolours views that initViews found.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_play_anime_top);
        initViews();
        loadData();
        setupListeners();
        applyNightTheme();
    }

    private void applyNightTheme() {
        // The night colours apply only when SiteConfig.themeIndex is 1. The dialogs check the same
        // value.
        if (SiteConfig.themeIndex == 1) {
            movieInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));

            infoSectionLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistSectionLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeSectionLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * The resume work is wrapped in a catch that swallows any failure, so a missing sensor or
     * player state can't stop the activity from resuming.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // The accelerometer feeds JZ's auto-fullscreen listener, which lets the player react
            // to the device being turned.
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {
        }
    }

    /**
     * Looks up every view and configures the two recycler views and the player. It must run before
     * anything else in the class touches a view field.
     */
    public void initViews() {
        // Đơn vị Play rec và list
        loadingView = findViewById(R.id.pbLoading);
        titleView = findViewById(R.id.tvTitleVideo);
        viewCountView = findViewById(R.id.tvViewCount);
        moreButton = findViewById(R.id.tvMore);
        chapterView = findViewById(R.id.rvChapter);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        infoScrollView = findViewById(R.id.svInfo);

        serverView = findViewById(R.id.tvServer);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);

        // The grid's column count comes from SiteConfig.maxRetries.
        chapterLayoutManager = new GridLayoutManager(this, SiteConfig.maxRetries);
        chapterView.setLayoutManager(chapterLayoutManager);
        // No spare item views are cached and the size is fixed, so each notifyDataSetChanged
        // rebinds the visible cells. Nested scrolling is off so the grid moves with its container.
        chapterView.setItemViewCacheSize(0);
        chapterView.setHasFixedSize(true);
        chapterView.setNestedScrollingEnabled(false);

        // Đơn vị Info
        movieInfoLayout = findViewById(R.id.lnInfoMovie);
        closeButton = findViewById(R.id.ivClose);
        movieTitleView = findViewById(R.id.titleMovie);
        movieContentView = findViewById(R.id.contentMovie);

        // Đơn vị Player
        loadingPlayerLayout = findViewById(R.id.lnLoadingPlayer);
        videoPlayer = findViewById(R.id.video_player);
        // The player's top bar is hidden; the title passed to setUp is not shown there.
        videoPlayer.topContainer.setVisibility(View.GONE);
        // The action handler is static in JZVideoPlayer. onDestroy sets it back to null so the
        // inner handler, which holds this activity, isn't kept after the screen closes.
        JZVideoPlayer.setJzUserAction(new PlayerEventHandler());
        // Display type 1 is the windowed setting. The event handler switches to 0 on entering
        // fullscreen and back to 1 on leaving it.
        JZVideoPlayer.setVideoImageDisplayType(1);

        // Đơn vị playlist
        playlistProgress = findViewById(R.id.pbLoadingPlaylist);
        playlistView = findViewById(R.id.rvPlaylist);
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = findViewById(R.id.video_info_layout);

        infoSectionLayout = findViewById(R.id.lnMainInfo);
        playlistSectionLayout = findViewById(R.id.lnMainPlaylist);
        episodeSectionLayout = findViewById(R.id.lnMainEpisode);

        playlistTitleView = findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = findViewById(R.id.tvTitleEpisode);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    /**
     * Stops sensor updates and pauses playback while the screen is hidden. The resume position
     * offered later comes from AnimeDatabase, not from the player's saved progress cleared here.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {
        }
    }

    /**
     * Unregisters the receivers registered in loadData, releases the player and clears its
     * progress for the current URL, then tears down the interstitial helper, the global action
     * handler and the rewarded ad.
     */
    @Override
    public void onDestroy() {
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartReceiver != null) {
            unregisterReceiver(downloadStartReceiver);
        }
        // Released first: releasing stores the position, which the clear below drops.
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        // Releases the shared backup interstitial that loadData preloaded.
        InterstitialManager.getInstance(this).destroyInterstitial();
        JZVideoPlayer.setJzUserAction(null);
        if (rewardedAd != null) rewardedAd.destroy(this);
        super.onDestroy();
    }

    /**
     * Reads the extras, creates the empty collections that ServerLoadTask clears and fills, shows
     * the movie text, reads the recent-position record, starts the server load and sets up the ad
     * units. The collections must exist before the task starts, because its doInBackground calls
     * clear on them.
     */
    @SuppressLint("UseSparseArrays")
    public void loadData(){
        startTime = System.currentTimeMillis();

        video = (Movie) getIntent().getSerializableExtra("video");
        linkUrl = getIntent().getStringExtra("link");
        prefs = getSharedPreferences("Anime365", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Registering here pairs with the unregister calls in onDestroy, so both receivers live
        // exactly as long as this screen.
        registerDownloadReceivers();

        qualityUrls = new LinkedHashMap<>();
        watchHistory = new AnimeDatabase(this);
        watchedMap = new HashMap<>();
        serverEpisodes = new HashMap<>();
        serverNames = new ArrayList<>();
        allEpisodes = new ArrayList<>();
        chapterEpisodes = new ArrayList<>();
        episodeGroups = new ArrayList<>();
        decryptKey = AppConfig.getConfigP2();

        if(video != null) {
            titleView.setText(video.getOriginalTitle());
            viewCountView.setText(video.getYear());
            movieContentView.setText(video.getYear());
            movieTitleView.setText(video.getOriginalTitle());
            movieName = video.getOriginalTitle();
        }

        // Load watch position
        movieLink = getIntent().getStringExtra("link");
        // Read up front on the UI thread, but only used after ServerLoadTask has built
        // episodeGroups, when showResumeDialog checks it against those groups.
        watchPosition = watchHistory.getEpisodeRecent(movieLink);

        // Load servers and episodes
        new ServerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, linkUrl);

        // Đơn vị Ads
        AppUtils.showAdmobBanner(this, adsBannerLayout);
        initInterstitialAd();
        initRewardedAd();
        // Tải trước quảng cáo Interstitial backup
        InterstitialManager.getInstance(this).loadInterstitial();
    }

    /**
     * Only moreButton and closeButton are wired to onClick; the other buttons are reached through
     * the player's custom events.
     */
    public void setupListeners() {
        moreButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * Switches playback to one episode of the visible group. It releases the old player, records
     * the new position and group, then starts WatchSaveTask and VideoSourceTask in parallel on the
     * thread pool, so they may finish in either order.
     */
    private void playEpisode(Episode episode, int index) {
        // The label becomes part of the download file name in startDownload, e.g. "<episode
        // string>-12" for an episode titled 12.
        episodeLabel = getResources().getString(R.string.episode) + "-" + episode.getTitle();
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        // playingGroup takes selectedGroup because the episode came from the grid of the selected
        // group. This keeps saveProgressAndExit pointing at the group actually playing.
        episodeIndex = index;
        playingGroup = selectedGroup;
        // A fresh map, so qualities from the previous episode never mix with the new ones.
        // VideoSourceTask fills the map the field holds when the task is created.
        qualityUrls = new LinkedHashMap<>();

        // Save watched episode
        new WatchSaveTask(episode, index).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Load video source
        new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getId());
    }

    /**
     * Lists the keys of qualityUrls in insertion order, so dialog position n is index n of the map
     * copy the player received in VideoSourceTask. For keys "360p","720p", picking the second item
     * sends index 1. An empty map, such as right after playEpisode replaced it, shows the
     * no_quality toast instead.
     */
    private void showQualityDialog() {
        if (qualityUrls.size() > 0) {

            CharSequence[] qualities = new CharSequence[qualityUrls.size()];
            int i = 0;
            for (String key : qualityUrls.keySet()) {
                qualities[i] = key;
                i++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (SiteConfig.themeIndex == 1) {
                builder = new AlertDialog.Builder(PlayA4UActivity.this, R.style.AlertDialogStyleNight);
            }

            builder.setTitle(R.string.select_quality)
                    .setSingleChoiceItems(qualities, selectedQualityIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Tapping the current choice only closes the dialog. A new choice
                                // switches the player's source at its current position, so
                                // playback continues from the same point.
                                if (selectedQualityIndex != which) {
                                    selectedQualityIndex = which;
                                    selectedQuality = qualities[which].toString();
                                    videoPlayer.onStatePreparingChangingUrl(selectedQualityIndex, videoPlayer.getCurrentPositionWhenPlaying());
                                }
                            } catch (Exception e) {
                                Log.e("DATOTA", "ERROR: " + e.toString());
                            }
                            dialog.dismiss();
                        }
                    })

                    .setNegativeButton(R.string.cancel, null).create().show();
        } else {
            Toast.makeText(PlayA4UActivity.this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (!JZVideoPlayer.backPress()) {
            saveProgressAndExit();
        }
    }

    // Click listener chuyển view thông tin
    @Override
    public void onClick(View view) {
        if(view == moreButton) {
            movieInfoLayout.setVisibility(View.VISIBLE);
        } else if(view == closeButton) {
            movieInfoLayout.setVisibility(View.GONE);
        }
    }

    // Báo cáo phim bị hỏng
    private void reportBrokenEpisode(){
        try {
            String body = "Báo cáo tập phim bị hỏng: \nTập " + episodeIndex + " | " + selectedGroup + " trong phim "
                    + video.getOriginalTitle() + " tại " + video.getSource().name();
            String chooserTitle = "Báo link hỏng...";

            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, body);

            startActivity(Intent.createChooser(intent, chooserTitle));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    // Phát tập tiếp theo
    private void playNextEpisode() {
        if(chapterEpisodes != null && chapterEpisodes.size() > 0) {
            if(episodeIndex < chapterEpisodes.size() - 1) {
                int newIndex = episodeIndex + 1;
                Episode nextEpisode = chapterEpisodes.get(newIndex);
                playEpisode(nextEpisode, newIndex);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Phát tập trước
    private void playPreviousEpisode() {
        if(chapterEpisodes != null && chapterEpisodes.size() > 0) {
            if(episodeIndex > 0) {
                int newIndex = episodeIndex - 1;
                Episode prevEpisode = chapterEpisodes.get(newIndex);
                playEpisode(prevEpisode, newIndex);
            } else {
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onItemClick(Episode item, int position) {
        playEpisode(item, position);
    }

    // Tự tua tới 10s
    private void seekForward() {
        try {
            // jzMediaManager is null before any media is prepared, so the seek is skipped.
            if (videoPlayer != null && JZMediaManager.jzMediaManager != null) {
                long currentPosition = JZMediaManager.getCurrentPosition();
                long jump = 10000;  //ms
                long newPosition = currentPosition + jump;
                if (newPosition >= JZMediaManager.getDuration()) {
                    newPosition = JZMediaManager.getDuration();
                }
                JZMediaManager.seekTo(newPosition);

                long durationMs = JZMediaManager.getDuration();
                // A zero duration is replaced by 1 to avoid dividing by zero. The 100L keeps the
                // multiplication in long arithmetic for long videos.
                if(durationMs == 0) durationMs = 1;
                int progress = (int) (newPosition * 100L / durationMs);
                videoPlayer.bottomProgressBar.setProgress(progress);
                videoPlayer.progressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    // Tự tua lui lại 10s
    private void seekBackward() {
        try {
            if (videoPlayer != null && JZMediaManager.jzMediaManager != null) {
                long currentPosition = JZMediaManager.getCurrentPosition();
                long jump = 10000;  // ms
                long newPosition = currentPosition - jump;
                if (newPosition < 0) newPosition = 0;
                JZMediaManager.seekTo(newPosition);

                long durationMs = JZMediaManager.getDuration();
                if(durationMs == 0) durationMs = 1;
                int progress = (int) (newPosition * 100L / durationMs);
                videoPlayer.bottomProgressBar.setProgress(progress);
                videoPlayer.progressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    // Đơn vị chọn server
    private void showServerDialog() {
        if (serverNames.size() > 0) {

            CharSequence[] servers = new CharSequence[serverNames.size()];
            int i = 0;
            while (i < serverNames.size()){
                servers[i] = serverNames.get(i);
                i++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (SiteConfig.themeIndex == 1) {
                builder = new AlertDialog.Builder(PlayA4UActivity.this, R.style.AlertDialogStyleNight);
            }

            builder.setTitle(R.string.select_server)
                    .setSingleChoiceItems(servers, selectedServer, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedServer != which) {
                                selectedServer = which;
                                selectedGroup = 0;
                                try {
                                    serverView.setText(serverNames.get(selectedServer));
                                    // Dọn dẹp và load lại các tập khi đổi server
                                    allEpisodes.clear();
                                    episodeGroups.clear();
                                    chapterEpisodes.clear();
                                    qualityUrls.clear();
                                    // The adapters exist only after ServerLoadTask.onPostExecute.
                                    // If they are still null, the exception is caught below and
                                    // the reload isn't started.
                                    episodeGroupAdapter.setSelectedPosition(0);
                                    chapterAdapter.setGroupIndex(0);
                                    chapterAdapter.notifyDataSetChanged();
                                    episodeGroupAdapter.notifyDataSetChanged();
                                    new EpisodeLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            dialog.dismiss();
                        }
                    })

                    .setNegativeButton(R.string.cancel, null).create().show();
        } else {
            Toast.makeText(this, "Không tìm thấy máy chủ nào khác", Toast.LENGTH_SHORT).show();
        }
    }

    // Đăng ký receiver down về máy
    private void registerDownloadReceivers() {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    // Down về máy
    private void requestDownload() {
        try {
            if (videoPlayer == null || videoPlayer.getCurrentUrl() == null) {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(this, permissions)) {
                        ActivityCompat.requestPermissions(this, permissions, 1);
                        return;
                    }
                }
                startDownload();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    // Bắt đầu down về máy
    private void startDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            String fileName = movieName + "_" + episodeLabel;
            // Notification
            if (prefs.getInt("mode_download", 0) == 0) {
                Uri uri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Set rules for when to download
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + fileName)
                        .setDescription(video.getYear())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirectory, "/Anime 365/" +
                                fileName.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(request);
            } else {
                // Progress
                downloadNotificationId++;
                DownloadTask downloadTask = new DownloadTask(this, downloadNotificationId, fileName, videoPlayer.getCurrentUrl().toString());
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.queue.add(new DownloadEntry(downloadTask, downloadNotificationId));
            }
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    // Khi bấm vào thông báo tải xuống
    BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + video.getOriginalTitle(),
                    Toast.LENGTH_LONG).show();
        }
    };

    // Phát hiện khi down về máy thành công
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.download_video) + " " + video.getOriginalTitle() + " " +
                    getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };

    // Chọn nhóm tập
    @Override
    public void onSeek(int position) {
        if(episodeGroups.size() > position) {
            if(selectedGroup != position) {
                selectedGroup = position;
                new GroupSwitchTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onPlay() {

    }

    @Override
    public void onPause2() {

    }

    // Xử lý sau yêu cầu cấp quyền
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    // Tự phát tập tiếp theo nếu bật tự động phát
    private void playNextIfAutoPlay() {
        if(autoPlay) {
            if (chapterEpisodes != null && chapterEpisodes.size() > 0) {
                if (episodeIndex < chapterEpisodes.size() - 1) {
                    int nextIndex = episodeIndex + 1;
                    Episode nextEpisode = chapterEpisodes.get(nextIndex);
                    playEpisode(nextEpisode, nextIndex);
                } else {
                    Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // Toggle lock/unlock screen
    private void toggleScreenLock() {
        try {
            if (videoPlayer != null) {
                // Each press toggles between the sensor and holding the current orientation.
                // Leaving fullscreen puts it back to the sensor.
                MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                if(MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(PlayA4UActivity.this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PlayA4UActivity.this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                // The chosen orientation is applied to the activity at once, not only on the next
                // fullscreen entry.
                JZUtils.setRequestedOrientation(PlayA4UActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception e) {
        }
    }

    // Sheet tùy chỉnh
    private void showOptionsSheet() {
        final View sheetView = getLayoutInflater().inflate(R.layout.dialog_option_player, null);
        final BottomSheetDialog sheet = new BottomSheetDialog(PlayA4UActivity.this);
        sheet.setContentView(sheetView);

        LinearLayout qualityBox = sheetView.findViewById(R.id.lnQuality);
        LinearLayout serverBox = sheetView.findViewById(R.id.lnServer);
        LinearLayout downloadBox = sheetView.findViewById(R.id.lnDownload);
        LinearLayout brokenBox = sheetView.findViewById(R.id.lnBug);
        Switch autoPlaySwitch = sheetView.findViewById(R.id.sAutoPlay);
        FontTextView serverView = sheetView.findViewById(R.id.tvServer);
        FontTextView qualityView = sheetView.findViewById(R.id.tvQuality);

        if(selectedQuality != null) {
            qualityView.setText(selectedQuality);
        } else {
            qualityView.setText("Auto");
        }

        if(serverNames.size() > selectedServer) {
            serverView.setText(serverNames.get(selectedServer));
        } else {
            serverView.setText("Auto");
        }

        autoPlaySwitch.setChecked(autoPlay);
        autoPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the field changes; the value isn't saved to preferences.
                autoPlay = isChecked;
            }
        });

        qualityBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheet.dismiss();
                showQualityDialog();
            }
        });

        serverBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheet.dismiss();
                showServerDialog();
            }
        });

        brokenBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheet.dismiss();
                reportBrokenEpisode();
            }
        });

        downloadBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheet.dismiss();
                requestDownload();
            }
        });

        // The peek height is set to the laid-out content height once the sheet is shown, so it
        // opens with all rows visible instead of at the default peek.
        final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) sheetView.getParent());
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mBehavior.setPeekHeight(sheetView.getHeight());
            }
        });
        sheet.show();
    }

    // DIALOG xác nhận nếu xem tập cũ chưa xem xong
    private void showResumeDialog() {
        if(watchPosition != null) {
            if(watchPosition.getProgress() < episodeGroups.size()
                    && watchPosition.getTotal() < episodeGroups.get(watchPosition.getProgress()).getEpisodes().size()) {
                final Dialog dialog = new Dialog(PlayA4UActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_episode_recent);

                FontTextView watchButton = dialog.findViewById(R.id.tvWatch);
                FontTextView cancelButton = dialog.findViewById(R.id.tvCancel);
                FontTextView contentView = dialog.findViewById(R.id.tvContent);
                String lastEpisodeName = episodeGroups.get(watchPosition.getProgress())
                        .getEpisodes().get(watchPosition.getTotal()).getTitle();
                // The saved position in ms is formatted by AppUtils.formatDuration and shown next
                // to the episode title.
                contentView.setText(Html.fromHtml("Bạn đang xem dở <font color='red'>tập " + lastEpisodeName + "</font> " +
                        "tại vị trí <font color='#2ad227'>" + AppUtils.formatDuration((int)watchPosition.getSize()) + "</font>. " +
                        "Bạn có muốn xem tiếp không?"));

                watchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The record is removed first; saveProgressAndExit writes a new one on
                        // exit if playback passes zero.
                        watchHistory.removeEpisodeRecent(watchPosition.getName());
                        resumeFromHistory = true;
                        selectedGroup = watchPosition.getProgress();
                        playingGroup = selectedGroup;
                        // The group is switched through GroupSwitchTask, and the episode is set up
                        // directly here instead of through playEpisode. Because of that,
                        // playingGroup and episodeIndex are assigned by hand.
                        new GroupSwitchTask(selectedGroup).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        episodeLabel = getResources().getString(R.string.episode) + "-" + lastEpisodeName;
                        episodeIndex = watchPosition.getTotal();
                        qualityUrls.clear();
                        // Lưu lịch sử xem
                        new WatchSaveTask(episodeGroups.get(watchPosition.getProgress())
                                .getEpisodes().get(watchPosition.getTotal()), episodeIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // Load video source
                        new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                episodeGroups.get(watchPosition.getProgress()).getEpisodes().get(watchPosition.getTotal()).getId());
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Declining leaves the saved record in place and starts the first episode.
                        // episodeIndex stays 0, which matches that episode.
                        new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeUrl);
                    }
                });
                dialog.show();
            } else {
                new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeUrl);
            }
        } else {
            new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeUrl);
        }
    }

    // Quay về nếu back
    private void saveProgressAndExit() {
        // History is saved only when playingGroup and episodeIndex still point inside the current
        // lists.
        if (episodeGroups.size() > playingGroup && episodeGroups.get(playingGroup).getEpisodes().size() > episodeIndex) {
            long currentPosition = 0;
            if(videoPlayer != null) {
                currentPosition = videoPlayer.getCurrentPositionWhenPlaying();
                // A position at or past the end counts as finished and becomes 0, so no record is
                // written for a completed episode.
                if(currentPosition >= videoPlayer.getDuration()) {
                    currentPosition = 0;
                }
            }
            // The remove-then-add keeps a single record per movieLink. Stopping at 125,000 ms on
            // episode 3 of group 0 stores (movieLink, 0, 3, 125000).
            if(currentPosition > 0) {
                watchHistory.removeEpisodeRecent(movieLink);
                watchHistory.addEpisodeRecent(movieLink, playingGroup, episodeIndex, currentPosition);
            }
        }
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        // Hiển thị quảng cáo sau khi dừng xem
        showRewardAdIfDue();
        finish();
    }

    /**
     * Receives every user action from the JZ player through the static handler set in initViews.
     * The named cases are JZUserAction constants, and the numeric ones are the custom buttons.
     */
    class PlayerEventHandler implements JZUserAction {

        private PlayerEventHandler() {
        }

        // Mã sự kiện của trình phát: 6 tự kết thúc, 7 vào toàn màn hình, 8 thoát toàn màn hình, 13-19 nút tùy chỉnh
        @Override
        public void onEvent(int event, Object obj0, int obj1, Object... objAny) {
            switch (event) {
                case ON_AUTO_COMPLETE:
                    playNextIfAutoPlay();
                    break;
                case 13:
                    playNextEpisode();
                    break;
                case 14:
                    playPreviousEpisode();
                    break;
                // Leaving fullscreen also resets the orientation to the sensor, which undoes any
                // lock set by toggleScreenLock.
                case ON_QUIT_FULLSCREEN:
                    fullscreen = false;
                    JZVideoPlayer.setVideoImageDisplayType(1);
                    MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    JZUtils.setRequestedOrientation(PlayA4UActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
                    break;
                case ON_ENTER_FULLSCREEN:
                    fullscreen = true;
                    JZVideoPlayer.setVideoImageDisplayType(0);
                    break;
                case 16:
                    seekForward();
                    break;
                case 15:
                    seekBackward();
                    break;
                case 17:
                    toggleScreenLock();
                    break;
                case 18:
                    showOptionsSheet();
                    break;
                case 19:
                    saveProgressAndExit();
                    break;
            }
        }
    }

    // Chuyển group
    class GroupSwitchTask extends AsyncTask<Void, Void, Void> {
        private int groupIndex;

        public GroupSwitchTask(int groupIndex) {
            this.groupIndex = groupIndex;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            loadingView.setVisibility(View.GONE);
            // chapterEpisodes is refilled on the UI thread, just before the adapters are notified.
            chapterEpisodes.clear();
            episodeGroupAdapter.setSelectedPosition(groupIndex);
            ArrayList<Episode> groupEpisodes = episodeGroups.get(groupIndex).getEpisodes();
            chapterEpisodes.addAll(groupEpisodes);
            // Reads selectedGroup rather than groupIndex. Both callers set selectedGroup to the
            // same value before starting the task.
            chapterAdapter.setGroupIndex(selectedGroup);
            if (episodeGroupAdapter != null) {
                episodeGroupAdapter.notifyDataSetChanged();
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    // Lưu chapterHistory
    class WatchSaveTask extends AsyncTask<Void, Void, Void> {
        private Episode episode;
        private int episodeIndex;
        private String watchedKey;

        public WatchSaveTask(Episode episode, int episodeIndex) {
            this.episode = episode;
            this.episodeIndex = episodeIndex;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The episodeIndex used here is the task's own field, which shadows the activity's.
            // selectedGroup is read from the activity when the task runs. The map and the adapter
            // are updated in onPostExecute on the UI thread.
            if (video != null && video.getThumbnail() != null
                    && !watchHistory.hasChapterHistory(video.getThumbnail(), selectedGroup + "-" + episodeIndex)) {
                watchHistory.addChapterHistory(video.getThumbnail(), selectedGroup + "-" + episodeIndex);
                watchedKey = selectedGroup + "-" + episodeIndex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // watchedKey stays null when the show has no thumbnail or the key was already stored.
            // In that case only the highlight and the title are updated.
            if (watchedKey != null) {
                watchedMap.put(watchedKey, watchedKey);
                chapterAdapter.setWatchedMarks(watchedMap);
            }
            chapterAdapter.setSelectedPosition(episodeIndex);
            String chapterTitle = getResources().getString(R.string.episode) + " " + episode.getTitle();
            titleView.setText(chapterTitle);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(chapterTitle);
            }
            chapterAdapter.notifyDataSetChanged();
        }
    }

    // Lấy danh sách server và tập
    class ServerLoadTask extends AsyncTask<String, Void, Boolean> {

        private ServerLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            // The player stays hidden until VideoSourceTask has a source to show.
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                allEpisodes.clear();
                chapterEpisodes.clear();
                episodeGroups.clear();
                watchedMap.clear();
                serverEpisodes.clear();
                serverNames.clear();

                // Load chapter history
                if (video != null && video.getThumbnail() != null) {
                    HashMap<String, String> chapterHistory = watchHistory.getChapterHistory(video.getThumbnail());
                    // Stored watched keys are copied in before the network check, so the marks
                    // appear even when offline.
                    watchedMap.putAll(chapterHistory);
                }

                // Check network
                if (!AppUtils.isNetworkAvailable(PlayA4UActivity.this)) {
                    return false;
                }

                // Load servers and episodes
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.98 Safari/537.36");
                // The page is fetched with only the User-Agent header set, then parsed with Jsoup.
                Document doc = Jsoup.parse(HttpHelper.getInstance().getWithParams(params[0], headers, null));

                if (doc != null) {
                    // Get servers and episodes
                    Elements serverElements = doc.select("#topplayer .serverlist .movie-part");
                    int index = 0;

                    for (Element serverElement : serverElements) {
                        // Get server name
                        Elements serverName = serverElement.select(".server");
                        if (serverName != null && !serverName.text().isEmpty()) {
                            // A server label has the word "Server" removed. A server without a
                            // label is named by its 1-based position, so the first one becomes
                            // "Server 1".
                            serverNames.add(serverName.text().replace("Server", ""));
                        } else {
                            serverNames.add("Server " + (index + 1));
                        }

                        // Get episodes for this server
                        Elements episodeElements = serverElement.select(".episodelist a");
                        ArrayList<Episode> episodes = new ArrayList<>();
                        for (Element episodeElement : episodeElements) {
                            Episode episode = new Episode();
                            // An episode's id is its link href, which VideoSourceTask later
                            // fetches. Its title is the link text with "Tập" removed.
                            episode.setId(episodeElement.attr("href"));
                            episode.setTitle(episodeElement.text().replace("Tập", ""));
                            episodes.add(episode);
                        }

                        // The string key "" + index matches the position of the same server in
                        // serverNames.
                        serverEpisodes.put("" + index, episodes);
                        index++;
                    }
                }

                // Load episodes for first server
                if (serverEpisodes.size() > 0) {
                    ArrayList<Episode> firstServerEpisodes = serverEpisodes.get("0");
                    allEpisodes.addAll(firstServerEpisodes);
                }

                // Group episodes by 100 and set default episodes
                if(allEpisodes != null && allEpisodes.size() > 0) {
                    // Get first url episode
                    firstEpisodeUrl = allEpisodes.get(0).getId();

                    // Splits episodes into full groups of 100 plus a remainder group. With 250
                    // episodes, groupCount is 2 and rest is 50, giving groups for indexes 0–99,
                    // 100–199 and 200–249. Each group is named "<episode string> firstTitle -
                    // lastTitle". With exactly 100 episodes, only one full group is made.
                    int groupCount = allEpisodes.size() / 100;
                    int rest = allEpisodes.size() % 100;
                    int count = 0;
                    if(groupCount > 0) {
                        for (int i = 1; i <= groupCount; i++) {
                            EpisodeGroup one = new EpisodeGroup();
                            ArrayList<Episode> groupEpisodes = new ArrayList<>();
                            while (count < i * 100) {
                                groupEpisodes.add(allEpisodes.get(count));
                                count++;
                            }
                            if(groupEpisodes.size() > 0) {
                                one.setEpisodes(groupEpisodes);
                                one.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getTitle()
                                        + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getTitle());
                                episodeGroups.add(one);
                            }
                        }
                        if(rest > 0) {
                            EpisodeGroup one = new EpisodeGroup();
                            ArrayList<Episode> groupEpisodes = new ArrayList<>();
                            while (count < allEpisodes.size()) {
                                groupEpisodes.add(allEpisodes.get(count));
                                count++;
                            }
                            if(groupEpisodes.size() > 0) {
                                one.setEpisodes(groupEpisodes);
                                one.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getTitle()
                                        + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getTitle());
                                episodeGroups.add(one);
                            }
                        }
                    } else {
                        // With fewer than 100 episodes the single group is given allEpisodes
                        // itself rather than a new list.
                        EpisodeGroup one = new EpisodeGroup();
                        one.setEpisodes(allEpisodes);
                        one.setName(getResources().getString(R.string.episode) + " " + allEpisodes.get(0).getTitle()
                                + " - " + allEpisodes.get(allEpisodes.size() - 1).getTitle());
                        episodeGroups.add(one);
                    }
                    // Set chapter
                    if(episodeGroups.size() > 0 ) {
                        ArrayList<Episode> groupEpisodes = episodeGroups.get(0).getEpisodes();
                        chapterEpisodes.addAll(groupEpisodes);
                        // The key built from selectedGroup and episodeIndex, "0-0" on first load,
                        // marks the first episode as watched before anything plays.
                        if(!watchHistory.hasChapterHistory(video.getThumbnail(), selectedGroup + "-" + episodeIndex)) {
                            watchHistory.addChapterHistory(video.getThumbnail(), selectedGroup + "-" + episodeIndex);
                            watchedMap.put(selectedGroup + "-" + episodeIndex, selectedGroup + "-" + episodeIndex);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                Toast.makeText(PlayA4UActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // Set server name
            if (serverNames.size() > 0) {
                serverView.setText(serverNames.get(0));
            }

            // set default title for episode
            if (chapterEpisodes.size() > 0) {
                String episodeTitle = getResources().getString(R.string.episode) + " "
                        + chapterEpisodes.get(0).getTitle();
                episodeLabel = getResources().getString(R.string.episode) + "-"
                        + chapterEpisodes.get(0).getTitle();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(episodeTitle);
                }
            }

            // Adapter for episode groups
            episodeGroupAdapter = new PlaylistAdapter(PlayA4UActivity.this, episodeGroups, PlayA4UActivity.this);
            playlistView.setAdapter(episodeGroupAdapter);
            // Adapter
            chapterAdapter = new EpisodeAdapter(PlayA4UActivity.this, chapterEpisodes, PlayA4UActivity.this, watchedMap);
            chapterView.setAdapter(chapterAdapter);

            loadingView.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
            // An empty firstEpisodeUrl means no episode was found, so nothing plays and
            // episode_broken is shown.
            if(!AppUtils.isNullOrEmpty(firstEpisodeUrl)) {
                showResumeDialog();
            } else {
                Toast.makeText(PlayA4UActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Lấy link video
    class VideoSourceTask extends AsyncTask<String, Void, Boolean> {

        // Captured at creation, so this task only fills the map made for its own episode.
        private final LinkedHashMap<String, String> qualityUrls = PlayA4UActivity.this.qualityUrls;

        private VideoSourceTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Check network
                if (!AppUtils.isNetworkAvailable(PlayA4UActivity.this)) {
                    return false;
                }

                // Parse video source
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.98 Safari/537.36");
                Document doc = Jsoup.parse(HttpHelper.getInstance().getWithParams(params[0], headers, null));

                if (doc != null) {
                    // Get iframe video url
                    try {
                        // For an iframe src ending "…?url=a%2Fb", everything after "url=" is
                        // URL-decoded to "a/b" and stored as the "Auto" quality.
                        Element iframeElement = doc.select("#mediaplayer iframe").first();
                        if(iframeElement != null && iframeElement.hasAttr("src")) {
                            String embededUrl = iframeElement.attr("src");
                            if(!AppUtils.isNullOrEmpty(embededUrl) && embededUrl.contains("url=")) {
                                String embededVideoUrl = embededUrl.substring(embededUrl.indexOf("url=") + 4);
                                embededVideoUrl = URLDecoder.decode(embededVideoUrl, "utf-8");
                                qualityUrls.put("Auto", embededVideoUrl);
                            }
                        }
                    } catch (Exception e) {}

                    try {
                        // Get first option video url
                        if(qualityUrls.size() <= 0) {
                            Element script = doc.select("#topplayer .cover script").first();

                            if (script != null && script.html() != null) {

                                // The argument of the script's first ("…") call is cut out and
                                // posted with decryptKey through postFormData. The reply is
                                // searched below for a sources list or an iframe.
                                String embededUrl = script.html().substring(script.html().indexOf("(\"") + 2, script.html().indexOf("\")"));

                                String encryptedData = HttpHelper.getInstance().postFormData(decryptKey, embededUrl, "aepip");

                                String sources = "";

                                try {
                                    if(encryptedData.contains("sources:") && encryptedData.indexOf("sources:") < encryptedData.indexOf("image:")) {
                                        // The +9 skips the 8 characters of "sources:" plus the one
                                        // after them. The text runs up to "image:" and is trimmed.
                                        sources = encryptedData.substring(encryptedData.indexOf("sources:") + 9,
                                                encryptedData.indexOf("image:")).trim();
                                    } else {
                                        Document hrefDoc = Jsoup.parse(encryptedData);
                                        if(hrefDoc != null) {
                                            Element iframe = hrefDoc.select("iframe").first();
                                            if(iframe != null) {
                                                sources = iframe.attr("src");
                                            } else {
                                                // Without an iframe, the text between "src=" and
                                                // "width=" is used. The +5 also skips the quote that
                                                // follows "src=".
                                                sources = encryptedData.substring(encryptedData.indexOf("src=") + 5,
                                                        encryptedData.indexOf("width=")).trim();
                                            }
                                        } else {
                                            sources = encryptedData.substring(encryptedData.indexOf("src=") + 5,
                                                    encryptedData.indexOf("width=")).trim();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("DATOTA", "ERROR: " + e.getMessage());
                                }

                                if(!sources.isEmpty()) {
                                    if(sources.contains("]")) {
                                        // Turning "]," into "]" drops the comma that followed the
                                        // array before "image:", so JSONArray can parse it.
                                        sources = sources.replace("],", "]");
                                        JSONArray jsonArray = new JSONArray(sources);
                                        for(int j = 0; j < jsonArray.length(); j ++) {
                                            JSONObject videoObject = jsonArray.getJSONObject(j);
                                            // Only files starting with "http" or "//" are kept,
                                            // and "http:" is put in front of the protocol-relative
                                            // ones. A repeated label overwrites the earlier URL
                                            // but keeps its first position in the map.
                                            if(videoObject.getString("file") != null) {
                                                if(videoObject.getString("file").startsWith("http")) {
                                                    String embededVideoUrl = videoObject.getString("file");
                                                    String qualityLabel = videoObject.getString("label");
                                                    qualityUrls.put(qualityLabel, embededVideoUrl);
                                                } else if(videoObject.getString("file").startsWith("//")) {
                                                    String embededVideoUrl = "http:" + videoObject.getString("file");
                                                    String qualityLabel = videoObject.getString("label");
                                                    qualityUrls.put(qualityLabel, embededVideoUrl);
                                                }
                                            }
                                        }
                                    } else if(sources.startsWith("http")){
                                        // A bare string source has its quotes removed and becomes
                                        // the single "Auto" entry.
                                        String embededVideoUrl = sources;
                                        embededVideoUrl = embededVideoUrl.replace("\"", "");
                                        qualityUrls.put("Auto", embededVideoUrl);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
                // Both branches of the loop below stop at the first key. selectedQuality therefore
                // ends as the first label, and playback starts at index 0.
                selectedQualityIndex = 0;
                selectedQuality = "Auto";
                if(qualityUrls.size() <= 0) {
                    // When nothing was found, an "Error" entry with AppConfig.getConfigQ() as its
                    // URL is added, so the player still gets a source and the quality dialog isn't
                    // empty.
                    qualityUrls.put("Error", AppConfig.getConfigQ());
                    selectedQuality = "Error";
                } else {
                    for (String quality : qualityUrls.keySet()) {
                        if (quality.contains("720")) {
                            selectedQuality = quality;
                            break;
                        } else {
                            selectedQualityIndex = 0;
                            selectedQuality = quality;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Parse failures still return true. Only the network check returns false and causes
            // the toast.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                Toast.makeText(PlayA4UActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            // Set video player
            String videoTitle = chapterEpisodes.size() > episodeIndex
                    ? video.getOriginalTitle() + " - Tập " + chapterEpisodes.get(episodeIndex).getTitle()
                    : video.getOriginalTitle();
            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.resetProgressAndTime();
            if(resumeFromHistory) {
                resumeFromHistory = false;
                // The saved position is applied once, and the flag is cleared, so the next episode
                // starts from 0.
                videoPlayer.seekToInAdvance = watchPosition.getSize();
            } else {
                videoPlayer.seekToInAdvance = 0;
            }
            // The player gets a copy of the map, so later edits to the quality map can't change
            // the list it switches between.
            videoPlayer.setUp(new Object[]{new LinkedHashMap<>(qualityUrls)}, selectedQualityIndex, 0, videoTitle);
            JZVideoPlayer.setVideoImageDisplayType(1);
            videoPlayer.startVideo();
            if(!AppUtils.isNullOrEmpty(video.getDescription())) {
                // The poster URL comes from getDescription. An empty value falls back to
                // img_default.
                Picasso.get().load(video.getDescription()).fit().centerCrop().into(videoPlayer.thumbImageView);
            } else {
                videoPlayer.thumbImageView.setImageResource(R.drawable.img_default);
            }
            // If the user was in fullscreen, the new episode goes back into fullscreen.
            if(fullscreen) {
                videoPlayer.onEvent(JZUserAction.ON_ENTER_FULLSCREEN);
                videoPlayer.startWindowFullscreen();
            }
            loadingPlayerLayout.setVisibility(View.GONE);
        }
    }

    // Nạp lại các tập khi đổi server
    class EpisodeLoadTask extends AsyncTask<Integer, Integer, Boolean> {

        // Filled off the UI thread, then copied into the activity's lists in onPostExecute.
        private final ArrayList<EpisodeGroup> episodeGroups = new ArrayList<>();
        private final ArrayList<Episode> chapterEpisodes = new ArrayList<>();

        private EpisodeLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                // Load episodes for selected server
                if(serverEpisodes.size() > selectedServer) {
                    // The key is the server position written as a string, matching how
                    // ServerLoadTask stored it.
                    ArrayList<Episode> firstServerEpisodes = serverEpisodes.get("" + selectedServer);
                    // allEpisodes was cleared by showServerDialog, so this adds only the new
                    // server's episodes.
                    allEpisodes.addAll(firstServerEpisodes);
                    // Add group
                    if (allEpisodes.size() > 0) {
                        int groupCount = allEpisodes.size() / 100;
                        int rest = allEpisodes.size() % 100;
                        int count = 0;
                        if (groupCount > 0) {
                            for (int i = 1; i <= groupCount; i++) {
                                EpisodeGroup one = new EpisodeGroup();
                                ArrayList<Episode> groupEpisodes = new ArrayList<>();
                                while (count < i * 100) {
                                    groupEpisodes.add(allEpisodes.get(count));
                                    count++;
                                }
                                if (groupEpisodes.size() > 0) {
                                    one.setEpisodes(groupEpisodes);
                                    one.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getTitle()
                                            + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getTitle());
                                    episodeGroups.add(one);
                                }
                            }
                            if (rest > 0) {
                                EpisodeGroup one = new EpisodeGroup();
                                ArrayList<Episode> groupEpisodes = new ArrayList<>();
                                while (count < allEpisodes.size()) {
                                    groupEpisodes.add(allEpisodes.get(count));
                                    count++;
                                }
                                if (groupEpisodes.size() > 0) {
                                    one.setEpisodes(groupEpisodes);
                                    one.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getTitle()
                                            + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getTitle());
                                    episodeGroups.add(one);
                                }
                            }
                        } else {
                            EpisodeGroup one = new EpisodeGroup();
                            one.setEpisodes(allEpisodes);
                            one.setName(getResources().getString(R.string.episode) + " " + allEpisodes.get(0).getTitle()
                                    + " - " + allEpisodes.get(allEpisodes.size() - 1).getTitle());
                            episodeGroups.add(one);
                        }
                        // Set chapter
                        if (episodeGroups.size() > 0) {
                            ArrayList<Episode> groupEpisodes = episodeGroups.get(0).getEpisodes();
                            chapterEpisodes.addAll(groupEpisodes);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The results are added to the activity lists on the UI thread. Those lists are the
            // ones the existing adapters hold, so a notify is enough when the adapters exist.
            PlayA4UActivity.this.episodeGroups.addAll(episodeGroups);
            PlayA4UActivity.this.chapterEpisodes.addAll(chapterEpisodes);
            // Notify
            if (allEpisodes.size() <= 0) {
                Toast.makeText(PlayA4UActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }
            if (episodeGroupAdapter != null) {
                episodeGroupAdapter.notifyDataSetChanged();
            } else {
                episodeGroupAdapter = new PlaylistAdapter(PlayA4UActivity.this, PlayA4UActivity.this.episodeGroups, PlayA4UActivity.this);
                playlistView.setAdapter(episodeGroupAdapter);
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            } else {
                chapterAdapter = new EpisodeAdapter(PlayA4UActivity.this, PlayA4UActivity.this.chapterEpisodes, PlayA4UActivity.this, watchedMap);
                chapterView.setAdapter(chapterAdapter);
            }
            loadingView.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                JZVideoPlayer.setVideoImageDisplayType(1);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                JZVideoPlayer.setVideoImageDisplayType(0);
                break;
        }
    }

    // Reward Ads
    private void initRewardedAd() {
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override public void onRewardedVideoAdLoaded() { }
            @Override public void onRewardedVideoAdOpened() { }
            @Override public void onRewardedVideoStarted() { }
            @Override public void onRewardedVideoAdClosed() {
                // Tải lại video mới sau khi đóng
                rewardedAd.loadAd(getResources().getString(R.string.admob_reward), new AdRequest.Builder().build());
            }
            @Override public void onRewarded(RewardItem rewardItem) { }
            @Override public void onRewardedVideoAdLeftApplication() { }
            @Override public void onRewardedVideoAdFailedToLoad(int i) { }
            @Override public void onRewardedVideoCompleted() { }
        });
        rewardedAd.loadAd(getResources().getString(R.string.admob_reward), new AdRequest.Builder().build());
    }

    /**
     * Shows an ad only when SiteConfig.isEnabled is set and the whole minutes since loadData reach
     * SiteConfig.lastUpdateTime. Integer division counts 14 min 59 s as 14. The rewarded ad comes
     * first; if it isn't loaded, the interstitial chain is used.
     */
    private void showRewardAdIfDue() {
        long minutesWatched = (System.currentTimeMillis() - startTime) / 60000;
        if (SiteConfig.isEnabled && minutesWatched >= SiteConfig.lastUpdateTime) {
            if (rewardedAd.isLoaded()) {
                rewardedAd.show();
            } else {
                // Nếu không có quảng cáo thưởng, gọi quảng cáo dự phòng
                showInterstitialOrBackAd();
            }
        }
    }

    // Interstitial Ads
    private void initInterstitialAd() {
        // The listener loads a new interstitial after each close, so one is ready for the next
        // exit.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_full));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
            @Override public void onAdLoaded() { }
            @Override public void onAdFailedToLoad(int errorCode) { }
            @Override public void onAdOpened() { }
            @Override public void onAdLeftApplication() { }
        });
    }

    /**
     * Falls back in order: this screen's interstitial if loaded, then the shared
     * InterstitialManager one (its return value says whether it showed), then StartApp's
     * back-press ad.
     */
    private void showInterstitialOrBackAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if (!InterstitialManager.getInstance(this).showInterstitial()) {
                startAppAd.onBackPressed();
            }
        }
    }
}
