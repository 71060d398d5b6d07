/*
 * Plays one title's episodes in an embedded video player. It builds the episode list by scraping
 * the title's page, then resolves each episode's stream URLs before playback starts. onCreate
 * finds the views, and initData starts PlaybackInitTask, which parses servers and episodes in the
 * background, splits the chosen server's list into groups of 100, then builds both adapters and
 * hands off to showResumeDialog. Choosing an episode goes through playEpisode, which runs
 * WatchMarkTask to record it as watched and VideoLoadTask to fill qualityUrls and start the
 * player. The shared lists and maps are mutated by background tasks and UI callbacks alike, and
 * the three index fields tie adapter positions to those lists. Player buttons arrive as numbered
 * events in PlayerActionHandler, and leaving saves the playback position and may show an ad.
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

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.AnimeDatabase;
import unnamed.DownloadEntry;
import unnamed.DownloadProgress;
import unnamed.DownloadTask;
import unnamed.EpisodeAdapter;
import unnamed.EpisodeGroup;
import unnamed.Episode;
import unnamed.InterstitialManager;
import unnamed.ItemClickListener;
import unnamed.Movie;
import cn.jzvd.JZMediaManager;
import unnamed.PlaybackListener;
import cn.jzvd.JZUserAction;
import unnamed.PlaylistAdapter;
import cn.jzvd.JZUtils;
import unnamed.SiteConfig;
import unnamed.HttpHelper;

public class PlayATVNActivity extends AppCompatActivity
        implements View.OnClickListener,
        ItemClickListener,
        PlaybackListener {

    /**
     * Preferences file "Anime365"; only the download mode is read from it in this class.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Database holding the per-title watched keys and the single recent-episode record used for
     * resuming.
     */
    private AnimeDatabase watchHistory;

    /**
     * One name per `ul.listep li` block, in page order. A server's position here is also its
     * number, used as a string key in serverEpisodes.
     */
    private ArrayList<String> serverNames;
    /**
     * Watched keys of the form "<group>-<episode>", each mapped to itself. The map is shared with
     * EpisodeAdapter, which marks those chapters.
     */
    private HashMap<String, String> watchedFlags;
    /**
     * Episodes per server, keyed by String.valueOf(server index). A server with no episode links
     * gets no entry, so lookups must test containsKey first.
     */
    private HashMap<String, ArrayList<Episode>> serverEpisodes;
    /**
     * allEpisodes is the selected server's full list; currentEpisodes is the one group shown in
     * the chapter grid, and episodeIndex indexes it.
     */
    private ArrayList<Episode> allEpisodes, currentEpisodes;
    /**
     * Chunks of at most 100 episodes. A position here is what episodeGroupIndex, playingGroupIndex
     * and the resume record's group refer to.
     */
    private ArrayList<EpisodeGroup> episodeGroups;
    /**
     * Quality label mapped to stream URL, refilled for each episode by loadVideoSources. Insertion
     * order is both the quality dialog's order and the index the player is given.
     */
    private LinkedHashMap<String, String> qualityUrls;

    private EpisodeAdapter chapterAdapter;
    private PlaylistAdapter episodeAdapter;


    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedAd;

    private RelativeLayout videoInfoLayout;
    private LinearLayout bannerAdLayout;

    /**
     * selectedServer indexes serverNames, qualityIndex is a position in qualityUrls, and
     * episodeIndex is a position within the group being played.
     */
    private int selectedServer, qualityIndex = 0, episodeIndex = 0;
    /**
     * Group shown in the chapter grid; it changes as soon as the user browses to another group.
     */
    private int episodeGroupIndex = 0;
    /**
     * Group of the episode actually playing. It is set only when playback starts, so it can differ
     * from episodeGroupIndex, and exitPlayer saves progress against it.
     */
    private int playingGroupIndex = 0;
    /**
     * isFullscreen follows player events so a newly loaded episode re-enters fullscreen. autoPlay
     * is set from the options switch. resumePending makes the next VideoLoadTask seek to the saved
     * position.
     */
    private boolean isFullscreen, autoPlay, resumePending;

    private FontTextView videoTitle, viewCountText, moreButton,
            contentText, titleText, playlistTitle, episodeTitle;
    private ImageView closeButton;
    private ProgressBar loadingBar, playlistProgress;
    private LinearLayout infoLayout, playerLoading,
            infoContainer, playlistContainer, episodeContainer;

    private RecyclerView chapterView, playlistView;
    private RecyclerView.LayoutManager chapterLayoutManager, playlistLayoutManager;

    private MyJZVideoPlayerStandard videoPlayer;

    private Movie video;
    private String selectedQuality, pageLink;
    private String episodeLabel = "", videoName = "";
    /**
     * Read from the page's csrf-token meta tag in parseEpisodeList and sent as the X-CSRF-TOKEN
     * header by loadVideoSources; it stays null when the page has no such tag.
     */
    private String csrfToken;

    /**
     * Key of the recent-episode record; resumeRecord is what the database held for it when the
     * screen opened, or null.
     */
    private String videoLink;
    private DownloadProgress resumeRecord;
    /**
     * Episode whose sources are being loaded or played. VideoLoadTask compares its link against
     * this episode's id to drop results that arrive late.
     */
    private Episode currentEpisode;

    private DownloadManager downloadManager = null;
    /**
     * Static, so ids keep counting across instances. It starts at 5000 and is incremented before
     * each in-app download, so the first id is 5001.
     */
    public static int downloadIdCounter = 5000;
    private StartAppAd startAppAd = new StartAppAd(this);

    /**
     * Set in initData; showAdIfDue measures whole minutes from it.
     */
    private long startTimeMillis = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);

        setContentView(R.layout.activity_play_anime_top);

        // findViews must run first, because initData writes text into the views and its task
        // toggles their visibility; applyNightTheme also needs the views found.
        findViews();
        initData();
        setListeners();

        applyNightTheme();
    }

    private void applyNightTheme() {
        // themeIndex 1 selects the night palette; the quality and server dialogs use the same
        // check.
        if (SiteConfig.themeIndex == 1) {
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            infoContainer.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistContainer.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeContainer.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            videoTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            titleText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountText.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitle.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the auto-fullscreen listener on the accelerometer so rotation can drive
        // fullscreen; onPause unregisters it. Any exception is swallowed, which also skips the
        // playback resume call.
        try {
            // accelerometer sensor
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is unregistered so the sensor stops reporting while the screen is hidden.
        // Saved player progress is cleared, because resuming across visits relies on the record
        // exitPlayer writes.
        try {
            sensorManager.unregisterListener(orientationListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {
        }
    }

    @Override
    public void onPlay() {
    }

    @Override
    public void onPause2() {
    }

    public void findViews() {
        loadingBar = findViewById(R.id.pbLoading);
        videoTitle = findViewById(R.id.tvTitleVideo);
        viewCountText = findViewById(R.id.tvViewCount);
        moreButton = findViewById(R.id.tvMore);
        chapterView = findViewById(R.id.rvChapter);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        bannerAdLayout = findViewById(R.id.lnAdsBanner);

        // The grid's column count comes from SiteConfig.maxRetries.
        chapterLayoutManager = new GridLayoutManager(this, SiteConfig.maxRetries);
        chapterView.setLayoutManager(chapterLayoutManager);
        chapterView.setItemViewCacheSize(0);
        chapterView.setHasFixedSize(true);
        chapterView.setNestedScrollingEnabled(false);

        infoLayout = findViewById(R.id.lnInfoMovie);
        closeButton = findViewById(R.id.ivClose);
        titleText = findViewById(R.id.titleMovie);
        contentText = findViewById(R.id.contentMovie);

        playerLoading = findViewById(R.id.lnLoadingPlayer);
        videoPlayer = findViewById(R.id.video_player);
        videoPlayer.bottomContainer.setVisibility(View.GONE);
        // Display type 1 is also what landscape and leaving fullscreen set; portrait and entering
        // fullscreen set 0.
        JZVideoPlayer.setVideoImageDisplayType(1);
        // The action listener is set through a static call, so onDestroy sets it back to null to
        // stop the handler, and the activity it refers to, from outliving the screen.
        JZVideoPlayer.setJzUserAction(new PlayerActionHandler());

        playlistProgress = findViewById(R.id.pbLoadingPlaylist);
        playlistView = findViewById(R.id.rvPlaylist);
        playlistLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = findViewById(R.id.video_info_layout);
        infoContainer = findViewById(R.id.lnMainInfo);
        playlistContainer = findViewById(R.id.lnMainPlaylist);
        episodeContainer = findViewById(R.id.lnMainEpisode);
        playlistTitle = findViewById(R.id.tvTitlePlaylist);
        episodeTitle = findViewById(R.id.tvTitleEpisode);

        // Created here because onResume uses both fields, and onResume always follows onCreate.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        orientationListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    @SuppressLint("UseSparseArrays")
    public void initData() {
        startTimeMillis = System.currentTimeMillis();
        // Both pageLink and videoLink read the "link" extra: pageLink is fetched for the episode
        // list, and videoLink keys the resume record.
        video = (Movie) getIntent().getSerializableExtra("video");
        pageLink = getIntent().getStringExtra("link");
        prefs = getSharedPreferences("Anime365", MODE_PRIVATE);
        editor = prefs.edit();

        // Both download receivers are registered here and unregistered in onDestroy.
        registerDownloadReceivers();
        qualityUrls = new LinkedHashMap<>();
        watchHistory = new AnimeDatabase(this);
        watchedFlags = new HashMap<>();
        serverEpisodes = new HashMap<>();
        serverNames = new ArrayList<>();

        allEpisodes = new ArrayList<>();
        currentEpisodes = new ArrayList<>();
        episodeGroups = new ArrayList<>();

        if (video != null) {
            videoTitle.setText(video.getOriginalTitle());
            viewCountText.setText(video.getYear());
            contentText.setText(video.getYear());
            titleText.setText(video.getOriginalTitle());
            videoName = video.getOriginalTitle();
        }

        Intent intent = getIntent();
        videoLink = intent.getStringExtra("link");
        // Null when nothing was saved for this link; showResumeDialog then plays the first episode
        // from the start.
        resumeRecord = watchHistory.getEpisodeRecent(videoLink);

        // lần đầu tiên lấy dữ liệu video
        PlaybackInitTask initTask = new PlaybackInitTask();
        // Runs on the thread pool, so it overlaps with other tasks instead of waiting on the
        // serial default executor.
        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageLink);


        // Ads are requested up front so they may already be loaded when showAdIfDue runs at exit.
        AppUtils.showAdmobBanner(this, bannerAdLayout);
        loadInterstitialAd();
        loadRewardedAd();
        InterstitialManager.getInstance(PlayATVNActivity.this).loadInterstitial();

    }

    public void setListeners() {
        moreButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * First load. The background step clears every shared list, reloads the watched keys, scrapes
     * the page and builds the groups. The result is false only when there is no network; it stays
     * true after an exception, so the UI step still builds adapters over whatever was filled.
     */
    class PlaybackInitTask extends AsyncTask<String, Void, Boolean> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The clears come first so the lists hold only this run's data.
                allEpisodes.clear();
                currentEpisodes.clear();
                episodeGroups.clear();
                watchedFlags.clear();
                serverEpisodes.clear();
                serverNames.clear();

                if (video != null && video.getThumbnail() != null) {
                    HashMap<String, String> watched = watchHistory.getChapterHistory(video.getThumbnail());
                    watchedFlags.putAll(watched);
                }

                // Offline returns before scraping, so the lists stay empty. currentEpisode is then
                // still null, and onPostExecute shows the connection toast followed by the
                // broken-episode toast.
                if (!AppUtils.isNetworkAvailable(PlayATVNActivity.this)) {
                    return false;
                }

                parseEpisodeList(params[0]);
                if (allEpisodes != null && allEpisodes.size() > 0) {

                    // The first episode of the selected server becomes the default when nothing is
                    // resumed.
                    currentEpisode = allEpisodes.get(0);

                    // Example: 250 episodes give groups 2 and leftovers 50, so the groups are
                    // episodes 0-99, 100-199 and 200-249. Exactly 100 gives one group and no
                    // leftovers. 60 gives 0 groups and takes the single-group branch.
                    int groups = allEpisodes.size() / 100;
                    int leftovers = allEpisodes.size() % 100;

                    if (groups > 0) {
                        int start = 0;
                        for (int j = 1; j <= groups; j++) {
                            EpisodeGroup eg = new EpisodeGroup();
                            ArrayList<Episode> episodes = new ArrayList<>();
                            for (int i = 0 + start; i < j * 100; i++) {
                                episodes.add(allEpisodes.get(i));
                            }
                            start = j * 100;

                            if (episodes.size() > 0) {
                                eg.setEpisodes(episodes);
                                // Group names read "<episode string> <first title> - <last
                                // title>", such as a range from 1 to 100.
                                eg.setName(getResources().getString(R.string.episode) + " "
                                        + episodes.get(0).getTitle() + " - "
                                        + episodes.get(episodes.size() - 1).getTitle());
                                episodeGroups.add(eg);
                            }
                        }
                        if (leftovers > 0) {
                            EpisodeGroup eg = new EpisodeGroup();
                            ArrayList<Episode> episodes = new ArrayList<>();
                            for (int i = 0 + start; i < allEpisodes.size(); i++) {
                                episodes.add(allEpisodes.get(i));
                            }
                            if (episodes.size() > 0) {
                                eg.setEpisodes(episodes);
                                eg.setName(getResources().getString(R.string.episode) + " "
                                        + episodes.get(0).getTitle() + " - "
                                        + episodes.get(episodes.size() - 1).getTitle());
                                episodeGroups.add(eg);
                            }
                        }
                    } else {
                        EpisodeGroup eg = new EpisodeGroup();
                        // With fewer than 100 episodes the group holds allEpisodes itself, not a
                        // copy, so clearing allEpisodes on a server switch also empties this
                        // group's list.
                        eg.setEpisodes(allEpisodes);
                        eg.setName(getResources().getString(R.string.episode) + " "
                                + allEpisodes.get(0).getTitle() + " - "
                                + allEpisodes.get(allEpisodes.size() - 1).getTitle());
                        episodeGroups.add(eg);
                    }

                    // Load chapters for group one
                    if (episodeGroups.size() > 0) {

                        ArrayList<Episode> episodes = episodeGroups.get(0).getEpisodes();
                        currentEpisodes.addAll(episodes);

                        // Marks the key "<episodeGroupIndex>-<episodeIndex>" as watched. On first
                        // load both indices are 0, so the key is "0-0" and the first episode
                        // counts as watched as soon as the page opens.
                        if (!watchHistory.hasChapterHistory(video.getThumbnail(),
                                episodeGroupIndex + "-" + episodeIndex)) {
                            watchHistory.addChapterHistory(video.getThumbnail(),
                                    episodeGroupIndex + "-" + episodeIndex);
                            watchedFlags.put(episodeGroupIndex + "-" + episodeIndex,
                                    episodeGroupIndex + "-" + episodeIndex);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as one thrown by a null video at the history check, is
                // printed and swallowed, and the task still reports online.
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean online) {
            super.onPostExecute(online);
            if (!online) {
                Toast.makeText(PlayATVNActivity.this,
                        R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // The adapters wrap the shared lists themselves, so later tasks mutate those lists and
            // call notifyDataSetChanged instead of making new adapters.
            episodeAdapter = new PlaylistAdapter(PlayATVNActivity.this, episodeGroups, PlayATVNActivity.this);
            playlistView.setAdapter(episodeAdapter);

            chapterAdapter = new EpisodeAdapter(PlayATVNActivity.this, currentEpisodes, PlayATVNActivity.this, watchedFlags);
            chapterView.setAdapter(chapterAdapter);

            loadingBar.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);

            // A non-null currentEpisode means at least one episode was parsed; showResumeDialog is
            // what starts playback.
            if (currentEpisode != null) {
                episodeLabel = getResources().getString(R.string.episode) + "-" + currentEpisode.getTitle();
                showResumeDialog();
            } else {
                Toast.makeText(PlayATVNActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rebuilds the lists after a server switch. The background step does nothing: all work runs in
     * onPostExecute on the UI thread from serverEpisodes, which was already scraped, so no network
     * is used. showServerDialog clears the lists before this runs, and the grouping follows the
     * same 100-per-group rule as the first load.
     */
    class EpisodeLoadTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean online) {
            super.onPostExecute(online);
            try {
                // A server with no entry leaves every list empty, which leads to the
                // no_found_episode toast below.
                if (serverEpisodes.containsKey(selectedServer + "")) {
                    ArrayList<Episode> episodes = serverEpisodes.get(selectedServer + "");
                    allEpisodes.addAll(episodes);

                    if (allEpisodes.size() > 0) {
                        int groups = allEpisodes.size() / 100;
                        int leftovers = allEpisodes.size() % 100;


                        if (groups > 0) {
                            int start = 0;
                            for (int j = 1; j <= groups; j++) {
                                EpisodeGroup eg = new EpisodeGroup();
                                ArrayList<Episode> episodes2 = new ArrayList<>();
                                for (int i = 0 + start; i < j * 100; i++) {
                                    episodes2.add(allEpisodes.get(i));
                                }
                                start = j * 100;

                                if (episodes2.size() > 0) {
                                    eg.setEpisodes(episodes2);
                                    eg.setName(getResources().getString(R.string.episode) + " "
                                            + episodes2.get(0).getTitle() + " - "
                                            + episodes2.get(episodes2.size() - 1).getTitle());
                                    episodeGroups.add(eg);
                                }
                            }
                            if (leftovers > 0) {
                                EpisodeGroup eg = new EpisodeGroup();
                                ArrayList<Episode> episodes2 = new ArrayList<>();
                                for (int i = 0 + start; i < allEpisodes.size(); i++) {
                                    episodes2.add(allEpisodes.get(i));
                                }
                                if (episodes2.size() > 0) {
                                    eg.setEpisodes(episodes2);
                                    eg.setName(getResources().getString(R.string.episode) + " "
                                            + episodes2.get(0).getTitle() + " - "
                                            + episodes2.get(episodes2.size() - 1).getTitle());
                                    episodeGroups.add(eg);
                                }
                            }
                        } else {
                            EpisodeGroup eg = new EpisodeGroup();
                            eg.setEpisodes(allEpisodes);
                            eg.setName(getResources().getString(R.string.episode) + " "
                                    + allEpisodes.get(0).getTitle() + " - "
                                    + allEpisodes.get(allEpisodes.size() - 1).getTitle());
                            episodeGroups.add(eg);
                        }

                        // Load chapters for group one
                        if (episodeGroups.size() > 0) {
                            ArrayList<Episode> episodes2 = episodeGroups.get(0).getEpisodes();
                            currentEpisodes.addAll(episodes2);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (allEpisodes.size() <= 0) {
                Toast.makeText(PlayATVNActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }

            // The adapters are reused when they already exist, since they hold the same list
            // objects that were just refilled.
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            } else {
                episodeAdapter = new PlaylistAdapter(PlayATVNActivity.this, episodeGroups, PlayATVNActivity.this);
                playlistView.setAdapter(episodeAdapter);
            }

            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            } else {
                chapterAdapter = new EpisodeAdapter(PlayATVNActivity.this, currentEpisodes, PlayATVNActivity.this, watchedFlags);
                chapterView.setAdapter(chapterAdapter);
            }

            loadingBar.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the chapter grid to another group without any background work. The caller must set
     * episodeGroupIndex first, because it is passed on to the chapter adapter.
     */
    class GroupSwitchTask extends AsyncTask<Void, Void, Void> {

        private int groupIndex;

        public GroupSwitchTask(int groupIndex) {
            this.groupIndex = groupIndex;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            currentEpisodes.clear();
            // The group highlight is set before the lists are refreshed, so both adapters redraw
            // together in the notify calls at the end.
            episodeAdapter.setSelectedPosition(groupIndex);
            ArrayList<Episode> episodes = episodeGroups.get(groupIndex).getEpisodes();
            currentEpisodes.addAll(episodes);
            chapterAdapter.setGroupIndex(episodeGroupIndex);
            loadingBar.setVisibility(View.GONE);

            if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
            if (chapterAdapter != null) chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Records an episode as watched in the database off the UI thread, then updates the marks,
     * selection and title on the UI thread. The key combines the shown group, read from
     * episodeGroupIndex when the task runs, with the index passed in.
     */
    class WatchMarkTask extends AsyncTask<Void, Void, Void> {

        private Episode episode;
        /**
         * Shadows the activity field; the value given to the constructor is used for both the key
         * and the grid selection.
         */
        private int episodeIndex;
        private String watchedKey;

        public WatchMarkTask(Episode episode, int episodeIndex) {
            this.episode = episode;
            this.episodeIndex = episodeIndex;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (video != null && video.getThumbnail() != null) {
                if (!watchHistory.hasChapterHistory(video.getThumbnail(),
                        episodeGroupIndex + "-" + episodeIndex)) {
                    watchHistory.addChapterHistory(video.getThumbnail(),
                            episodeGroupIndex + "-" + episodeIndex);
                    // watchedKey is set only when a new record was added. If the key was already
                    // stored, or video has no thumbnail, it stays null, the marks are left as they
                    // are, and the selection and title still update.
                    watchedKey = episodeGroupIndex + "-" + episodeIndex;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (watchedKey != null) {
                watchedFlags.put(watchedKey, watchedKey);
                chapterAdapter.setWatchedMarks(watchedFlags);
            }
            chapterAdapter.setSelectedPosition(episodeIndex);
            // The title reads "<episode string> <title>", for example the word for episode
            // followed by "12".
            String epLabel = getResources().getString(R.string.episode) + " " + episode.getTitle();
            videoTitle.setText(epLabel);
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resolves the stream URLs for one episode link and starts the player with them. sources is
     * the task's own copy of qualityUrls, taken under the lock.
     */
    class VideoLoadTask extends AsyncTask<String, Void, Boolean> {

        private String link;
        private LinkedHashMap<String, String> sources = new LinkedHashMap<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            playerLoading.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                if (!AppUtils.isNetworkAvailable(PlayATVNActivity.this)) {
                    return false;
                }

                link = params[0];
                // The lock keeps two overlapping tasks from interleaving their clear and fill of
                // the shared qualityUrls.
                synchronized (qualityUrls) {
                    loadVideoSources(params[0]);
                    sources.putAll(qualityUrls);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean online) {
            super.onPostExecute(online);

            if (!online) {
                Toast.makeText(PlayATVNActivity.this,
                        R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            // Drops results for an episode that is no longer current. Example: the user picks A,
            // then B before A finishes; A's link no longer equals B's id, so A returns here and
            // B's task plays.
            if (link != null && currentEpisode != null && !link.equals(currentEpisode.getId())) {
                return;
            }
            String title;
            // The title uses episodeIndex against the group currently shown, with the literal word
            // "Tập" before the episode title; when the index is out of range, only the show's
            // title is used.
            if (currentEpisodes.size() > episodeIndex) {
                title = video.getOriginalTitle()
                        + " - Tập " + currentEpisodes.get(episodeIndex).getTitle();
            } else {
                title = video.getOriginalTitle();
            }

            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.resetProgressAndTime();

            // resumePending is set only by the resume dialog's watch button and is consumed once.
            // The saved position is taken from the record's size value.
            if (resumePending) {
                resumePending = false;
                videoPlayer.seekToInAdvance = resumeRecord.getSize();
            } else {
                videoPlayer.seekToInAdvance = 0;
            }

            // The map's insertion order must match qualityIndex, which is reset to 0 in
            // loadVideoSources.
            // A copy: setUp skips a map that gives the URL it already holds, as the refilled field would.
            videoPlayer.setUp(new Object[]{new LinkedHashMap<>(sources)}, qualityIndex, 0, title);
            JZVideoPlayer.setVideoImageDisplayType(1);
            videoPlayer.startVideo();

            // The value of video.getDescription() is used as the thumbnail image URL; the default
            // image stands in when it is empty or fails to load.
            if (!AppUtils.isNullOrEmpty(video.getDescription())) {
                Picasso.get().load(video.getDescription()).fit().centerCrop()
                        .error(R.drawable.img_default)
                        .placeholder(R.drawable.img_default)
                        .into(videoPlayer.thumbImageView);
            } else {
                videoPlayer.thumbImageView.setImageResource(R.drawable.img_default);
            }

            // Keeps a viewer in fullscreen across episode changes; isFullscreen is set by the
            // ON_ENTER_FULLSCREEN event and cleared on quit.
            if (isFullscreen) {
                videoPlayer.onEvent(JZUserAction.ON_ENTER_FULLSCREEN);
                videoPlayer.startWindowFullscreen();
            }

            playerLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Starts episodeIndex of currentEpisodes. Current playback is released and its saved progress
     * cleared first. The group now shown becomes the playing group, the quality map is emptied,
     * and then the watch mark and source load run in parallel on the pool.
     */
    private void playEpisode(Episode episode, int episodeIndex) {
        episodeLabel = getResources().getString(R.string.episode) + "-" + episode.getTitle();
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(PlayATVNActivity.this, videoPlayer.getCurrentUrl().toString());
        }

        this.episodeIndex = episodeIndex;
        // The index belongs to the group on screen, so that group becomes the one exitPlayer saves
        // against.
        this.playingGroupIndex = episodeGroupIndex;
        this.currentEpisode = episode;
        qualityUrls.clear();
        WatchMarkTask markTask = new WatchMarkTask(episode, episodeIndex);
        markTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        VideoLoadTask videoTask = new VideoLoadTask();
        videoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getId());
    }

    private void showQualityDialog() {
        // The labels follow the map's insertion order, so the dialog's choice `which` is the same
        // index the player's quality map uses.
        if (qualityUrls.size() > 0) {
            final CharSequence[] labels = new CharSequence[qualityUrls.size()];
            int i = 0;
            for (String s : qualityUrls.keySet()) {
                labels[i++] = s;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (SiteConfig.themeIndex == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            }

            builder.setTitle(R.string.select_quality)
                    .setSingleChoiceItems(labels, qualityIndex,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Only a different choice switches URL, and the current
                                        // position is passed along so playback continues from the
                                        // same point at the new quality.
                                        if (qualityIndex != which) {
                                            qualityIndex = which;
                                            selectedQuality = labels[which].toString();
                                            videoPlayer.onStatePreparingChangingUrl(qualityIndex, videoPlayer.getCurrentPositionWhenPlaying());
                                        }
                                    } catch (Exception e) {
                                        Log.e("DATOTA", "ERROR: " + e.toString());
                                    }
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true, the activity stays open. Otherwise exitPlayer saves
        // progress and finishes.
        if (JZVideoPlayer.backPress()) {
            return;
        }

        exitPlayer();
    }

    @Override
    public void onClick(View v) {
        if (v == moreButton) {
            infoLayout.setVisibility(View.VISIBLE);
        } else if (v == closeButton) {
            infoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(Episode episode, int position) {
        // Called by EpisodeAdapter; position indexes currentEpisodes, the group on screen.
        playEpisode(episode, position);
    }

    @Override
    public void onSeek(int position) {
        // Called by PlaylistAdapter with a group position. Out-of-range positions and the group
        // already shown are ignored; episodeGroupIndex is set before the task starts because the
        // task reads it.
        if (episodeGroups.size() > position) {
            if (episodeGroupIndex != position) {
                episodeGroupIndex = position;
                GroupSwitchTask groupTask = new GroupSwitchTask(position);
                groupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Jumps 10 000 ms forward, capped at the duration, then sets both progress bars to a percent.
     * Example: 50 000 of 600 000 ms seeks to 60 000, which is 10%. A zero duration is replaced by
     * 1 so the division cannot fail. Nothing happens when no media manager exists, and exceptions
     * are ignored.
     */
    private void fastForward() {
        try {
            if (videoPlayer != null && JZMediaManager.jzMediaManager != null) {
                long seekTo = JZMediaManager.getCurrentPosition() + 10000L;
                if (seekTo >= JZMediaManager.getDuration()) {
                    seekTo = JZMediaManager.getDuration();
                }
                JZMediaManager.seekTo(seekTo);
                long duration = JZMediaManager.getDuration();
                if (duration == 0) duration = 1;
                int progress = (int) (seekTo * 100 / duration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Jumps 10 000 ms back, floored at 0. Example: 4 000 ms goes to 0, which is 0%.
     */
    private void rewind() {
        try {
            if (videoPlayer != null && JZMediaManager.jzMediaManager != null) {
                long seekTo = JZMediaManager.getCurrentPosition() - 10000L;
                if (seekTo < 0) {
                    seekTo = 0;
                }
                JZMediaManager.seekTo(seekTo);
                long duration = JZMediaManager.getDuration();
                if (duration == 0) duration = 1;
                int progress = (int) (seekTo * 100 / duration);
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    private void showServerDialog() {
        // With no parsed servers, a toast is shown instead of the dialog.
        if (serverNames.size() > 0) {
            CharSequence[] labels = new CharSequence[serverNames.size()];
            for (int i = 0; i < serverNames.size(); i++) {
                labels[i] = serverNames.get(i);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (SiteConfig.themeIndex == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            }

            builder.setTitle(R.string.select_server)
                    .setSingleChoiceItems(labels, selectedServer, (d, i) -> {
                        // A different server resets the group to 0, empties the lists and the
                        // quality map, refreshes both adapters and lets EpisodeLoadTask rebuild
                        // them from the cached serverEpisodes. The video already playing keeps
                        // playing, and the toast asks the user to pick an episode again.
                        if (selectedServer != i) {
                            selectedServer = i;
                            episodeGroupIndex = 0;
                            allEpisodes.clear();
                            episodeGroups.clear();
                            currentEpisodes.clear();
                            qualityUrls.clear();

                            chapterAdapter.setGroupIndex(episodeGroupIndex);
                            episodeAdapter.setSelectedPosition(episodeGroupIndex);
                            chapterAdapter.notifyDataSetChanged();
                            episodeAdapter.notifyDataSetChanged();
                            new EpisodeLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            Toast.makeText(PlayATVNActivity.this,
                                    "Bạn vừa chuyển máy chủ khác. Vui lòng chọn lại tập để xem tại máy chủ này.", Toast.LENGTH_SHORT).show();
                        }
                        d.dismiss();
                    }).setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else {
            Toast.makeText(this, "Không tìm thấy máy chủ nào khác", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds an email reporting the episode index, group index, title and source name, and opens a
     * chooser for it. With no mail app, ActivityNotFoundException shows a toast instead.
     */
    private void sendBugReport() {
        try {
            String body = "Báo cáo tập phim bị hỏng: \n" + "Tập " + episodeIndex + " | " + episodeGroupIndex
                    + " trong phim " + video.getOriginalTitle() + " tại " + video.getSource().name();
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            i.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(i, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The resume record is written only when the playing group and episode still exist and the
     * position is above 0 and below the duration. Example: 125 000 of 1 440 000 ms is saved. A
     * position at or past the end becomes 0 and nothing is saved. The old record is removed first,
     * so each link keeps only one.
     */
    private void exitPlayer() {
        if (episodeGroups.size() > playingGroupIndex && episodeGroups.get(playingGroupIndex).getEpisodes().size() > episodeIndex) {

            long currentSize = 0;
            if (videoPlayer != null) {
                currentSize = videoPlayer.getCurrentPositionWhenPlaying();
                if (currentSize >= videoPlayer.getDuration()) {
                    currentSize = 0;
                }

            }
            if (currentSize > 0) {
                watchHistory.removeEpisodeRecent(videoLink);
                watchHistory.addEpisodeRecent(videoLink, playingGroupIndex, episodeIndex, currentSize);
            }
        }

        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(PlayATVNActivity.this, videoPlayer.getCurrentUrl().toString());
        }
        // Runs before finish, while the activity can still show an ad.
        showAdIfDue();

        finish();
    }

    /**
     * Reads the record as group index (getProgress), episode index within that group (getTotal)
     * and position (getSize). It offers to resume only when both indices fit the current groups.
     * Otherwise, or with no record, it plays currentEpisode from the start, which the caller
     * guarantees is not null.
     */
    private void showResumeDialog() {
        if (resumeRecord != null) {
            if (resumeRecord.getProgress() < episodeGroups.size()
                    && resumeRecord.getTotal() < episodeGroups.get(resumeRecord.getProgress()).getEpisodes().size()) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_episode_recent);

                FontTextView watch = dialog.findViewById(R.id.tvWatch);
                FontTextView cancel = dialog.findViewById(R.id.tvCancel);
                FontTextView content = dialog.findViewById(R.id.tvContent);

                String eps = episodeGroups.get(resumeRecord.getProgress())
                        .getEpisodes().get(resumeRecord.getTotal()).getTitle();

                // Html.fromHtml lets the font tags color the episode title red and the formatted
                // position green.
                String message = "Bạn đang xem dở <font color='red'>tập "
                        + eps
                        + "</font> tại vị trí <font color='#2ad227'>"
                        + AppUtils.formatDuration((int) resumeRecord.getSize())
                        + "</font>. Bạn có muốn xem tiếp không?";
                content.setText(Html.fromHtml(message));

                watch.setOnClickListener(v -> {
                    dialog.dismiss();

                    // The record is deleted once a choice is made, so the offer does not come back
                    // until exitPlayer saves a new one.
                    watchHistory.removeEpisodeRecent(resumeRecord.getName());
                    resumePending = true;
                    // The group index is set before GroupSwitchTask and WatchMarkTask start,
                    // because both read episodeGroupIndex.
                    episodeGroupIndex = resumeRecord.getProgress();
                    playingGroupIndex = episodeGroupIndex;
                    new GroupSwitchTask(episodeGroupIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    episodeLabel = getResources().getString(R.string.episode) + "-" + eps;
                    episodeIndex = resumeRecord.getTotal();
                    currentEpisode = episodeGroups.get(resumeRecord.getProgress())
                            .getEpisodes().get(resumeRecord.getTotal());
                    qualityUrls.clear();
                    WatchMarkTask markTask = new WatchMarkTask(
                            episodeGroups.get(resumeRecord.getProgress())
                                    .getEpisodes().get(resumeRecord.getTotal()), episodeIndex);
                    markTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    VideoLoadTask videoTask = new VideoLoadTask();
                    videoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            episodeGroups.get(resumeRecord.getProgress())
                                    .getEpisodes().get(resumeRecord.getTotal()).getId());
                });

                cancel.setOnClickListener(v -> {
                    dialog.dismiss();
                    resumePending = false;
                    // Cancel also deletes the record and plays the default episode from 0, since
                    // resumePending is false.
                    watchHistory.removeEpisodeRecent(resumeRecord.getName());
                    qualityUrls.clear();

                    VideoLoadTask videoTask = new VideoLoadTask();
                    videoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getId());
                });
                dialog.show();
            } else {
                VideoLoadTask videoTask = new VideoLoadTask();
                videoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getId());
            }
        } else {
            VideoLoadTask videoTask = new VideoLoadTask();
            videoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getId());
        }
    }


    /**
     * Fetches the title page. It reads the CSRF token from the meta tags, then treats each
     * `ul.listep li` as a server: the name comes from its first `.svname`, and each `a.tapphim`
     * becomes an episode with the href as id, the text as title and the id attribute minus "ep_"
     * as source id. Example: id "ep_123" gives "123". Only the largest server is loaded into
     * allEpisodes and selected.
     */
    private void parseEpisodeList(String episodeLink) {
        try {
            String html = HttpHelper.getInstance().getWithParams(episodeLink, null, null);
            if (!AppUtils.isNullOrEmpty(html)) {
                Document document = Jsoup.parse(html);
                if (document != null) {
                    Elements elements = document.getElementsByTag("meta");
                    for (Element item : elements) {
                        if (item.attr("name").equals("csrf-token")) {
                            csrfToken = item.attr("content");
                            break;
                        }
                    }

                    elements = document.select("ul.listep li");
                    // the server with the most episodes is loaded first
                    int largestServer = 0;
                    int maxServer = 0;
                    for (int i = 0; i < elements.size(); i++) {
                        String serverName = elements.get(i).select(".svname").first().text();
                        serverNames.add(serverName);

                        Elements episodeElements = elements.get(i).select("a.tapphim");
                        ArrayList<Episode> episodes = new ArrayList<>();
                        for (Element element : episodeElements) {
                            Episode episode = new Episode();
                            episode.setId(element.attr("href"));
                            episode.setTitle(element.text());
                            episode.setSourceUrl(element.attr("id").replace("ep_", ""));
                            episodes.add(episode);
                        }

                        // Strict greater-than keeps the earliest server on ties. Example: counts
                        // 12, 24 and 24 select server 1.
                        if (episodes.size() > maxServer) {
                            maxServer = episodes.size();
                            largestServer = i;
                        }

                        if (episodes.size() > 0) {
                            serverEpisodes.put(String.valueOf(i), episodes);
                        }
                    }

                    // The lookup can only fail when no server had episodes; in that case
                    // allEpisodes stays empty and selectedServer keeps its value.
                    if (serverEpisodes.containsKey(String.valueOf(largestServer))) {
                        ArrayList<Episode> episodes = serverEpisodes.get(String.valueOf(largestServer));
                        allEpisodes.addAll(episodes);
                        selectedServer = largestServer;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries sources in order and stops at the first step that adds entries. First it POSTs the
     * episode's source id with the CSRF header and reads the `#myvideo` iframe. Next it GETs the
     * episode page and reads an inline JSON array of label/file entries. Then it reads that page's
     * `#myvideo` iframe, and finally it resolves an embed id through SiteConfig.baseUrlValue. If
     * every step fails, one "Error" entry is stored.
     */
    private void loadVideoSources(String link) {
        qualityUrls.clear();

        try {
            HashMap<String, String> params = new HashMap<>();
            // currentEpisode must already be set for the link being loaded, since its source id,
            // not the link, is posted.
            params.put("epid", currentEpisode.getSourceUrl());

            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-CSRF-TOKEN", csrfToken);

            String url = AppConfig.configE + AppConfig.getConfigK();
            String html = HttpHelper.getInstance().postWithParams(url, headers, params);

            if (!AppUtils.isNullOrEmpty(html)) {
                Document document = Jsoup.parse(html);
                if (document != null) {
                    Element videoIframe = document.select("#myvideo").first();
                    if (videoIframe != null && videoIframe.hasAttr("src")) {
                        String videoSrc = videoIframe.attr("src");

                        if (!AppUtils.isNullOrEmpty(videoSrc)) {
                            if (videoSrc.contains("url=")) {
                                videoSrc = videoSrc.substring(videoSrc.indexOf("url=") + 4);
                            }
                            videoSrc = URLDecoder.decode(videoSrc, "utf-8");
                            qualityUrls.put("Auto", videoSrc);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("VideoSource", "Exception: " + ex.toString());
        }

        if (qualityUrls.size() <= 0) {
            // This fallback fetches the episode link itself, and the later steps reuse the same
            // html.
            String html = HttpHelper.getInstance().getWithParams(link, null, null);

            if (!AppUtils.isNullOrEmpty(html)) {
                // Both markers must be present, the closing one after the opening one; otherwise
                // this source is skipped and the iframe and embed fallbacks below are tried.
                if (html.contains("[{\"") && html.indexOf("}],", html.indexOf("[{\"")) >= 0) {
                    // The JSON array is cut from the first `[{"` through the `}]` of the first
                    // `}],` after it; the +2 keeps `}]` and drops the comma. Example:
                    // `x=[{"file":"//h/a.mp4","label":"480p"}],y` gives
                    // `[{"file":"//h/a.mp4","label":"480p"}]`. Only the first such array in the
                    // page is read.
                    String jsonText = html.substring(html.indexOf("[{\""), html.indexOf("}],", html.indexOf("[{\"")) + 2);

                    try {
                        JSONArray list = new JSONArray(jsonText);
                        for (int index = 0; index < list.length(); index++) {
                            JSONObject obj = list.getJSONObject(index);

                            String lab = obj.getString("label");
                            String src = obj.getString("file");
                            if (src.startsWith("http")) {
                                qualityUrls.put(lab, src);
                            } else if (src.startsWith("//")) {
                                qualityUrls.put(lab, "http:" + src);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("VideoSource", "Exception: " + ex.toString());
                    }
                }

                // Second fallback: the same iframe parsing as the POST step, applied to the
                // episode page.
                if (qualityUrls.size() <= 0) {
                    if (!AppUtils.isNullOrEmpty(html)) {
                        try {
                            Document document = Jsoup.parse(html);
                            if (document != null) {
                                Element videoIframe = document.select("#myvideo").first();
                                if (videoIframe != null && videoIframe.hasAttr("src")) {
                                    String videoSrc = videoIframe.attr("src");

                                    if (!AppUtils.isNullOrEmpty(videoSrc)) {
                                        if (videoSrc.contains("url=")) {
                                            videoSrc = videoSrc.substring(videoSrc.indexOf("url=") + 4);
                                        }
                                        videoSrc = URLDecoder.decode(videoSrc, "utf-8");
                                        qualityUrls.put("Auto", videoSrc);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("VideoSource", "Exception: " + ex.toString());
                        }
                    }
                }

                if (qualityUrls.size() <= 0) {
                    // Third fallback, used only when the page contains this embed prefix.
                    if (!AppUtils.isNullOrEmpty(html) && html.contains("https://www.fembed.com/v/")) {
                        try {
                            // The 25 is the length of the prefix tested above. The id runs up to
                            // the next slash, so ".../v/abc123/x" gives "abc123". Without a slash,
                            // substring throws and the catch below ends this step.
                            html = html.substring(html.indexOf("https://www.fembed.com/v/") + 25);
                            String videoId = html.substring(0, html.indexOf("/"));

                            HashMap<String, String> data = new HashMap<>();
                            data.put("r", "");
                            data.put("d", "www.fembed.com");
                            // The response must be JSON with a "data" array of label/file objects,
                            // read with the same URL rules as the inline array.
                            String json = HttpHelper.getInstance().postWithParams(SiteConfig.baseUrlValue + videoId, null, data);
                            AppUtils.logError(json);
                            if (!AppUtils.isNullOrEmpty(json)) {
                                JSONObject obj = new JSONObject(json);
                                if (obj.has("data")) {
                                    JSONArray list = obj.getJSONArray("data");
                                    for (int index = 0; index < list.length(); index++) {
                                        obj = list.getJSONObject(index);

                                        String lab = obj.getString("label");
                                        String src = obj.getString("file");
                                        AppUtils.logError(src);
                                        if (src.startsWith("http")) {
                                            qualityUrls.put(lab, src);
                                        } else if (src.startsWith("//")) {
                                            qualityUrls.put(lab, "http:" + src);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("DATVIT", "Exception: " + ex.toString());
                        }
                    }
                }
            }
        }


        // Only the first key is examined, and qualityIndex stays 0 in both branches, so playback
        // always starts on the first entry and selectedQuality names it. Example: keys "360p" and
        // "720p" give "360p".
        qualityIndex = 0;
        selectedQuality = "Auto";
        if (qualityUrls.size() > 0) {
            for (String key : qualityUrls.keySet()) {
                if (key.contains("720")) {
                    selectedQuality = key;
                } else {
                    qualityIndex = 0;
                    selectedQuality = key;
                }
                break;
            }
        } else {
            // The player always gets a non-empty map; with no sources, the "Error" entry points at
            // AppConfig.getConfigQ().
            qualityUrls.put("Error", AppConfig.getConfigQ());
            selectedQuality = "Error";
        }
    }


    /**
     * Runs only on ON_AUTO_COMPLETE. It moves within the group on screen, so at the group's last
     * episode, such as index 99 of 100, it shows chap_last instead of entering the next group.
     */
    private void playNextIfAutoPlay() {
        if (autoPlay) {
            if (currentEpisodes != null && currentEpisodes.size() > 0) {
                if (episodeIndex < currentEpisodes.size() - 1) {
                    int index = episodeIndex + 1;
                    playEpisode(currentEpisodes.get(index), index);
                } else {
                    Toast.makeText(PlayATVNActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Same bounds as auto-play but always on; a press at the last index of the group shows
     * chap_last.
     */
    private void playNextEpisode() {
        if (currentEpisodes != null && currentEpisodes.size() > 0) {
            if (episodeIndex < currentEpisodes.size() - 1) {
                int index = episodeIndex + 1;
                playEpisode(currentEpisodes.get(index), index);
            } else {
                Toast.makeText(PlayATVNActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * At index 0 it shows chap_begin; it never steps back into the previous group.
     */
    private void playPreviousEpisode() {
        if (currentEpisodes != null && currentEpisodes.size() > 0) {
            if (episodeIndex > 0) {
                int index = episodeIndex - 1;
                playEpisode(currentEpisodes.get(index), index);
            } else {
                Toast.makeText(PlayATVNActivity.this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * FULLSCREEN_ORIENTATION is a static field read by the player class; ON_QUIT_FULLSCREEN sets
     * it back to the sensor.
     */
    private void toggleScreenLock() {
        try {
            if (videoPlayer != null) {
                // Each press toggles between the sensor and holding the current orientation.
                MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(PlayATVNActivity.this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PlayATVNActivity.this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                // Applied immediately, so the lock takes effect without leaving fullscreen.
                JZUtils.setRequestedOrientation(PlayATVNActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each row dismisses the sheet before opening its own dialog or action. The switch writes
     * autoPlay directly and is not saved to preferences.
     */
    private void showOptionsDialog() {
        @SuppressLint("InflateParams")
        final View view = getLayoutInflater().inflate(R.layout.dialog_option_player, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(view);
        LinearLayout quality = view.findViewById(R.id.lnQuality);
        LinearLayout server = view.findViewById(R.id.lnServer);
        LinearLayout download = view.findViewById(R.id.lnDownload);
        LinearLayout bugreport = view.findViewById(R.id.lnBug);
        Switch sAutoPlay = view.findViewById(R.id.sAutoPlay);
        FontTextView serverName = view.findViewById(R.id.tvServer);
        FontTextView qualityName = view.findViewById(R.id.tvQuality);

        if (selectedQuality != null) {
            qualityName.setText(selectedQuality);
        } else {
            qualityName.setText("Auto");
        }

        // "Auto" is shown when selectedServer is out of range, for example when no servers were
        // parsed.
        if (serverNames.size() > selectedServer) {
            serverName.setText(serverNames.get(selectedServer));
        } else {
            serverName.setText("Auto");
        }

        sAutoPlay.setChecked(autoPlay);
        sAutoPlay.setOnCheckedChangeListener((buttonView, isChecked) -> autoPlay = isChecked);

        quality.setOnClickListener(v -> {
            dialog.dismiss();
            showQualityDialog();
        });

        server.setOnClickListener(v -> {
            dialog.dismiss();
            showServerDialog();
        });

        bugreport.setOnClickListener(v -> {
            dialog.dismiss();
            sendBugReport();
        });

        download.setOnClickListener(v -> {
            dialog.dismiss();
            requestDownload();
        });

        // The sheet's parent view exists only after setContentView. Setting the peek height to the
        // content height on show opens the sheet at full height.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
        dialog.setOnShowListener(dialog1 -> behavior.setPeekHeight(view.getHeight()));
        dialog.show();
    }

    /**
     * The system download service is kept for startDownload. The two receivers toast on download
     * completion and on notification clicks.
     */
    private void registerDownloadReceivers() {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartedReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * A current URL is required. On API 23 and above, missing storage permission triggers a
     * request with code 1, and onRequestPermissionsResult calls startDownload once it is granted.
     * Any exception shows the same failure toast.
     */
    private void requestDownload() {
        try {
            if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
                if (Build.VERSION.SDK_INT >= 23) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                    if (!AppUtils.hasPermissions(this, permissions)) {
                        ActivityCompat.requestPermissions(this, permissions, 1);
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait uses display type 0 and landscape type 1; other orientations leave it
        // unchanged.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                JZVideoPlayer.setVideoImageDisplayType(0);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                JZVideoPlayer.setVideoImageDisplayType(1);
                break;
        }
    }

    private void startDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            // The URL downloaded is whatever the player holds now, so the chosen quality is the
            // one saved. Example: "Name_Episode-12" becomes "/Anime 365/Name_Episode-12.mp4" after
            // any slashes are replaced with "-".
            String downloadTitle = videoName + "_" + episodeLabel;
            // mode_download 0, the default, uses the system DownloadManager. Any other value uses
            // an in-app DownloadTask tracked in AppUtils.queue.
            if (prefs.getInt("mode_download", 0) == 0) {
                Uri uri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Both Wi-Fi and mobile data are allowed, but not roaming; the notification stays
                // visible after completion.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + downloadTitle)
                        .setDescription(video.getYear())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirectory,
                                "/Anime 365/" + downloadTitle.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(request);
            } else {
                // The id is incremented before use and stored with the task in AppUtils.queue.
                downloadIdCounter += 1;
                DownloadTask task = new DownloadTask(this, downloadIdCounter, downloadTitle, videoPlayer.getCurrentUrl().toString());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.queue.add(new DownloadEntry(task, downloadIdCounter));
            }
            Toast.makeText(PlayATVNActivity.this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(PlayATVNActivity.this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The toast names the title only; the download id in the intent is not checked.
            Toast.makeText(context, getResources().getString(R.string.download_video) + " " + video.getOriginalTitle()
                    + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };

    BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + video.getOriginalTitle()
                    , Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Code 1 matches the request made in requestDownload.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    Toast.makeText(PlayATVNActivity.this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in initData.
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }

        if (downloadStartedReceiver != null) {
            unregisterReceiver(downloadStartedReceiver);
        }

        // Released first: releasing stores the position, which the clear below drops.
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(PlayATVNActivity.this, videoPlayer.getCurrentUrl().toString());
        }

        // The ad objects are released, and the static player listener is cleared so it no longer
        // refers to this activity.
        InterstitialManager.getInstance(PlayATVNActivity.this).destroyInterstitial();
        JZVideoPlayer.setJzUserAction(null);
        if (rewardedAd != null) rewardedAd.destroy(this);
        super.onDestroy();
    }

    /**
     * Library action constants are handled by name. The numeric cases 13 to 19 map to next,
     * previous, rewind, forward, lock, options and exit. Leaving fullscreen also resets the
     * orientation to the sensor, which undoes any lock.
     */
    class PlayerActionHandler implements JZUserAction {

        @Override
        public void onEvent(int type, Object videoId, int viewCount, Object... extra) {
            switch (type) {
                case ON_CLICK_START_ICON:
                    break;
                case ON_CLICK_START_ERROR:
                    break;
                case ON_CLICK_START_AUTO_COMPLETE:
                    break;
                case ON_CLICK_PAUSE:
                    break;
                case ON_CLICK_RESUME:
                    break;
                case ON_SEEK_POSITION:
                    break;
                case ON_AUTO_COMPLETE:
                    playNextIfAutoPlay();
                    break;
                case ON_ENTER_FULLSCREEN:
                    isFullscreen = true;
                    JZVideoPlayer.setVideoImageDisplayType(0);
                    break;
                case ON_QUIT_FULLSCREEN:
                    isFullscreen = false;
                    JZVideoPlayer.setVideoImageDisplayType(1);
                    MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    JZUtils.setRequestedOrientation(PlayATVNActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
                    break;
                case 13:
                    playNextEpisode();
                    break;
                case 14:
                    playPreviousEpisode();
                    break;
                case 15:
                    rewind();
                    break;
                case 16:
                    fastForward();
                    break;
                case 17:
                    toggleScreenLock();
                    break;
                case 18:
                    showOptionsDialog();
                    break;
                case 19:
                    exitPlayer();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Both are assigned in findViews, and onResume and onPause rely on them being set.
     */
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener orientationListener;


    @Override
    public void onWindowFocusChanged(boolean hasFocus)

    {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied each time the window regains focus, for example after a
        // dialog closes.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    private void hideSystemUi() {
        // Without the sticky variant, bars brought back by a swipe stay visible until the window
        // regains focus.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private void loadRewardedAd() {
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

            @Override
            public void onRewardedVideoAdLoaded() {
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            // Reloads on close so a later showAdIfDue can find an ad ready.
            @Override
            public void onRewardedVideoAdClosed() {
                rewardedAd.loadAd(getResources().getString(R.string.admob_reward), new AdRequest.Builder().build());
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

        rewardedAd.loadAd(getResources().getString(R.string.admob_reward), new AdRequest.Builder().build());
    }

    /**
     * Elapsed time is in whole minutes: 7.5 minutes counts as 7. Past SiteConfig.lastUpdateTime,
     * with SiteConfig.isEnabled set, a loaded rewarded ad is preferred over the interstitial
     * chain.
     */
    private void showAdIfDue() {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = (currentTime - startTimeMillis) / (1000 * 60);
        if (SiteConfig.isEnabled && elapsedTime >= SiteConfig.lastUpdateTime) {
            if (rewardedAd.isLoaded()) {
                rewardedAd.show();
            } else {
                showInterstitialAd();
            }
        }
    }


    private void loadInterstitialAd() {

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_full));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }

            // Reloads after each close so the next exit can show one.
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });
    }

    private void showInterstitialAd() {
        // Hiển thị quảng cáo full màn hình của Admob
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            // Hiển thị quảng cáo full màn hình của StartApp
            boolean available = InterstitialManager.getInstance(this).showInterstitial();
            // When the manager has no ad, the StartApp ad's back-press hook is the last fallback.
            if (!available) {
                startAppAd.onBackPressed();
            }
        }
    }
}
