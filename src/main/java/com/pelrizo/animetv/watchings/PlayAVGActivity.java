/*
 * Plays episodes of one title in a video player and lets the viewer switch seasons, episodes,
 * quality and screen lock, download the playing file and send a broken-link report. Startup runs a
 * chain of background tasks: SeasonLoadTask scrapes the page from the intent's Movie for the
 * season id and season list, EpisodeFetchTask turns the chosen season into the episodes list, and
 * SourcesLoadTask fetches the playable URLs for episodes[episodeIndex] and hands them to the
 * player. The player's user-action callback drives episode stepping, seeking, locking, the options
 * sheet and exit, and ads are shown on exit once enough minutes have passed since initData. The
 * tasks and callbacks share the fields seasons, episodes, seasonIndex, episodeIndex, qualityUrls
 * and seasonId, so each task reads whatever indexes were set before it started.
 */
package com.pelrizo.animetv.watchings;

import android.Manifest;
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
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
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

import cn.jzvd.JZMediaManager;
import cn.jzvd.JZUserAction;
import cn.jzvd.JZUtils;
import unnamed.VideoListAdapter;
import unnamed.DownloadTask;
import unnamed.DownloadEntry;
import unnamed.Movie;
import unnamed.Subtitle;
import unnamed.SiteConfig;
import unnamed.AppUtils;
import unnamed.AppConfig;
import unnamed.InterstitialManager;
import unnamed.HttpHelper;

/**
 * Acts as the click listener for the season icon and as the episode grid's item listener, so taps
 * passed on by the adapter come back to onItemClick.
 */
public class PlayAVGActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, VideoListAdapter.OnItemClickListener {
    /**
     * Shared by all instances and only bumped by startDownload's in-app branch. The first in-app
     * download gets id 901, and each later one gets the next number for its DownloadEntry in
     * AppUtils.queue.
     */
    public static int downloadId = 900;

    private MyJZVideoPlayerStandard videoPlayer;
    private ProgressBar loadingBar;
    private LinearLayout playerLoading, adsBanner;
    private FontTextView seasonLabel;
    private ImageView seasonIcon;

    private RecyclerView episodeList;
    private VideoListAdapter episodeAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private ScrollView mainScroll;
    private DownloadManager downloadManager = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private SensorManager sManager;
    private JZVideoPlayer.JZAutoFullscreenListener orientationListener;
    /**
     * seasonId is the data-id of the first div.container on a scraped page and is refreshed by
     * every SourcesLoadTask. episodeId is only set by the single-episode fallback in
     * EpisodeFetchTask.
     */
    private String seasonId, episodeId;
    /**
     * episodeTitle stays empty until onItemClick, nextEpisode or previousEpisode sets it, so a
     * download of the first auto-played episode is named animeName plus a trailing underscore.
     * selectedQuality is only the label shown in the options sheet.
     */
    private String animeName = "", episodeTitle = "", selectedQuality;
    /**
     * fullscreen mirrors the player's fullscreen events and decides whether a newly loaded source
     * reopens in fullscreen. autoPlay is only changed by the options-sheet switch.
     */
    private boolean autoPlay = false, fullscreen = false;
    /**
     * Row checked in the quality dialog and the index handed to setUp. SourcesLoadTask resets it
     * to 0 for each new load, except when it returns early while offline.
     */
    private int qualityIndex = 0;
    /**
     * Movie fields carry other data here: thumbnail holds the page link, description the image
     * URL, title the id and genre the view text, as EpisodeFetchTask sets them.
     */
    private Movie currentEpisode;
    /**
     * Page URL of the title from the intent. It is also the Referer header for the episode-list
     * requests.
     */
    private String pageUrl;
    /**
     * Season records parsed by SeasonLoadTask. See the comment there for what each Subtitle field
     * holds.
     */
    private ArrayList<Subtitle> seasons;
    /**
     * The adapter is given this same list instance, so the tasks refill it with clear and addAll
     * rather than replacing it.
     */
    private ArrayList<Movie> episodes;
    /**
     * Maps each quality label to its stream URL for the playing episode, in insertion order. It is
     * cleared whenever a new episode is requested, so the quality dialog offers nothing until the
     * new sources arrive.
     */
    private LinkedHashMap<String, String> qualityUrls;
    /**
     * episodeIndex indexes episodes and picks what SourcesLoadTask fetches. seasonIndex indexes
     * seasons and picks what the episode-list tasks fetch. Each must be set before the task that
     * reads it starts.
     */
    private int episodeIndex = 0, seasonIndex = 0;
    /**
     * Wall-clock milliseconds when initData ran. showAdIfDue turns the elapsed time into whole
     * minutes.
     */
    private long startTime = 0;

    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedAd;
    private StartAppAd startAppAd = new StartAppAd(this);

