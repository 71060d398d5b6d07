/*
 * Plays one episode in an embedded video player, with a grid of the selected season's episodes
 * below it and player options in a bottom sheet. onCreate builds the views, then loadIntentData
 * starts EpisodeLoadTask, which scrapes every page of the season URL and, once done, starts
 * SourceLoadTask for episodePosition. SourceLoadTask fetches that episode's page, extracts an mp4
 * source with a regex, fills qualityUrls and hands a copy to the player. Tapping an episode reruns
 * SourceLoadTask; picking a season reruns EpisodeLoadTask. PlayerEventListener records fullscreen
 * state and routes custom event codes to seeking, orientation lock, the options sheet and exit;
 * ads run on back or exit once enough minutes have passed since startTime.
 */
package com.pelrizo.animetv.watchings;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.DownloadEntry;
import unnamed.DownloadTask;
import unnamed.HttpHelper;
import unnamed.InterstitialManager;
import unnamed.Movie;
import unnamed.VideoSource;
import cn.jzvd.JZMediaManager;
import cn.jzvd.JZUserAction;
import cn.jzvd.JZUtils;
import unnamed.SiteConfig;
import unnamed.VideoListAdapter;

/**
 * Acts as the click listener for the season image and as the episode grid's item listener; both
 * callbacks run on the UI thread and share the fields below with the two AsyncTasks' UI-thread
 * halves.
 */
public class PlayAZINGActivity extends AppCompatActivity implements View.OnClickListener,
        VideoListAdapter.OnItemClickListener {
    /**
     * Static, so the value persists across instances in the process; downloadVideo overwrites it
     * from PlayAVGActivity's counter before each in-app download.
     */
    static public int downloadId = 900;
    /**
     * Quality label to stream URL; insertion order is both the order shown in the quality dialog
     * and the index space that qualityIndex and the player use, so it must only be replaced as a
     * whole by onSourcesLoaded.
     */
    LinkedHashMap<String, String> qualityUrls;
    private InterstitialAd interstitialAd;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<Movie> videos;
    /**
     * The episode whose title, description and source feed the player, downloads and broken-link
     * report; onItemClick replaces it before starting SourceLoadTask.
     */
    private Movie currentVideo;
    private RecyclerView videoList;
    private VideoListAdapter videoAdapter;
    private MyJZVideoPlayerStandard player;
    /**
     * Index into qualityUrls' key order; reset to SourceLoadTask's foundIndex on every load.
     */
    private int qualityIndex = 0;
    private String selectedQuality;
    private LinearLayout adsBannerLayout;
    private DownloadManager downloadManager = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private String animeName = "";
    private String episodeName = "";
    private boolean autoPlay = false;
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener orientationListener;
    /**
     * Set by PlayerEventListener on enter and quit fullscreen; onSourcesLoaded reads it to
     * re-enter fullscreen after a new source.
     */
    private boolean fullscreen = false;
    private FontTextView seasonText;
    private ImageView seasonImage;
    private RewardedVideoAd rewardedAd;
    /**
     * Set in loadIntentData; showAdIfDue measures whole minutes from here.
     */
    private long startTime = 0;
    private ScrollView mainScroll;
    /**
     * Fires for any ACTION_DOWNLOAD_COMPLETE broadcast and names currentVideo as it is when the
     * broadcast arrives.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.download_video) + " " +
                    currentVideo.getOriginalTitle() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Registered for ACTION_NOTIFICATION_CLICKED, so this toast appears when the user taps a
     * download notification.
     */
    BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " +
                    currentVideo.getOriginalTitle(), Toast.LENGTH_LONG).show();
        }
    };
    private ProgressBar loadingBar;
    /**
     * Taken from the intent; onEpisodesLoaded resets it to 0 when it is past the end of the loaded
     * list.
     */
    private int episodePosition = 0;
    /**
     * Index into AppUtils.entries; the season dialog changes it and EpisodeLoadTask reads it on
     * its pool thread.
     */
    private int seasonPosition = 0;
    private LinearLayout playerLoadingLayout;
    /**
     * Built at field initialisation with this activity as context; only used as the last ad
     * fallback in showInterstitial.
     */
    private StartAppAd startAppAd = new StartAppAd(this);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Views are found before loadIntentData because it fills adsBannerLayout and its tasks
        // touch loadingBar, the player and the list.
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_play_video);
        initViews();
        loadIntentData();
        // Needs seasonImage, which initViews has already looked up.
        setListeners();
        checkNightMode();
    }


    private void checkNightMode() {
        // Reads the theme index; the dialogs apply the night style themselves when it equals 1.
        int mode = SiteConfig.themeIndex;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The accelerometer listener lets the player library switch to fullscreen on rotation;
        // onPause removes it, and any failure here is ignored.
        try {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {

        }
    }

    /**
     * Looks up every view and configures the list and the player; must run before any task is
     * started.
     */
    public void initViews() {
        loadingBar = findViewById(R.id.pbLoading);
        seasonText = findViewById(R.id.tvSeason);
        seasonImage = findViewById(R.id.ivSeason);
        videoList = findViewById(R.id.rvVideo);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        mainScroll = findViewById(R.id.scrollMain);
        // Two-column grid for the episode list.
        layoutManager = new GridLayoutManager(this, 2);
        videoList.setLayoutManager(layoutManager);
        videoList.setItemViewCacheSize(0);
        videoList.setHasFixedSize(true);
        // The list sits inside mainScroll, so its own scrolling is turned off and the outer
        // ScrollView scrolls everything.
        videoList.setNestedScrollingEnabled(false);
        playerLoadingLayout = findViewById(R.id.lnLoadingPlayer);
        player = findViewById(R.id.video_player);
        player.bottomContainer.setVisibility(View.GONE);
        // Registers a static listener in the player library; onDestroy sets it back to null so it
        // stops calling into this activity.
        JZVideoPlayer.setJzUserAction(new PlayerEventListener());
        JZVideoPlayer.setVideoImageDisplayType(1);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        orientationListener = new JZVideoPlayer.JZAutoFullscreenListener();
        // Lets the ScrollView take focus ahead of its children, so focus does not land first on
        // the RecyclerView.
        mainScroll.setFocusableInTouchMode(true);
        mainScroll.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops rotation events and pauses playback; the saved-progress clear is called with a
        // null URL, and errors are ignored.
        try {
            sensorManager.unregisterListener(orientationListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        // Both receivers are registered in loadIntentData, which onCreate always runs, so each
        // unregister has a matching register.
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartedReceiver != null) {
            unregisterReceiver(downloadStartedReceiver);
        }
        // Released first: releasing stores the position, which the clear below drops.
        JZVideoPlayer.releaseAllVideos();
        if (player != null && player.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, player.getCurrentUrl().toString());
        }
        // Releases the shared interstitial helper, the static user-action listener and the
        // rewarded ad so none keeps this activity.
        InterstitialManager.getInstance(this).destroyInterstitial();
        JZVideoPlayer.setJzUserAction(null);
        if (rewardedAd != null) rewardedAd.destroy(this);
        super.onDestroy();
    }

    /**
     * Reads the intent, registers download receivers, starts the episode scrape and starts loading
     * all ad types; onCreate calls it once.
     */
    public void loadIntentData() {
        startTime = System.currentTimeMillis();
        // Extras used: "video" (the starting Movie), "pos_video" (episode index) and "pos_season"
        // (season index), both indexes defaulting to 0.
        currentVideo = (Movie) getIntent().getSerializableExtra("video");
        episodePosition = getIntent().getIntExtra("pos_video", 0);
        seasonPosition = getIntent().getIntExtra("pos_season", 0);
        prefs = this.getSharedPreferences("Anime365", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        registerDownloadReceivers();
        videos = new ArrayList<>();
        qualityUrls = new LinkedHashMap<>();
        // Without a starting video no scrape runs, so the list and player stay empty.
        if (currentVideo != null) {
            animeName = currentVideo.getOriginalTitle();
            EpisodeLoadTask episodeTask = new EpisodeLoadTask();
            episodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        AppUtils.showAdmobBanner(this, adsBannerLayout);
        loadInterstitialAd();
        loadRewardedAd();
        InterstitialManager.getInstance(this).loadInterstitial();
    }

    public void setListeners() {
        seasonImage.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true, the back press ends here, with no ad and no finish.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        showAdIfDue();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == seasonImage) {
            showSeasonDialog();
        }
    }

    private void showSeasonDialog() {
        // Lists each entry's language as a season label; with no entries only a toast is shown.
        if (AppUtils.entries.size() > 0) {
            final CharSequence[] seasons = new CharSequence[AppUtils.entries.size()];
            for (int i = 0; i < AppUtils.entries.size(); i++) {
                seasons[i] = AppUtils.entries.get(i).getLanguage();
            }
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            // Theme index 1 swaps in the night dialog style.
            if (SiteConfig.themeIndex == 1) {
                builder1 = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            }
            builder1.setTitle("Lựa chọn season")
                    .setSingleChoiceItems(seasons, seasonPosition, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Picking the season already shown only closes the dialog; a different
                            // one reloads the episode list, and onEpisodesLoaded clamps
                            // episodePosition if the new season is shorter.
                            if (seasonPosition != item) {
                                seasonPosition = item;
                                seasonText.setText(AppUtils.entries.get(seasonPosition).getLanguage());
                                EpisodeLoadTask episodeTask = new EpisodeLoadTask();
                                episodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else {
            Toast.makeText(this, "Không có season nào", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Jumps 10 000 ms ahead, clamped to the duration, and moves both progress bars to match.
     * Example: at 55 s of a 60 s video the target 65 s becomes 60 s and progress is 100 * 60000 /
     * 60000 = 100.
     */
    private void seekForward() {
        try {
            if (player != null && JZMediaManager.jzMediaManager != null) {
                long currentPosition = JZMediaManager.getCurrentPosition();
                long seekPosition = currentPosition + 10000;
                if (seekPosition >= JZMediaManager.getDuration()) {
                    seekPosition = JZMediaManager.getDuration();
                }
                JZMediaManager.seekTo(seekPosition);
                long totalDuration = JZMediaManager.getDuration();
                // A zero duration is divided as 1 to avoid division by zero; any failure in this
                // block is ignored.
                int progress = (int) (100 * seekPosition / (totalDuration == 0 ? 1 : totalDuration));
                player.progressBar.setProgress(progress);
                player.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Mirror of seekForward: 10 000 ms back, clamped at 0. Example: at 4 s the target is -6 s, so
     * it seeks to 0 and sets progress 0.
     */
    private void seekBackward() {
        try {
            if (player != null && JZMediaManager.jzMediaManager != null) {
                long currentPosition = JZMediaManager.getCurrentPosition();
                long seekPosition = currentPosition - 10000;
                if (seekPosition < 0) {
                    seekPosition = 0;
                }
                JZMediaManager.seekTo(seekPosition);
                long totalDuration = JZMediaManager.getDuration();
                int progress = (int) (100 * seekPosition / (totalDuration == 0 ? 1 : totalDuration));
                player.progressBar.setProgress(progress);
                player.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Called from loadIntentData; also caches the DownloadManager that downloadVideo enqueues
     * into.
     */
    private void registerDownloadReceivers() {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartedReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Needs a URL loaded in the player; on API 23 and later, missing storage permission triggers a
     * request with code 1, and onRequestPermissionsResult calls downloadVideo when it is granted.
     */
    private void startDownload() {
        try {
            if (player != null && player.getCurrentUrl() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(this, permissions)) {
                        ActivityCompat.requestPermissions(this, permissions, 1);
                    } else {
                        downloadVideo();
                    }
                } else {
                    downloadVideo();
                }
            } else {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Saves the player's current URL as anime name plus episode name; the "mode_download"
     * preference picks the system DownloadManager for 0 or the in-app DownloadTask for any other
     * value.
     */
    private void downloadVideo() {
        if (AppUtils.isExternalStorageMounted()) {
            // episodeName is only set by onItemClick, so before any tap the name ends with an
            // underscore.
            String name = animeName + "_" + episodeName;
            int downloadMode = prefs.getInt("mode_download", 0);
            if (downloadMode == 0) {
                // Each "/" in the name becomes "-" so it stays one file name. Example: animeName
                // "X/Y" and episodeName "E-2" give "X-Y_E-2.mp4" in the app's folder under
                // AppUtils.downloadDirectory.
                Uri downloadUri = Uri.parse(player.getCurrentUrl().toString());
                // Allowed on Wi-Fi and mobile data but not while roaming; the genre text becomes
                // the notification description.
                DownloadManager.Request downloadRequest = new DownloadManager.Request(downloadUri).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + name)
                        .setDescription(currentVideo.getGenre())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirectory, "/Anime 365/" + name.replaceAll("/", "-") + ".mp4");
                downloadRequest.allowScanningByMediaScanner();
                // Shows a notification during and after the download; completion also sends the
                // broadcast downloadCompleteReceiver listens for.
                downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(downloadRequest);
            } else {
                // The id comes from AVG's counter, so AVG's and AZING's ids stay distinct within
                // the process; the first in-app download of either gets 901.
                downloadId = ++PlayAVGActivity.downloadId;
                // The task runs on the shared pool and is kept in AppUtils.queue with its id.
                DownloadTask downloadTask = new DownloadTask(this, downloadId, name, player.getCurrentUrl().toString());
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.queue.add(new DownloadEntry(downloadTask, downloadId));
            }
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists qualityUrls' keys in insertion order, so the selected item's index lines up with
     * qualityIndex and with the map passed to the player.
     */
    private void showQualityDialog() {
        if (qualityUrls.size() > 0) {
            final CharSequence[] qualities = new CharSequence[qualityUrls.size()];
            int i = 0;
            for (String key : qualityUrls.keySet()) {
                qualities[i] = key;
                i++;
            }
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            if (SiteConfig.themeIndex == 1) {
                builder1 = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            }
            builder1.setTitle(R.string.select_quality)
                    .setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            try {
                                // Switching quality hands the new index and the current playback
                                // position to the player so it resumes at the same point; failures
                                // are only logged.
                                if (qualityIndex != item) {
                                    qualityIndex = item;
                                    selectedQuality = qualities[qualityIndex].toString();
                                    player.onStatePreparingChangingUrl(qualityIndex, player.getCurrentPositionWhenPlaying());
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
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only request code 1 is handled, the one startDownload uses; an empty result array counts
        // as denied.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadVideo();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Switches to the tapped episode: stops playback, drops its saved progress, then loads the new
     * episode page; the index argument is not used.
     */
    @Override
    public void onItemClick(Movie video, int index) {
        // Builds the episode part of the download file name from the episode label and the
        // episode's title.
        episodeName = getResources().getString(R.string.episode) + "-" + video.getOriginalTitle();
        JZVideoPlayer.releaseAllVideos();
        if (player != null && player.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, player.getCurrentUrl().toString());
        }
        // The map is cleared before the new task starts so the old episode's qualities are not
        // listed while the new ones load.
        qualityUrls.clear();
        // Set before the task starts because onSourcesLoaded reads currentVideo for the player
        // title and thumbnail.
        currentVideo = video;
        SourceLoadTask sourceLoadTask = new SourceLoadTask();
        // Each Movie's thumbnail holds the episode page URL built by EpisodeLoadTask, which
        // SourceLoadTask fetches.
        sourceLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video.getThumbnail());
    }

    /**
     * Flips the static fullscreen orientation between sensor and locked, toasts the new state and
     * applies it; errors are ignored.
     */
    private void toggleLockScreen() {
        try {
            if (player != null) {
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
        } catch (Exception e) {

        }
    }

    /**
     * Opens an email chooser with the episode title and source name in the body; a toast shows if
     * no app can send it.
     */
    private void reportBrokenLink() {
        try {
            String message = "Báo cáo tập phim bị hỏng: \n" +
                    "Tập " + currentVideo.getOriginalTitle() + " tại " + currentVideo.getSource().name();
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the options sheet: quality opens showQualityDialog, bug opens reportBrokenLink,
     * download calls startDownload, and the server row only closes the sheet.
     */
    private void showOptionsSheet() {
        final View v = getLayoutInflater().inflate(R.layout.dialog_option_player, null);
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(v);
        LinearLayout lnQuality = v.findViewById(R.id.lnQuality);
        LinearLayout lnServer = v.findViewById(R.id.lnServer);
        LinearLayout lnDownload = v.findViewById(R.id.lnDownload);
        LinearLayout lnBug = v.findViewById(R.id.lnBug);
        Switch swAutoPlay = v.findViewById(R.id.sAutoPlay);
        FontTextView tvServer = v.findViewById(R.id.tvServer);
        FontTextView tvQuality = v.findViewById(R.id.tvQuality);
        // Shows the quality chosen by the last load or dialog pick, else "Auto"; the server label
        // is fixed.
        if (selectedQuality != null) {
            tvQuality.setText(selectedQuality);
        } else {
            tvQuality.setText("Auto");
        }
        tvServer.setText("Auto");
        swAutoPlay.setChecked(autoPlay);
        swAutoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // Only the field is updated; the switch starts from its value each time the sheet
                // opens.
                autoPlay = isChecked;
            }
        });
        lnQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
                showQualityDialog();
            }
        });
        lnServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
            }
        });
        lnBug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
                reportBrokenLink();
            }
        });
        lnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
                startDownload();
            }
        });
        // The bottom sheet container is the inflated view's parent once setContentView has run;
        // its behaviour is read here for the peek height.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((View) v.getParent());
        mBottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Peek height is set to the content's measured height on show, so the sheet opens
                // with all rows visible.
                behavior.setPeekHeight(v.getHeight());
            }
        });
        mBottomSheetDialog.show();
    }

    /**
     * Fetches every page of the selected season on a pool thread, then rebuilds the episode list
     * and starts loading sources for the current episode.
     */
    class EpisodeLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the pool thread and copied into videos only in onEpisodesLoaded, so the
         * adapter's list is never changed off the UI thread.
         */
        private final ArrayList<Movie> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadEpisodes(params);
        }

        /**
         * First reads the season's first page only to find the page count, then fetches pages 1 to
         * that count and turns each ".video-item .item" into a Movie; with no entry at
         * seasonPosition it copies AppUtils.videos instead.
         */
        protected Void loadEpisodes(Void... params) {
            try {
                loaded.clear();
                if (AppUtils.entries.size() > seasonPosition) {
                    // Stays 1 when the first fetch fails, returns empty or has no pagination.
                    int pageNum = 1;
                    try {
                        String firstUrl = AppUtils.entries.get(seasonPosition).getUrl();
                        String content = HttpHelper.getInstance().getWithParams(firstUrl, null, null);
                        if (!AppUtils.isNullOrEmpty(content)) {
                            Document doc = Jsoup.parse(content);
                            if (doc != null) {
                                Elements paginations = doc.select("ul.pagination li");
                                if (paginations != null && paginations.size() > 0) {
                                    Element lastElement = paginations.last();
                                    if (lastElement != null) {
                                        Element firstElement = lastElement.select("a").first();
                                        // A last pagination link whose text contains the marker
                                        // word gives the count from its href: for "...?page=7" the
                                        // text after "page=" is "7", so 7 pages.
                                        if (firstElement != null && firstElement.text().toLowerCase().contains("cuối")) {
                                            String numberOfPage = firstElement.attr("href").substring(firstElement.attr("href").indexOf("page=") + 5);
                                            try {
                                                pageNum = Integer.parseInt(numberOfPage);
                                            } catch (Exception e) {
                                                // If that text is not a plain number, or the marker
                                                // link is absent, the count is the number of
                                                // pagination items minus 2. Example: 9 items give 7
                                                // pages; 2 or fewer give 1.
                                                if (paginations.size() > 2) {
                                                    pageNum = paginations.size() - 2;
                                                } else {
                                                    pageNum = 1;
                                                }
                                            }
                                        } else {
                                            if (paginations.size() > 2) {
                                                pageNum = paginations.size() - 2;
                                            } else {
                                                pageNum = 1;
                                            }
                                        }
                                    }
                                } else {
                                    pageNum = 1;
                                }
                            } else {
                                pageNum = 1;
                            }
                        }
                    } catch (Exception e) {

                    }
                    // Guards against a non-positive parsed count so at least page 1 is fetched.
                    if (pageNum <= 0) {
                        pageNum = 1;
                    }
                    for (int i = 0; i < pageNum; i++) {
                        // Page numbers start at 1; page 1 is fetched again here although the first
                        // request already read it.
                        String nextUrl = AppUtils.entries.get(seasonPosition).getUrl() + "?&page=" + (i + 1);
                        String content = HttpHelper.getInstance().getWithParams(nextUrl, null, null);
                        if (!AppUtils.isNullOrEmpty(content)) {
                            Document doc = Jsoup.parse(content);
                            if (doc != null) {
                                Elements videoItems = doc.select(".video-item .item");
                                for (Element item : videoItems) {
                                    Movie movie = new Movie();
                                    Element videoElement = item.select("a").first();
                                    if (videoElement != null) {
                                        // The episode page URL is stored in thumbnail and the
                                        // image URL in description; SourceLoadTask fetches the
                                        // former and onSourcesLoaded loads the latter into the
                                        // player.
                                        movie.setThumbnail(AppConfig.getBaseUrl() + videoElement.attr("href"));
                                        Element imageElement = videoElement.select("img").first();
                                        if (imageElement != null) {
                                            movie.setDescription(imageElement.attr("src"));
                                        }
                                    }
                                    Element nameElement = item.select(".box-description h2").first();
                                    if (nameElement != null) {
                                        movie.setOriginalTitle(nameElement.text());
                                    }
                                    // The last span of the info block becomes the genre, which
                                    // downloadVideo uses as the download description.
                                    Element yearElement = item.select(".box-description .info-detail span").last();
                                    if (yearElement != null) {
                                        movie.setGenre(yearElement.text());
                                    }
                                    movie.setSource(VideoSource.AZING);
                                    loaded.add(movie);
                                }
                            }
                        }
                    }
                } else {
                    loaded.addAll(AppUtils.videos);
                }
            } catch (Exception e) {
                // Any failure keeps the episodes gathered so far.
                Log.e("AnimePlayer", "Exception: " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void feed) {
            onEpisodesLoaded(feed);
        }

        /**
         * Runs on the UI thread: replaces videos in place so the adapter, created once with this
         * same list, only needs notifyDataSetChanged.
         */
        protected void onEpisodesLoaded(Void feed) {
            super.onPostExecute(feed);
            videos.clear();
            videos.addAll(loaded);
            if (videoAdapter == null) {
                videoAdapter = new VideoListAdapter(PlayAZINGActivity.this, videos, 1, PlayAZINGActivity.this);
                videoList.setAdapter(videoAdapter);
            } else {
                videoAdapter.notifyDataSetChanged();
            }
            // The season label is shown only when seasonPosition indexes an entry.
            if (AppUtils.entries.size() > seasonPosition) {
                seasonText.setVisibility(View.VISIBLE);
                seasonText.setText(AppUtils.entries.get(seasonPosition).getLanguage());
            } else {
                seasonText.setVisibility(View.GONE);
            }
            loadingBar.setVisibility(View.GONE);
            if (videos.size() > 0) {
                // Clamps a stale index. Example: episodePosition 15 with 12 episodes becomes 0, so
                // the first episode is loaded.
                if (videos.size() <= episodePosition) {
                    episodePosition = 0;
                }
                SourceLoadTask sourceLoadTask = new SourceLoadTask();
                sourceLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videos.get(episodePosition).getThumbnail());
            } else {
                Toast.makeText(PlayAZINGActivity.this, "Không tìm thấy video nào trong season này", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads one episode page given as params[0] and collects its sources and starting quality,
     * then fills qualityUrls and sets up the player on the UI thread.
     */
    class SourceLoadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Collected on the pool thread and copied into qualityUrls only in onSourcesLoaded.
         */
        private final LinkedHashMap<String, String> found = new LinkedHashMap<>();
        private int foundIndex = 0;
        private String foundQuality;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            playerLoadingLayout.setVisibility(View.VISIBLE);
            player.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return loadSources(params);
        }

        @Override
        protected void onPostExecute(Boolean feed) {
            onSourcesLoaded(feed);
        }

        /**
         * Returns false only when no network is available; a failed fetch or parse still returns
         * true, leaving whatever found holds.
         */
        protected Boolean loadSources(String... params) {
            try {
                boolean connected = AppUtils.isNetworkAvailable(PlayAZINGActivity.this);
                if (connected) {
                    String url = params[0];
                    String jsonString = HttpHelper.getInstance().getWithParams(url, null, null);
                    try {
                        if (!AppUtils.isNullOrEmpty(jsonString)) {
                            // The greedy ".*" makes group 0 run from `source: "` to the last quote
                            // on that line; groups 1 and 2 hold only fixed pieces without "http"
                            // or "//", so key HD0 is the one this loop can fill.
                            Pattern pattern = Pattern.compile("(source: \").*(.mp4).*(\")");
                            Matcher matcher = pattern.matcher(jsonString);
                            if (matcher.find()) {
                                int count = matcher.groupCount();
                                for (int i = 0; i < count; i++) {
                                    String temp = matcher.group(i);
                                    if (temp.contains("http")) {
                                        // Cuts from "http" up to but not including the final
                                        // character, the closing quote.
                                        temp = temp.substring(temp.indexOf("http"), temp.length() - 1);
                                        found.put("HD" + i, temp);
                                    } else if (temp.contains("//")) {
                                        // A protocol-relative value starting with "//" gets
                                        // "https:" prepended after the quote is cut off.
                                        temp = temp.substring(temp.indexOf("//"), temp.length() - 1);
                                        found.put("HD" + i, "https:" + temp);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("AnimePlayer", "Exception: " + e.toString());
                    }
                    foundIndex = 0;
                    foundQuality = "Auto";
                    // With no source found, one "Error" entry holding AppConfig.getConfigQ() is
                    // added, so the player and quality dialog still get a single entry.
                    if (found.size() <= 0) {
                        found.put("Error", AppConfig.getConfigQ());
                        foundQuality = "Error";
                    } else {
                        // Either branch leaves foundIndex at 0 and makes the first key the
                        // selected quality.
                        Iterator<String> keys = found.keySet().iterator();
                        if (keys.hasNext()) {
                            String value = keys.next();
                            if (value.contains("720")) {
                                foundQuality = value;
                            } else {
                                foundIndex = 0;
                                foundQuality = value;
                            }
                        }
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Runs on the UI thread: publishes found, foundIndex and foundQuality to the activity
         * fields, then resets and starts the player and sets its thumbnail.
         */
        protected void onSourcesLoaded(Boolean result) {
            super.onPostExecute(result);
            // The no-network toast is shown but the player is still set up with whatever was
            // found.
            if (!result) {
                Toast.makeText(PlayAZINGActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            qualityUrls.clear();
            qualityUrls.putAll(found);
            qualityIndex = foundIndex;
            selectedQuality = foundQuality;
            player.setVisibility(View.VISIBLE);
            player.resetProgressAndTime();
            // Zero start offset, so a new episode or source always begins at the start.
            player.seekToInAdvance = 0L;
            // A copy: setUp skips a map that gives the URL it already holds, as the refilled field would.
            player.setUp(new Object[]{new LinkedHashMap<>(qualityUrls)}, qualityIndex, 0, currentVideo.getOriginalTitle());
            JZVideoPlayer.setVideoImageDisplayType(1);
            player.startVideo();
            // The description holds the image URL scraped by EpisodeLoadTask; an empty one shows
            // the default image.
            if (!AppUtils.isNullOrEmpty(currentVideo.getDescription())) {
                Picasso.get().load(currentVideo.getDescription()).fit().centerCrop()
                        .into(player.thumbImageView);
            } else {
                player.thumbImageView.setImageResource(R.drawable.img_default);
            }
            // The fullscreen flag, kept by the enter and quit fullscreen events, is re-applied after each new
            // source so that switching episodes keeps the same screen mode.
            if (fullscreen) {
                player.onEvent(JZUserAction.ON_ENTER_FULLSCREEN);
                player.startWindowFullscreen();
            }
            playerLoadingLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the current orientation and picks the player's display type: 0 in portrait, 1 in
        // landscape.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                JZVideoPlayer.setVideoImageDisplayType(0);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                JZVideoPlayer.setVideoImageDisplayType(1);
                break;
        }
    }

    /**
     * Receives every player action through the static hook set in initViews.
     */
    class PlayerEventListener implements JZUserAction {
        @Override
        public void onEvent(int eventCode, Object url, int screen, Object... extras) {
            // Event codes 15 to 19 are dispatched to this activity's own handlers; other codes are
            // ignored.
            switch (eventCode) {
                case ON_ENTER_FULLSCREEN:
                    fullscreen = true;
                    // The same display types are set as in onConfigurationChanged: 0 while
                    // fullscreen, 1 after leaving it.
                    JZVideoPlayer.setVideoImageDisplayType(0);
                    break;
                case ON_QUIT_FULLSCREEN:
                    fullscreen = false;
                    JZVideoPlayer.setVideoImageDisplayType(1);
                    // Leaving fullscreen always sets MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION to the sensor
                    // before passing it to JZUtils.setRequestedOrientation; toggleLockScreen picks its toast from
                    // whether it equals the sensor.
                    MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    JZUtils.setRequestedOrientation(PlayAZINGActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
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
                    // The exit event behaves like the back button: an ad if due, then finish.
                    showAdIfDue();
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates the rewarded ad, loads it now and reloads it after each close so showAdIfDue can
     * find it loaded next time.
     */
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

            @Override
            public void onRewardedVideoAdClosed() {
                rewardedAd.loadAd(getResources().getString(R.string.admob_reward),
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
        rewardedAd.loadAd(getResources().getString(R.string.admob_reward),
                new AdRequest.Builder().build());
    }

    /**
     * Shows an ad only when SiteConfig.isEnabled is set and the whole minutes since startTime
     * reach SiteConfig.lastUpdateTime. Example: 12.5 minutes gives 12, which passes a threshold of
     * 10; rewarded goes first, else an interstitial.
     */
    private void showAdIfDue() {
        long mins = (System.currentTimeMillis() - startTime) / 60000;
        if (SiteConfig.isEnabled && mins >= SiteConfig.lastUpdateTime) {
            if (rewardedAd.isLoaded()) {
                rewardedAd.show();
            } else {
                showInterstitial();
            }
        }
    }

    /**
     * Loads an interstitial now and again after each close.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(PlayAZINGActivity.this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_full));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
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

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    /**
     * Falls back in order: this activity's interstitial, then InterstitialManager's, then
     * StartApp's onBackPressed when the manager shows nothing.
     */
    private void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if (!InterstitialManager.getInstance(this).showInterstitial()) {
                startAppAd.onBackPressed();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags can be dropped while another window holds focus, so they are set again
        // whenever this window regains it.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    private void hideSystemUi() {
        // Hides the status and navigation bars and lays content out behind them at a stable size.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