    /**
     * Shows the current episode's title when the system reports any finished download, whichever
     * download it was.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
            Toast.makeText(paramAnonymousContext, PlayAVGActivity.this.getResources().getString(R.string.download_video) + " " + PlayAVGActivity.this.currentEpisode.getOriginalTitle() + " " + PlayAVGActivity.this.getResources().getString(R.string.download_successful), 1).show();
        }
    };

    /**
     * Registered for ACTION_NOTIFICATION_CLICKED, so it runs when the viewer taps a download
     * notification and toasts the downloading text with the current episode's title.
     */
    BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
            Toast.makeText(paramAnonymousContext, PlayAVGActivity.this.getResources().getString(R.string.downloading) + " " + PlayAVGActivity.this.currentEpisode.getOriginalTitle(), 1).show();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle paramBundle) {
        super.onCreate(paramBundle);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_play_video);
        // initViews must run before initData, because the SeasonLoadTask started there touches
        // loadingBar in onPreExecute and the banner goes into adsBanner. setListeners needs the
        // seasonIcon that initViews finds.
        initViews();
        initData();
        setListeners();
        readNightMode();
    }

    private void readNightMode() {
        int mode = SiteConfig.themeIndex;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The accelerometer feeds JZAutoFullscreenListener while the activity is in the
            // foreground, and onPause removes it again. Any exception here is swallowed, so the
            // rest of resume is unaffected.
            Sensor localSensor = sManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sManager.registerListener(orientationListener, localSensor, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {
        }
    }

    public void initViews() {
        loadingBar = findViewById(R.id.pbLoading);
        seasonLabel = findViewById(R.id.tvSeason);
        seasonIcon = findViewById(R.id.ivSeason);
        episodeList = findViewById(R.id.rvVideo);
        adsBanner = findViewById(R.id.lnAdsBanner);
        mainScroll = findViewById(R.id.scrollMain);
        // Two columns. Nested scrolling is turned off below, so the grid scrolls along with
        // mainScroll instead of on its own.
        layoutManager = new GridLayoutManager(this, 2);
        episodeList.setLayoutManager(layoutManager);
        // No off-screen item views are cached, so the adapter re-binds every row that scrolls back
        // in.
        episodeList.setItemViewCacheSize(0);
        episodeList.setHasFixedSize(true);
        episodeList.setNestedScrollingEnabled(false);
        playerLoading = findViewById(R.id.lnLoadingPlayer);
        videoPlayer = findViewById(R.id.video_player);
        videoPlayer.bottomContainer.setVisibility(View.GONE);
        // The action hook is set through a static method, so it stays in force library-wide until
        // onDestroy sets it back to null.
        JZVideoPlayer.setJzUserAction(new PlayerEventListener());
        // Display type 1 is also what ON_QUIT_FULLSCREEN and landscape set. Type 0 is used on
        // entering fullscreen and in portrait.
        JZVideoPlayer.setVideoImageDisplayType(1);
        sManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        orientationListener = new JZVideoPlayer.JZAutoFullscreenListener();
        // With focusable-in-touch-mode and FOCUS_BEFORE_DESCENDANTS, the scroll view takes focus
        // ahead of its children, such as the episode grid.
        mainScroll.setFocusableInTouchMode(true);
        mainScroll.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Undoes onResume: the sensor listener is removed, saved progress is cleared and
            // playback is paused through the library. Exceptions are swallowed.
            sManager.unregisterListener(orientationListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Both receivers are field initializers, so they are never null here. Unregistering relies
        // on registerDownloadReceivers having run in initData.
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartedReceiver != null) {
            unregisterReceiver(downloadStartedReceiver);
        }
        // Released first: releasing stores the position, which the clear below drops.
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        // The interstitial loaded through InterstitialManager in initData is destroyed here, and
        // the static action hook is cleared so it no longer calls into this activity.
        InterstitialManager.getInstance(this).destroyInterstitial();
        JZVideoPlayer.setJzUserAction(null);
        // rewardedAd is created in initData, so the null check only matters if onCreate did not
        // get that far.
        if (rewardedAd != null) rewardedAd.destroy(this);
        super.onDestroy();
    }

    public void initData() {
        startTime = System.currentTimeMillis();
        // The intent must carry a Movie under the "video" extra. Without it, the getThumbnail call
        // below throws.
        currentEpisode = (Movie) getIntent().getSerializableExtra("video");
        // startDownload reads "mode_download" from these preferences.
        prefs = getSharedPreferences("Anime365", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Registered here and unregistered in onDestroy.
        registerDownloadReceivers();
        seasons = new ArrayList<>();
        episodes = new ArrayList<>();
        qualityUrls = new LinkedHashMap<>();
        // The intent Movie's thumbnail is the title's page URL, not an image. It is the input to
        // SeasonLoadTask and the Referer of the later JSON requests.
        pageUrl = currentEpisode.getThumbnail();
        animeName = currentEpisode.getOriginalTitle();
        // Starts the load chain SeasonLoadTask, then EpisodeFetchTask, then SourcesLoadTask. Each
        // task is started from the previous one's onPostExecute.
        new SeasonLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageUrl);
        AppUtils.showAdmobBanner(this, adsBanner);
        // Both ad kinds are requested up front, so one may be ready when showAdIfDue runs on exit.
        loadInterstitialAd();
        loadRewardedAd();
        InterstitialManager.getInstance(this).loadInterstitial();
    }

    public void setListeners() {
        seasonIcon.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true, the back press stops here: no ad and no finish.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        // An ad is only considered on a back press that actually leaves the screen, and it is
        // requested before super.onBackPressed finishes the activity.
        showAdIfDue();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == seasonIcon) {
            showSeasonDialog();
        }
    }

    private void showSeasonDialog() {
        // Lists each season's display text with the current seasonIndex checked. With no seasons,
        // only a toast is shown.
        if (seasons.size() > 0) {
            CharSequence[] seasonTitles = new CharSequence[seasons.size()];
            for (int i = 0; i < seasons.size(); i++) {
                seasonTitles[i] = seasons.get(i).getLanguage();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // themeIndex 1 selects the AlertDialogStyleNight style. Any other value keeps the
            // default builder.
            if (SiteConfig.themeIndex == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            }
            builder.setTitle("Lựa chọn season")
                    .setSingleChoiceItems(seasonTitles, seasonIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing the season already shown only closes the dialog. A new
                            // choice loads that season through EpisodeListTask, which refreshes
                            // the grid but neither starts playback nor resets episodeIndex.
                            if (seasonIndex != which) {
                                seasonIndex = which;
                                seasonLabel.setText(seasons.get(seasonIndex).getLanguage());
                                new EpisodeListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else {
            Toast.makeText(this, "Không có season nào", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Jumps 10 seconds ahead, clamped to the duration, and moves both progress bars by hand.
     * Example: at 50,000 ms of a 600,000 ms video, the target is 60,000 ms and both bars get
     * 60,000 * 100 / 600,000 = 10. Any exception is ignored.
     */
    private void seekForward() {
        try {
            if (videoPlayer != null && JZMediaManager.jzMediaManager != null) {
                long durations = 10;
                long currentPosition = JZMediaManager.getCurrentPosition() + durations * 1000;
                if (currentPosition >= JZMediaManager.getDuration()) {
                    currentPosition = JZMediaManager.getDuration();
                }
                JZMediaManager.seekTo(currentPosition);
                long totalDuration = JZMediaManager.getDuration();
                // A zero duration is replaced by 1 in the divisor. By then the clamp above has
                // already set the position to 0, so the bars get 0.
                int totalProgress = (int) (currentPosition * 100 / (totalDuration == 0 ? 1 : totalDuration));
                videoPlayer.progressBar.setProgress(totalProgress);
                videoPlayer.bottomProgressBar.setProgress(totalProgress);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Moves 10 seconds back in the same way and stops at 0. Example: at 4,000 ms, the target of
     * -6,000 ms becomes 0, so both bars go to 0.
     */
    private void seekBackward() {
        try {
            if (videoPlayer != null && JZMediaManager.jzMediaManager != null) {
                long durations = 10;
                long currentPosition = JZMediaManager.getCurrentPosition() - durations * 1000;
                if (currentPosition < 0) {
                    currentPosition = 0;
                }
                JZMediaManager.seekTo(currentPosition);
                long totalDuration = JZMediaManager.getDuration();
                int totalProgress = (int) (currentPosition * 100 / (totalDuration == 0 ? 1 : totalDuration));
                videoPlayer.progressBar.setProgress(totalProgress);
                videoPlayer.bottomProgressBar.setProgress(totalProgress);
            }
        } catch (Exception ignore) {
        }
    }

    private void registerDownloadReceivers() {
        // Called once from initData. It also fetches the DownloadManager that startDownload's
        // default branch enqueues into.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartedReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * A download needs a current player URL. Without one, or on any exception, the
     * not-downloadable toast appears. On API 23 and up the storage permission is asked for at
     * runtime, and the download then continues in onRequestPermissionsResult under request code 1.
     */
    private void checkPermissionAndDownload() {
        try {
            if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
                if (Build.VERSION.SDK_INT >= 23) {
                    String[] permissions = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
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
        } catch (Exception ignore) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    private void startDownload() {
        // Runs only with mounted external storage. The base name joins animeName and episodeTitle
        // with an underscore.
        if (AppUtils.isExternalStorageMounted()) {
            String fileName = animeName + "_" + episodeTitle;
            // "mode_download" 0, the default, uses the system DownloadManager. Any other value
            // uses the in-app DownloadTask tracked in AppUtils.queue.
            int modePref = prefs.getInt("mode_download", 0);
            if (modePref == 0) {
                // Download with the system DownloadManager
                Uri fileUri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(fileUri);
                // Mobile and Wi-Fi are allowed and roaming is not. The notification shows while
                // the download runs and stays after it completes.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                request.setTitle(getResources().getString(R.string.downloading) + " " + fileName);
                request.setDescription(currentEpisode.getYear());
                request.setVisibleInDownloadsUi(true);
                // Slashes are replaced only in the file path, after the title was already set
                // above. Example: animeName "A/B" and episodeTitle "E-3" give "/Anime
                // 365/A-B_E-3.mp4" under AppUtils.downloadDirectory, while the notification title
                // keeps "A/B_E-3".
                fileName = "/Anime 365/" + fileName.replaceAll("/", "-") + ".mp4";
                request.setDestinationInExternalPublicDir(AppUtils.downloadDirectory, fileName);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(request);
            } else {
                // The in-app branch gets fileName as first built, without the folder, the
                // extension or the slash replacement. The task and its id are queued in
                // AppUtils.queue.
                downloadId += 1;
                DownloadTask task = new DownloadTask(this, downloadId, fileName, videoPlayer.getCurrentUrl().toString());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                DownloadEntry entry = new DownloadEntry(task, downloadId);
                AppUtils.queue.add(entry);
            }
            // The start toast follows either branch, before any data has been transferred.
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    private void showQualityDialog() {
        // With no sources loaded, such as right after an episode change cleared qualityUrls, only
        // the no-quality toast appears.
        if (qualityUrls.size() > 0) {
            // Labels are taken in LinkedHashMap insertion order, so dialog row i is entry i of
            // qualityUrls. That is the same order setUp received, which lets qualityIndex be
            // passed straight to onStatePreparingChangingUrl.
            final CharSequence[] qualityLabels = new CharSequence[qualityUrls.size()];
            int position = 0;
            for (String label : qualityUrls.keySet()) {
                qualityLabels[position] = label;
                position += 1;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (SiteConfig.themeIndex == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            }
            builder.setTitle(R.string.select_quality)
                    .setSingleChoiceItems(qualityLabels, qualityIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            try {
                                // Picking the checked row only closes the dialog. A new row asks
                                // the player to switch to that URL index at the current playback
                                // position and stores its label for the options sheet. Failures
                                // are logged, and the dialog still closes.
                                if (qualityIndex != paramInt) {
                                    qualityIndex = paramInt;
                                    selectedQuality = qualityLabels[paramInt].toString();
                                    videoPlayer.onStatePreparingChangingUrl(qualityIndex, videoPlayer.getCurrentPositionWhenPlaying());
                                }
                            } catch (Exception ex) {
                                Log.e("PlayerDebug", "ERROR: " + ex.toString());
                            }
                            paramDialogInterface.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    private void nextEpisode() {
        // Does nothing on the last episode. Example: with 12 episodes, index 10 moves to 11, and
        // at index 11 nothing happens. episodeIndex is advanced first because SourcesLoadTask
        // reads episodes[episodeIndex].
        if (episodeIndex < episodes.size() - 1) {
            episodeIndex += 1;
            currentEpisode = episodes.get(episodeIndex);
            // Sets the name part that startDownload appends after animeName.
            episodeTitle = getResources().getString(R.string.episode) + "-" + currentEpisode.getOriginalTitle();
            // Release previous player and play new episode
            JZVideoPlayer.releaseAllVideos();
            if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
                JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
            }
            // Emptied so the quality dialog offers nothing until SourcesLoadTask refills it in
            // onPostExecute.
            qualityUrls.clear();
            new SourcesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getThumbnail());
        }
    }

    private void previousEpisode() {
        // Does nothing at index 0. The inner size check keeps the get in range when episodes holds
        // fewer entries than episodeIndex implies, such as after switching to a shorter season.
        if (episodeIndex > 0) {
            episodeIndex -= 1;
            if (episodeIndex < episodes.size()) {
                currentEpisode = episodes.get(episodeIndex);
                episodeTitle = getResources().getString(R.string.episode) + "-" + currentEpisode.getOriginalTitle();
                // Release previous player and play new episode
                JZVideoPlayer.releaseAllVideos();
                if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
                    JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
                }
                qualityUrls.clear();
                new SourcesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getThumbnail());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request code 1 is the one checkPermissionAndDownload uses. An empty result
                // array, which Android returns when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // Classes
    class SeasonLoadTask extends AsyncTask<String, Void, Void> {
        private SeasonLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stays visible until EpisodeFetchTask hides it at the end of the chain. This task
            // never hides it.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // The list is emptied first, so a failed fetch or parse leaves no seasons and
                // onPostExecute hides the label.
                seasons.clear();
                if (strings[0] != null) {
                    String response = HttpHelper.getInstance().getWithParams(strings[0], null, null);
                    if (!AppUtils.isNullOrEmpty(response)) {
                        Document document = Jsoup.parse(response);
                        if (document != null) {
                            // Parse SeasonId
                            try {
                                // seasonId is taken from the first div.container that has data-id.
                                // A failure here is skipped, so the season list below is still
                                // read.
                                Elements containElements = document.select("div.container");
                                if (containElements != null) {
                                    for (Element element : containElements) {
                                        if (element.hasAttr("data-id")) {
                                            seasonId = element.attr("data-id");
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception ignore) {
                            }
                            // Parse seasons
                            Elements seasonElements = document.select(".season-list .season-item");
                            if (seasonElements.size() > 0) {
                                for (Element element : seasonElements) {
                                    // Subtitle is used as a season record. Url holds the
                                    // season's data-id, and language holds the display text, e.g.
                                    // "Season 2 [13-24]" from data-begin 13 and data-end 24.
                                    Subtitle subtitle = new Subtitle();
                                    String id = element.attr("data-id");
                                    String from = element.attr("data-begin");
                                    String to = element.attr("data-end");
                                    subtitle.setUrl(id);
                                    Element seasonNumElement = element.select(".season-item-name").first();
                                    // jsoup gives an empty string for a missing attribute, so
                                    // absent bounds read like "Season 1 [-]". Without a
                                    // .season-item-name child, the language stays unset.
                                    if (seasonNumElement != null) {
                                        subtitle.setLanguage(seasonNumElement.text() + " [" + from + "-" + to + "]");
                                    }
                                    seasons.add(subtitle);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // A network or parse error keeps the seasons added before the failure.
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Always restarts at the first season and then moves on to EpisodeFetchTask, which
            // falls back to seasonId when there are no seasons.
            seasonIndex = 0;
            if (seasons.size() > 0) {
                seasonLabel.setVisibility(View.VISIBLE);
                seasonLabel.setText(seasons.get(seasonIndex).getLanguage());
            } else {
                seasonLabel.setVisibility(View.GONE);
            }
            new EpisodeFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Startup episode lookup with three sources tried in order: the selected season through the
     * configI path, the page's seasonId through the configH path, and finally the page's own
     * episode id as a single entry.
     */
    class EpisodeFetchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the worker thread and only copied into episodes in onPostExecute on the main
         * thread.
         */
        private final ArrayList<Movie> loaded = new ArrayList<>();

        private EpisodeFetchTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                loaded.clear();
                // When a season exists at seasonIndex, only the configI request is tried. The
                // configH request is used only when it does not.
                if (seasons.size() > seasonIndex) {
                    if (AppConfig.getConfigI() != null) {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("X-Requested-With", "XMLHttpRequest");
                        // Both JSON requests send X-Requested-With and the title page as Referer.
                        headers.put("Referer", pageUrl);
                        // The #ID placeholder in the configI path becomes the season's data-id,
                        // and the result is appended to configK.
                        String url = AppConfig.configK + AppConfig.getConfigI().replace("#ID", seasons.get(seasonIndex).getUrl());
                        String response = HttpHelper.getInstance().getWithParams(url, headers, null);
                        if (!AppUtils.isNullOrEmpty(response)) {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("data")) {
                                JSONArray videoArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < videoArray.length(); i++) {
                                    JSONObject videoObj = videoArray.getJSONObject(i);
                                    // Each JSON entry becomes a Movie with title from id, original
                                    // title from full_name, the page link as thumbnail and the
                                    // image URL as description.
                                    Movie movie = new Movie();
                                    movie.setTitle(videoObj.getString("id"));
                                    movie.setOriginalTitle(videoObj.getString("full_name"));
                                    try {
                                        // The view count is formatted with AppUtils.formatCount
                                        // when it parses as a long. Otherwise the raw string is
                                        // kept without the suffix.
                                        String views = AppUtils.formatCount(Long.valueOf(videoObj.getString("views")), PlayAVGActivity.this);
                                        movie.setGenre(views + " lượt xem");
                                    } catch (Exception exv) {
                                        movie.setGenre(videoObj.getString("views"));
                                    }
                                    String link = videoObj.getString("link");
                                    // Relative links get the configK2 prefix. Anything starting
                                    // with "http" is used as is.
                                    if (!link.startsWith("http")) {
                                        link = AppConfig.getConfigK2() + link;
                                    }
                                    movie.setThumbnail(link);
                                    String thumbnail = "";
                                    // Takes the first usable image among thumbnail,
                                    // thumbnail_medium and thumbnail_small, else "". org.json
                                    // returns the text "null" for a JSON null, which is why that
                                    // string is rejected. A missing key makes get throw, which
                                    // ends the parse at the outer catch with the entries added so
                                    // far.
                                    if (videoObj.get("thumbnail") != null && !videoObj.getString("thumbnail").equals("null")) {
                                        thumbnail = videoObj.getString("thumbnail");
                                    } else if (videoObj.get("thumbnail_medium") != null && !videoObj.getString("thumbnail_medium").equals("null")) {
                                        thumbnail = videoObj.getString("thumbnail_medium");
                                    } else if (videoObj.get("thumbnail_small") != null && !videoObj.getString("thumbnail_small").equals("null")) {
                                        thumbnail = videoObj.getString("thumbnail_small");
                                    }
                                    movie.setDescription(thumbnail);
                                    loaded.add(movie);
                                }
                            }
                        }
                    }
                } else {
                    if (!AppUtils.isNullOrEmpty(seasonId)) {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("X-Requested-With", "XMLHttpRequest");
                        headers.put("Referer", pageUrl);
                        // Same parse as the season branch, but the #ID in the configH path is
                        // filled with the page's seasonId.
                        String url = AppConfig.configK + AppConfig.getConfigH().replace("#ID", seasonId);
                        String response = HttpHelper.getInstance().getWithParams(url, headers, null);
                        if (!AppUtils.isNullOrEmpty(response)) {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("data")) {
                                JSONArray videoArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < videoArray.length(); i++) {
                                    JSONObject videoObj = videoArray.getJSONObject(i);
                                    Movie movie = new Movie();
                                    movie.setTitle(videoObj.getString("id"));
                                    movie.setOriginalTitle(videoObj.getString("full_name"));
                                    try {
                                        String views = AppUtils.formatCount(Long.valueOf(videoObj.getString("views")), PlayAVGActivity.this);
                                        movie.setGenre(views + " lượt xem");
                                    } catch (Exception exv) {
                                        movie.setGenre(videoObj.getString("views"));
                                    }
                                    String link = videoObj.getString("link");
                                    if (!link.startsWith("http")) {
                                        link = AppConfig.getConfigK2() + link;
                                    }
                                    movie.setThumbnail(link);
                                    String thumbnail = "";
                                    if (videoObj.get("thumbnail") != null && !videoObj.getString("thumbnail").equals("null")) {
                                        thumbnail = videoObj.getString("thumbnail");
                                    } else if (videoObj.get("thumbnail_medium") != null && !videoObj.getString("thumbnail_medium").equals("null")) {
                                        thumbnail = videoObj.getString("thumbnail_medium");
                                    } else if (videoObj.get("thumbnail_small") != null && !videoObj.getString("thumbnail_small").equals("null")) {
                                        thumbnail = videoObj.getString("thumbnail_small");
                                    }
                                    movie.setDescription(thumbnail);
                                    loaded.add(movie);
                                }
                            }
                        }
                    }
                }
                // When neither request produced entries, the title page is fetched again. If a
                // div.container has data-episode-id, the intent's own Movie becomes the only
                // episode, with that id as its title.
                if (loaded.size() <= 0) { // Load directly
                    String response = HttpHelper.getInstance().getWithParams(pageUrl, null, null);
                    if (!AppUtils.isNullOrEmpty(response)) {
                        Document document = Jsoup.parse(response);
                        if (document != null) {
                            // Parse EpisodeId
                            Elements containElements = document.select("div.container");
                            if (containElements != null) {
                                for (Element element : containElements) {
                                    if (element.hasAttr("data-episode-id")) {
                                        episodeId = element.attr("data-episode-id");
                                        currentEpisode.setTitle(episodeId);
                                        loaded.add(currentEpisode);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure keeps what loaded held up to that point.
                Log.e("VideoApp", "Exception: " + ex.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Refilled in place, so the adapter built on this same list sees the new items.
            episodes.clear();
            episodes.addAll(loaded);
            if (episodeAdapter == null) {
                // The activity is passed as item listener, so taps on episodes reach onItemClick.
                episodeAdapter = new VideoListAdapter(PlayAVGActivity.this, episodes, 1, PlayAVGActivity.this);
                episodeList.setAdapter(episodeAdapter);
            } else {
                episodeAdapter.notifyDataSetChanged();
            }
            if (seasons.size() > seasonIndex) {
                seasonLabel.setVisibility(View.VISIBLE);
                seasonLabel.setText(seasons.get(seasonIndex).getLanguage());
            } else {
                seasonLabel.setVisibility(View.GONE);
            }
            loadingBar.setVisibility(View.GONE);
            if (episodes.size() > 0) {
                // Playback starts at the first fetched episode. episodeIndex is set before
                // SourcesLoadTask starts because that task reads it.
                episodeIndex = 0;
                new SourcesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episodes.get(episodeIndex).getThumbnail());
            } else {
                Toast.makeText(PlayAVGActivity.this, "Không tìm thấy video nào trong season này", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the season picked in showSeasonDialog through the configI path only. Unlike
     * EpisodeFetchTask, it has no fallbacks and starts no playback, so the current video keeps
     * playing while the grid changes.
     */
    class EpisodeListTask extends AsyncTask<Void, Void, Void> {
        private final ArrayList<Movie> loaded = new ArrayList<>();

        private EpisodeListTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                loaded.clear();
                // Nothing is requested when seasonIndex is out of range or configI is missing, so
                // the grid is emptied and the empty-season toast shows.
                if (seasons.size() > seasonIndex && AppConfig.getConfigI() != null) {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-Requested-With", "XMLHttpRequest");
                    headers.put("Referer", pageUrl);
                    String url = AppConfig.configK + AppConfig.getConfigI().replace("#ID", seasons.get(seasonIndex).getUrl());
                    String response = HttpHelper.getInstance().getWithParams(url, headers, null);
                    if (!AppUtils.isNullOrEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("data")) {
                            JSONArray videoArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < videoArray.length(); i++) {
                                JSONObject videoObj = videoArray.getJSONObject(i);
                                Movie movie = new Movie();
                                movie.setTitle(videoObj.getString("id"));
                                movie.setOriginalTitle(videoObj.getString("full_name"));
                                try {
                                    String views = AppUtils.formatCount(Long.valueOf(videoObj.getString("views")), PlayAVGActivity.this);
                                    movie.setGenre(views + " lượt xem");
                                } catch (Exception exv) {
                                    movie.setGenre(videoObj.getString("views"));
                                }
                                String link = videoObj.getString("link");
                                if (!link.startsWith("http")) {
                                    link = AppConfig.getConfigK2() + link;
                                }
                                movie.setThumbnail(link);
                                String thumbnail = "";
                                if (videoObj.get("thumbnail") != null && !videoObj.getString("thumbnail").equals("null")) {
                                    thumbnail = videoObj.getString("thumbnail");
                                } else if (videoObj.get("thumbnail_medium") != null && !videoObj.getString("thumbnail_medium").equals("null")) {
                                    thumbnail = videoObj.getString("thumbnail_medium");
                                } else if (videoObj.get("thumbnail_small") != null && !videoObj.getString("thumbnail_small").equals("null")) {
                                    thumbnail = videoObj.getString("thumbnail_small");
                                }
                                movie.setDescription(thumbnail);
                                loaded.add(movie);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("VideoApp", "Exception: " + ex.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            episodes.clear();
            episodes.addAll(loaded);
            if (episodeAdapter == null) {
                episodeAdapter = new VideoListAdapter(PlayAVGActivity.this, episodes, 1, PlayAVGActivity.this);
                episodeList.setAdapter(episodeAdapter);
            } else {
                episodeAdapter.notifyDataSetChanged();
            }
            if (seasons.size() > seasonIndex) {
                seasonLabel.setVisibility(View.VISIBLE);
                seasonLabel.setText(seasons.get(seasonIndex).getLanguage());
            } else {
                seasonLabel.setVisibility(View.GONE);
            }
            loadingBar.setVisibility(View.GONE);
            if (episodes.size() <= 0) {
                Toast.makeText(PlayAVGActivity.this, "Không tìm thấy video nào trong season này", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the stream URLs of episodes[episodeIndex] and starts them in the player. The string
     * argument is the episode's page, used only to refresh seasonId.
     */
    class SourcesLoadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Maps each quality label to its URL. It is filled on the worker thread and copied into
         * qualityUrls in onPostExecute.
         */
        private final LinkedHashMap<String, String> sources = new LinkedHashMap<>();

        private SourcesLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The player stays hidden behind the loading view until onPostExecute shows it again.
            playerLoading.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Offline returns here, before the quality fallback below. qualityIndex,
                // selectedQuality and the "Error" entry are then left untouched, and onPostExecute
                // still builds the player from whatever sources holds.
                if (!AppUtils.isNetworkAvailable(PlayAVGActivity.this)) {
                    return false;
                }
                String response = HttpHelper.getInstance().getWithParams(strings[0], null, null);
                if (!AppUtils.isNullOrEmpty(response)) {
                    Document document = Jsoup.parse(response);
                    if (document != null) {
                        // Parse SeasonId
                        Elements containElements = document.select("div.container");
                        if (containElements != null) {
                            for (Element element : containElements) {
                                if (element.hasAttr("data-id")) {
                                    seasonId = element.attr("data-id");
                                    break;
                                }
                            }
                        }
                    }
                }
                // Needs the configG path and a seasonId. #SEASON becomes seasonId, the episode's
                // url is appended, and its page link goes in Referer. If episodes is empty the get
                // throws, and the outer catch leads straight to the fallback.
                if (AppConfig.getConfigG() != null && !AppUtils.isNullOrEmpty(seasonId)) {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-Requested-With", "XMLHttpRequest");
                    headers.put("Referer", episodes.get(episodeIndex).getThumbnail());
                    String url = AppConfig.configK + AppConfig.getConfigG().replace("#SEASON", seasonId) + episodes.get(episodeIndex).getUrl();
                    response = HttpHelper.getInstance().getWithParams(url, headers, null);
                    try {
                        if (!AppUtils.isNullOrEmpty(response)) {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray array;
                            // Each array under "sources" adds one entry per item, keyed by the
                            // upper-cased array name, a dash and the item's quality. Example: an
                            // "mp4" array with qualities 360 and 720 adds "MP4-360" and "MP4-720".
                            // A repeated label replaces the earlier URL but keeps its position. An
                            // item without src or quality is logged and skipped.
                            if (jsonObject.has("sources")) {
                                jsonObject = jsonObject.getJSONObject("sources");
                                Iterator<String> iterator = jsonObject.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    Object value = jsonObject.get(key);
                                    if (value instanceof JSONArray) {
                                        array = jsonObject.getJSONArray(key);
                                        if (array != null) {
                                            for (int j = 0; j < array.length(); j++) {
                                                try {
                                                    JSONObject soundObj = array.getJSONObject(j);
                                                    String src = soundObj.getString("src");
                                                    String quality = soundObj.getString("quality");
                                                    sources.put(key.toUpperCase() + "-" + quality, src);
                                                } catch (Exception exs) {
                                                    Log.e("VideoApp", "Exception: " + exs.toString());
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception exv) {
                        Log.e("VideoApp", "Exception: " + exv.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Unless the offline return was taken, each load starts at the first quality row.
            qualityIndex = 0;
            selectedQuality = "Auto";
            // With no sources, the player gets a single "Error" entry pointing at configQ, so this
            // path never hands setUp an empty map.
            if (sources.size() <= 0) {
                sources.put("Error", AppConfig.getConfigQ());
                selectedQuality = "Error";
            } else {
                // Only the first key is examined because of the break, and both branches pick it.
                // Example: keys "MP4-720" then "MP4-360" select "MP4-720", while keys "MP4-360"
                // then "MP4-720" select "MP4-360".
                for (String key : sources.keySet()) {
                    if (key.contains("720")) {
                        selectedQuality = key;
                    } else {
                        qualityIndex = 0;
                        selectedQuality = key;
                    }
                    break;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // false only comes from the offline return. The player is still set up afterwards with
            // whatever sources holds.
            if (!aBoolean) {
                Toast.makeText(PlayAVGActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            String episodeName = currentEpisode.getOriginalTitle();
            // The title comes from the list entry at episodeIndex when it exists, otherwise from
            // the current Movie.
            if (episodes.size() > episodeIndex) {
                episodeName = episodes.get(episodeIndex).getOriginalTitle();
            }
            videoPlayer.setVisibility(View.VISIBLE);
            // Progress, time and any pending seek are reset, so the new source starts at 0.
            videoPlayer.resetProgressAndTime();
            videoPlayer.seekToInAdvance = 0;
            qualityUrls.clear();
            qualityUrls.putAll(sources);
            // A copy: setUp skips a map that gives the URL it already holds, as the refilled field would.
            videoPlayer.setUp(new Object[]{new LinkedHashMap<>(qualityUrls)}, qualityIndex, 0, episodeName);
            JZVideoPlayer.setVideoImageDisplayType(1);
            videoPlayer.startVideo();
            if (!AppUtils.isNullOrEmpty(currentEpisode.getDescription())) {
                // The poster is the current Movie's description, which holds the image URL.
                // Without one, the default drawable is shown.
                Picasso.get().load(currentEpisode.getDescription()).fit().centerCrop().into(videoPlayer.thumbImageView);
            } else {
                videoPlayer.thumbImageView.setImageResource(R.drawable.img_default);
            }
            // fullscreen is set by ON_ENTER_FULLSCREEN and cleared by ON_QUIT_FULLSCREEN. Only while
            // it is set does a new source start on its own, in the fullscreen window.
            if (fullscreen) {
                videoPlayer.onEvent(JZUserAction.ON_ENTER_FULLSCREEN);
                videoPlayer.startWindowFullscreen();
            }
            playerLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the user actions registered in initViews. Standard actions are ignored except
     * entering and quitting fullscreen. Ids 13 to 19 are routed to episode stepping, seeking, lock
     * toggling, the options sheet and exit.
     */
    class PlayerEventListener implements JZUserAction {
        private PlayerEventListener() {
        }

        @Override
        public void onEvent(int id, Object arg, int errorCode, Object... args) {
            switch (id) {
                case ON_CLICK_START_ICON:
                case ON_CLICK_START_ERROR:
                case ON_CLICK_START_AUTO_COMPLETE:
                case ON_CLICK_PAUSE:
                case ON_CLICK_RESUME:
                case ON_SEEK_POSITION:
                case ON_AUTO_COMPLETE:
                case ON_ENTER_TINYSCREEN:
                case ON_QUIT_TINYSCREEN:
                case ON_TOUCH_SCREEN_SEEK_VOLUME:
                case ON_TOUCH_SCREEN_SEEK_POSITION:
                    break;
                case ON_ENTER_FULLSCREEN:
                    // Entered fullscreen
                    fullscreen = true;
                    // Display type 0 while in fullscreen. Type 1 is restored on quitting.
                    JZVideoPlayer.setVideoImageDisplayType(0);
                    break;
                case ON_QUIT_FULLSCREEN:
                    // Back to normal screen, lock released
                    fullscreen = false;
                    JZVideoPlayer.setVideoImageDisplayType(1);
                    // FULLSCREEN_ORIENTATION is set to the sensor first, so leaving fullscreen always
                    // passes that to JZUtils.setRequestedOrientation.
                    MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    JZUtils.setRequestedOrientation(PlayAVGActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
                    break;
                case 13:
                    nextEpisode();
                    break;
                case 14:
                    previousEpisode();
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
                    // Exit shows a due ad first and then finishes without going through
                    // onBackPressed.
                    showAdIfDue();
                    PlayAVGActivity.this.finish();
                    break;
            }
        }
    }

    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                // Each press toggles between the sensor and holding the current orientation.
                MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                JZUtils.setRequestedOrientation(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception ignore) {
        }
    }

    private void reportBrokenLink() {
        // Send report email
        try {
            // The report text carries the current Movie's title and its source's name(). The
            // message/rfc822 type limits the chooser to apps that accept that type, and only
            // ActivityNotFoundException becomes a toast.
            String content = "Báo cáo tập phim bị hỏng: \nTập " + currentEpisode.getOriginalTitle() + " tại " + currentEpisode.getSource().name();
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            i.putExtra(Intent.EXTRA_TEXT, content);
            startActivity(Intent.createChooser(i, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    private void showOptionsSheet() {
        // Builds a fresh bottom sheet on every call. The quality row shows selectedQuality, or
        // "Auto" before any source load, and the server row always shows "Auto".
        final View sheetView = getLayoutInflater().inflate(R.layout.dialog_option_player, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(sheetView);

        LinearLayout changeQuality = sheetView.findViewById(R.id.lnQuality);
        LinearLayout changeServer = sheetView.findViewById(R.id.lnServer);
        LinearLayout downloadVideo = sheetView.findViewById(R.id.lnDownload);
        LinearLayout reportBug = sheetView.findViewById(R.id.lnBug);
        Switch playMode = sheetView.findViewById(R.id.sAutoPlay);
        FontTextView serverName = sheetView.findViewById(R.id.tvServer);
        FontTextView qualityName = sheetView.findViewById(R.id.tvQuality);

        if (selectedQuality != null) {
            qualityName.setText(selectedQuality);
        } else {
            qualityName.setText("Auto");
        }
        serverName.setText("Auto");

        // Auto play switch
        playMode.setChecked(autoPlay);
        // The switch only updates the autoPlay field.
        playMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                autoPlay = isChecked;
            }
        });

        // Change Quality
        changeQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showQualityDialog();
            }
        });

        // Change Server
        changeServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server row only closes the sheet.
                dialog.dismiss();
            }
        });

        // Report broken link
        reportBug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                reportBrokenLink();
            }
        });

        // Download Video
        downloadVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                checkPermissionAndDownload();
            }
        });

        // Looked up after setContentView, once the content has its bottom-sheet parent. On show,
        // the peek height becomes the measured sheet height, so the whole sheet is visible at
        // once.
        final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) sheetView.getParent());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mBehavior.setPeekHeight(sheetView.getHeight());
            }
        });
        dialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the orientation from resources rather than newConfig. Portrait picks display type
        // 0 and landscape type 1, and any other orientation changes nothing.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                JZVideoPlayer.setVideoImageDisplayType(0);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                JZVideoPlayer.setVideoImageDisplayType(1);
                break;
        }
    }

    // Ads
    private void loadRewardedAd() {
        // A new ad is requested each time one is closed, so a later showAdIfDue can show another.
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

    private void showAdIfDue() {
        // Elapsed time is counted in whole minutes since initData and compared with
        // SiteConfig.lastUpdateTime, and nothing shows while SiteConfig.isEnabled is false.
        // Example: 12.5 minutes gives 12, which shows an ad at a threshold of 10 but not at 15. A
        // loaded rewarded ad is shown ahead of the interstitial chain.
        long currentTime = ((System.currentTimeMillis() - startTime) / (60 * 1000));
        if (SiteConfig.isEnabled && currentTime >= SiteConfig.lastUpdateTime) {
            if (rewardedAd.isLoaded()) {
                rewardedAd.show();
            } else {
                showInterstitialAd();
            }
        }
    }

    private void loadInterstitialAd() {
        // The listener is attached after loadAd, and onAdClosed requests the next ad so one can be
        // ready for a later exit.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_full));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    private void showInterstitialAd() {
        // Fallback chain: this activity's loaded interstitial first, then InterstitialManager's.
        // If that reports nothing was shown, the StartApp back-press ad is used.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else if (!InterstitialManager.getInstance(this).showInterstitial()) {
            startAppAd.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are reapplied each time the window regains focus, for example after
        // a dialog or the options sheet closes.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        // Hides the status and navigation bars and lays out as if they were absent, with
        // LAYOUT_STABLE keeping the insets steady. With IMMERSIVE, an edge swipe brings the bars
        // back until focus returns and the flags are set again.
        int flags =
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(flags);
    }

    @Override
    public void onItemClick(Movie movie, int position) {
        // position is the tap's index in episodes, because the adapter was built on that list.
        // episodeIndex is set before SourcesLoadTask starts, since that task reads the episode at
        // episodeIndex rather than the Movie passed in.
        episodeTitle = getResources().getString(R.string.episode) + "-" + movie.getOriginalTitle();
        // Release previous player and play new episode
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        qualityUrls.clear();
        episodeIndex = position;
        currentEpisode = movie;
        new SourcesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movie.getThumbnail());
    }
}
