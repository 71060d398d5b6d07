/*
 * Plays the episodes of one anime from a web page. The activity reads a Movie and a page link from
 * the launching intent, and EpisodeListFetcher downloads that page and parses each server block
 * into a per-server episode list. The first server's list is cut into groups of at most 100 for a
 * horizontal group list and an episode grid. Choosing an episode (grid tap, player action,
 * auto-advance or the resume dialog) starts EpisodeWatchedMarker and VideoSourceLoader together;
 * the second fills qualityUrls and hands it to the JZ-based player. Shared fields (episodeIndex,
 * groupIndex, playingGroup, qualityUrls, resumeState) carry state between these tasks, and leaving
 * saves the position and may show an ad.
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
import java.util.Iterator;
import java.util.LinkedHashMap;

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
import unnamed.HttpHelper;
import unnamed.InterstitialManager;
import unnamed.Movie;
import cn.jzvd.JZMediaManager;
import unnamed.PlaybackListener;
import cn.jzvd.JZUserAction;
import unnamed.PlaylistAdapter;
import cn.jzvd.JZUtils;
import unnamed.SiteConfig;

/**
 * The episode and group adapters are given this activity as their listener, so grid taps arrive in
 * onItemClick and group picks in onSeek. Player events reach the inner PlayerActionListener
 * through a static JZVideoPlayer hook set in initViews. The PlaybackListener callbacks onPlay and
 * onPause2 are empty.
 */
public class PlayAVNNActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, PlaybackListener {

    private TextView videoTitleText, viewCountText, moreButton;
    private RecyclerView chapterView, playlistView;
    private TextView titleMovieText, contentMovieText;
    private LinearLayout infoLayout;
    private ImageView closeButton;
    private RecyclerView.LayoutManager chapterLayoutManager, playlistLayoutManager;
    private RelativeLayout videoInfoLayout;
    private ProgressBar loadingBar, playlistProgress;

    /**
     * episodes holds the full list of the selected server, and currentEpisodes holds the group
     * shown in the grid; episodeIndex indexes currentEpisodes. The adapters keep references to
     * these same list objects, so the code clears and refills them in place instead of assigning
     * new lists.
     */
    private ArrayList<Episode> episodes, currentEpisodes;
    /**
     * Groups built from episodes in slices of 100, in page order; groupIndex and playingGroup
     * index this list.
     */
    private ArrayList<EpisodeGroup> episodeGroups;
    private EpisodeAdapter chapterAdapter;
    private PlaylistAdapter groupAdapter;
    private MyJZVideoPlayerStandard player;
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;
    private Movie movie;
    private String firstEpisodeUrl, intentLink, baseUrl, siteHost;

    /**
     * Maps a quality label to a stream URL. Insertion order fixes both the order in the quality
     * dialog and the index passed to the player. playEpisode replaces it with a new map so that a
     * VideoSourceLoader still running for an earlier episode can detect this and drop its result.
     */
    private LinkedHashMap<String, String> qualityUrls;
    private LinearLayout adsBannerLayout;

    //Qualities
    private int qualityIndex = 0, episodeIndex = 0;
    /**
     * Set in registerDownloadReceivers and used by startDownload when the system download mode is
     * chosen.
     */
    private DownloadManager downloadManager = null;
    /**
     * groupIndex is the group shown in the grid; playingGroup is the group the playing episode
     * came from. They differ after the user browses another group without picking an episode, and
     * saveProgressAndFinish relies on playingGroup for that reason.
     */
    private int groupIndex = 0;
    private int playingGroup = 0;

    /**
     * Static, so it is shared by every instance of this activity; each custom download in
     * startDownload first increments it, so the first id used is 701.
     */
    public static int downloadId = 700;
    private String movieTitle = "", episodeLabel = "";

    /**
     * isFullscreen follows the player's fullscreen enter and quit events so that VideoSourceLoader
     * can put a newly loaded episode back into fullscreen. autoPlay is set only by the switch in
     * the options sheet.
     */
    private boolean isFullscreen = false, autoPlay = false;

    private LinearLayout infoMainLayout, playlistLayout, episodeLayout;
    private TextView playlistTitleText, episodeTitleText;
    /**
     * Saved playback record for this movie link, read in loadMovie. getProgress is used as a group
     * index, getTotal as an episode index within that group, getSize as the position handed to the
     * player, and getName as the key to delete.
     */
    private DownloadProgress resumeState;

    private String movieLink;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedAd;
    private AnimeDatabase database;

    private ArrayList<String> serverNames;
    /**
     * Keyed by the server's position as a string ("0", "1", ...), in the same order as
     * serverNames, so serverIndex converted to a string finds the matching list.
     */
    private HashMap<String, ArrayList<Episode>> serverEpisodes;

    private int serverIndex;
    private String selectedQuality;
    private LinearLayout playerLoadingLayout;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * One-shot flag set by the resume dialog's watch button and cleared by the next
     * VideoSourceLoader result, which then seeks to the saved position.
     */
    private boolean resumeFromSaved = false;

    /**
     * Watched episode keys of the form "group-episode" (for example "0-3"), each mapped to itself,
     * loaded from the database and handed to EpisodeAdapter.
     */
    private HashMap<String, String> watchedMap;
    /**
     * Set in loadMovie; showAdIfDue measures the viewing time from it.
     */
    private long startTime = 0;
    private StartAppAd startAppAd;

    /**
     * Registered for DownloadManager's completion broadcast in registerDownloadReceivers and
     * unregistered in onDestroy; it shows a toast built from the movie's title.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.download_video) + " " + movie.getOriginalTitle() +
                    " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();

        }
    };

    /**
     * Registered for DownloadManager's notification-click broadcast; shows a downloading toast
     * with the movie title.
     */
    BroadcastReceiver downloadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + movie.getOriginalTitle(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * StartAppAd is created in the constructor, before onCreate, and is used only as the last ad
     * fallback in showInterstitial.
     */
    public PlayAVNNActivity() {
        super();
        startAppAd = new StartAppAd(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters: the display mode is applied before the layout is inflated, views are
        // found before loadMovie writes to them and starts the fetch task whose onPreExecute
        // touches them, and the night colours are applied last to views that already exist.
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_play_anime_top);
        initViews();
        loadMovie();
        setClickListeners();
        applyNightMode();
    }

    /**
     * A themeIndex of 1 selects the night palette. The quality and server dialogs check the same
     * value.
     */
    private void applyNightMode() {
        if(SiteConfig.themeIndex == 1) {
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            infoMainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));

            videoTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            titleMovieText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountText.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Feeds accelerometer readings to the player library's auto-fullscreen listener while
            // the activity is in front, and resumes playback; any exception is swallowed so the
            // lifecycle callback cannot crash the activity.
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception ignored) { }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Paired with the registration in onResume. The library's saved progress is also
            // cleared, so resuming an episode depends on the database record that
            // saveProgressAndFinish writes.
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception ignored) { }
    }

    @Override
    public void onDestroy() {
        // Both receivers were registered in loadMovie, so each is unregistered exactly once here.
        if (downloadCompleteReceiver != null) unregisterReceiver(downloadCompleteReceiver);
        if (downloadingReceiver != null) unregisterReceiver(downloadingReceiver);
        // Released first: releasing stores the position, which the clear below drops.
        JZVideoPlayer.releaseAllVideos();
        if (player != null && player.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, player.getCurrentUrl().toString());
        }
        // The ad objects are released along with the activity that created them.
        InterstitialManager.getInstance(this).destroyInterstitial();
        if (rewardedAd != null) rewardedAd.destroy(this);
        // The user-action hook is static and points at this activity's inner listener, so it is
        // cleared before the activity goes away.
        JZVideoPlayer.setJzUserAction(null);
        super.onDestroy();
    }

    public void initViews() {

        // The "video" extra may be absent; loadMovie checks movie for null before filling the
        // title views. The "link" extra is the page URL that EpisodeListFetcher downloads.
        movie = (Movie) getIntent().getSerializableExtra("video");
        intentLink = getIntent().getStringExtra("link");

        loadingBar = findViewById(R.id.pbLoading);
        videoTitleText = findViewById(R.id.tvTitleVideo);
        viewCountText = findViewById(R.id.tvViewCount);
        moreButton = findViewById(R.id.tvMore);
        chapterView = findViewById(R.id.rvChapter);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);

        // The grid's column count is taken from SiteConfig.maxRetries.
        chapterLayoutManager = new GridLayoutManager(this, SiteConfig.maxRetries);
        chapterView.setLayoutManager(chapterLayoutManager);
        chapterView.setItemViewCacheSize(0);
        chapterView.setHasFixedSize(true);
        chapterView.setNestedScrollingEnabled(false);

        infoLayout = findViewById(R.id.lnInfoMovie);
        closeButton = findViewById(R.id.ivClose);
        titleMovieText = findViewById(R.id.titleMovie);
        contentMovieText = findViewById(R.id.contentMovie);

        playerLoadingLayout = findViewById(R.id.lnLoadingPlayer);
        player = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        // The player's bottom control bar starts hidden.
        player.bottomContainer.setVisibility(View.GONE);
        // Every player event, including the numeric action codes 13 to 19 handled in
        // PlayerActionListener, is routed through this listener.
        JZVideoPlayer.setJzUserAction(new PlayerActionListener());
        // Display type 1 is used outside fullscreen; PlayerActionListener and
        // onConfigurationChanged switch between 0 and 1 as fullscreen and orientation change.
        JZVideoPlayer.setVideoImageDisplayType(1);
        playlistProgress = findViewById(R.id.pbLoadingPlaylist);

        playlistView = findViewById(R.id.rvPlaylist);
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);

        videoInfoLayout = findViewById(R.id.video_info_layout);
        infoMainLayout = findViewById(R.id.lnMainInfo);
        playlistLayout = findViewById(R.id.lnMainPlaylist);
        episodeLayout = findViewById(R.id.lnMainEpisode);

        playlistTitleText = findViewById(R.id.tvTitlePlaylist);
        episodeTitleText = findViewById(R.id.tvTitleEpisode);

        //Sensor
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        // Registered and unregistered with the accelerometer in onResume and onPause.
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();

    }

    @SuppressLint("UseSparseArrays")
    public void loadMovie() {

        // Start of the viewing time that showAdIfDue converts to minutes when the user leaves.
        startTime = System.currentTimeMillis();
        // Private preferences; startDownload reads the "mode_download" key from them to choose how
        // a file is downloaded.
        prefs = getSharedPreferences("Anime365", 0);
        prefsEditor = prefs.edit();

        // The receivers registered here are unregistered in onDestroy.
        registerDownloadReceivers();
        qualityUrls = new LinkedHashMap<String, String>();
        database = new AnimeDatabase(this);
        watchedMap = new HashMap<String, String>();
        serverEpisodes = new HashMap<>();
        serverNames = new ArrayList<>();

        episodes = new ArrayList<>();
        currentEpisodes = new ArrayList<>();
        episodeGroups = new ArrayList<>();

        // VideoSourceLoader appends an episode number and a player parameter to this base to build
        // the request URL for each episode.
        baseUrl = AppConfig.siteHost + AppConfig.getPlayerQuery();
        siteHost = AppConfig.siteHost;

        if (movie != null) {
            videoTitleText.setText(movie.getOriginalTitle());
            // The movie's year fills both the view-count line and the info panel's content text.
            viewCountText.setText(movie.getYear());
            contentMovieText.setText(movie.getYear());
            titleMovieText.setText(movie.getOriginalTitle());
            movieTitle = movie.getOriginalTitle();
        }

        movieLink = getIntent().getStringExtra("link");
        // The link read here is the same key saveProgressAndFinish writes under, so an earlier
        // exit from this movie produces the record that showResumeDialog offers.
        resumeState = database.getEpisodeRecent(movieLink);

        EpisodeListFetcher movieFetcher = new EpisodeListFetcher();
        // The thread-pool executor lets this task run alongside the later source and
        // watched-marker tasks instead of queueing behind them on the default serial executor.
        movieFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intentLink);

        // The ads start loading now so a rewarded or interstitial ad can be ready by the time
        // showAdIfDue runs on exit.
        AppUtils.showAdmobBanner(this, adsBannerLayout);
        loadInterstitialAd();
        loadRewardedAd();
        InterstitialManager.getInstance(this).loadInterstitial();

    }

    public void setClickListeners() {
        moreButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    private void hideSystemUi() {
        // Immersive flags are reapplied whenever the window regains focus, for example after a
        // dialog or the options sheet closes, so the bars are hidden again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Runs only if the options-sheet switch is on. It moves to the next episode inside the shown
     * group and stops at the group's end: with a group of 100 and episodeIndex 99 it shows the
     * last-chapter toast instead of moving to the next group.
     */
    private void autoPlayNext() {
        if (autoPlay && currentEpisodes != null && currentEpisodes.size() > 0) {
            if (episodeIndex < currentEpisodes.size() - 1) {
                int index = episodeIndex + 1;
                playEpisode(currentEpisodes.get(index), index);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void playEpisode(Episode episode, int index) {
        // The label becomes part of the download file name in startDownload.
        episodeLabel = getResources().getString(R.string.episode) + "-" + episode.getTitle();

        // The old video is released first, and the saved progress for its URL is then cleared so
        // it cannot be restored later.
        JZVideoPlayer.releaseAllVideos();
        if (player != null && player.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, player.getCurrentUrl().toString());
        }

        // The episode comes from the group currently shown, so the shown group becomes the playing
        // group.
        episodeIndex = index;
        playingGroup = groupIndex;
        // A new map, not a cleared one: any VideoSourceLoader already running for an earlier
        // episode keeps the old map, fails the identity check in its onPostExecute and is ignored.
        qualityUrls = new LinkedHashMap<String, String>();

        // The history write and the source fetch run in parallel; neither waits for the other.
        EpisodeWatchedMarker watchedMarker = new EpisodeWatchedMarker(episode, index);
        watchedMarker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        VideoSourceLoader videoSourceLoader = new VideoSourceLoader();
        videoSourceLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getId());
    }

    private void showQualityDialog() {
        // Labels are copied in the map's insertion order, so dialog position i is the same index
        // the player was given in VideoSourceLoader's setUp call.
        if (qualityUrls.size() > 0) {
            final CharSequence[] qualities = new CharSequence[qualityUrls.size()];
            int i = 0;
            for (Iterator<String> it = qualityUrls.keySet().iterator(); it.hasNext(); i++) {
                String quality = it.next();
                qualities[i] = quality;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if(SiteConfig.themeIndex == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            }
            builder.setTitle(R.string.select_quality)
                    .setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Choosing the item that is already active only closes the dialog.
                                // Any other choice switches the player to that index and passes
                                // the current position, so playback continues from the same point
                                // on the new source.
                                if (qualityIndex != which) {
                                    qualityIndex = which;
                                    selectedQuality = qualities[which].toString();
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
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true, the press is consumed and the activity stays open.
        if (JZVideoPlayer.backPress()) return;
        // Runs the same save, ad and finish path as player action 19.
        saveProgressAndFinish();
    }

    @Override
    public void onClick(View v) {
        // The more button opens the movie info panel and the close button hides it again.
        if (v == moreButton) {
            infoLayout.setVisibility(View.VISIBLE);
        } else if (v == closeButton) {
            infoLayout.setVisibility(View.GONE);
        }
    }

    private void sendReport() {
        // The report body contains the zero-based episodeIndex and groupIndex, the movie title and
        // the name of its source.
        try {
            String emailBody = "Báo cáo tập phim bị hỏng: \n" +
                    "Tập " + episodeIndex + " | " + groupIndex + " trong phim " + movie.getOriginalTitle() +
                    " tại " + movie.getSource().name();

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type makes the chooser list email apps; if no app can take the
            // intent, the catch shows a toast.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException err) {
            Toast.makeText(PlayAVNNActivity.this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(Episode episode, int position) {
        playEpisode(episode, position);
    }

    /**
     * Same stepping as autoPlayNext but ignores the autoPlay switch, because the user asked for it
     * directly.
     */
    private void playNextEpisode() {
        if (currentEpisodes != null && currentEpisodes.size() > 0) {
            if (episodeIndex < currentEpisodes.size() - 1) {
                int index = episodeIndex + 1;
                playEpisode(currentEpisodes.get(index), index);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Steps back within the shown group only; at index 0 it shows the beginning-of-list toast and
     * does not move to the previous group.
     */
    private void playPreviousEpisode() {
        if (currentEpisodes != null && currentEpisodes.size() > 0) {
            if (episodeIndex > 0) {
                int index = episodeIndex - 1;
                playEpisode(currentEpisodes.get(index), index);
            } else {
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void toggleScreenLock() {
        try {
            if (player != null) {
                // Each press toggles between the sensor and holding the current orientation.
                MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                // After the toggle, any value other than SENSOR means the orientation is now
                // locked.
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                // The chosen orientation is applied at once, not only on the next fullscreen
                // entry.
                JZUtils.setRequestedOrientation(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception ignored) { }
    }

    private void fastForward() {
        try {
            if (player != null && JZMediaManager.jzMediaManager != null) {
                // Example: at 95,000 ms of a 100,000 ms video the target is 105,000 ms, which is
                // clamped to 100,000.
                long nextPosition = JZMediaManager.getCurrentPosition() + (10 * 1000); //Skip 10s
                if (nextPosition >= JZMediaManager.getDuration()) {
                    nextPosition = JZMediaManager.getDuration();
                }
                JZMediaManager.seekTo(nextPosition);
                long duration = JZMediaManager.getDuration();
                // A zero duration is replaced by 1 so the percentage division cannot divide by
                // zero.
                long newTime = duration != 0 ? duration : 1;
                // Example: 30,000 ms of 120,000 ms gives 30,000 × 100 / 120,000 = 25, and both
                // progress bars are set to that value.
                long newPercent = (long) (nextPosition) * 100 / newTime;
                player.progressBar.setProgress((int) newPercent);
                player.bottomProgressBar.setProgress((int) newPercent);
            }
        } catch (Exception ignored) {}
    }

    private void rewind() {
        try {
            if (player != null && JZMediaManager.jzMediaManager != null) {
                // Example: at 5,000 ms the target is -5,000 ms, which is clamped to 0.
                long nextPosition = JZMediaManager.getCurrentPosition() - (10 * 1000); //Skip 10s
                if (nextPosition < 0) nextPosition = 0;
                JZMediaManager.seekTo(nextPosition);
                long duration = JZMediaManager.getDuration();
                // Same zero-duration guard and percentage as fastForward.
                long newTime = duration != 0 ? duration : 1;
                long newPercent = (long) (nextPosition) * 100 / newTime;
                player.progressBar.setProgress((int) newPercent);
                player.bottomProgressBar.setProgress((int) newPercent);
            }
        } catch (Exception ignored) {}
    }

    private void showServerDialog() {
        if (serverNames.size() > 0) {
            final CharSequence[] serList = new CharSequence[serverNames.size()];
            for (int i = 0; i < serverNames.size(); i++) {
                serList[i] = serverNames.get(i);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if(SiteConfig.themeIndex == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            }
            builder.setTitle(R.string.select_server)
                    .setSingleChoiceItems(serList, serverIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing the active server only closes the dialog. A new server
                            // resets the shown group to 0 and empties the lists in place, since
                            // the adapters hold those same list objects, and EpisodeGroupLoader
                            // then refills them from serverEpisodes. The video already playing
                            // keeps running until an episode is picked from the new list.
                            if (serverIndex != which) {
                                serverIndex = which;
                                groupIndex = 0;
                                episodes.clear();
                                episodeGroups.clear();
                                currentEpisodes.clear();
                                qualityUrls.clear();

                                groupAdapter.setSelectedPosition(0);
                                chapterAdapter.setGroupIndex(0);
                                chapterAdapter.notifyDataSetChanged();
                                groupAdapter.notifyDataSetChanged();

                                EpisodeGroupLoader groupLoader = new EpisodeGroupLoader();
                                groupLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                Toast.makeText(PlayAVNNActivity.this, "Bạn vừa chuyển máy chủ khác. Vui lòng chọn lại tập để xem tại máy chủ này.", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else {
            Toast.makeText(this, "Không tìm thấy máy chủ nào khác", Toast.LENGTH_SHORT).show();
        }
    }

    private void registerDownloadReceivers() {
        // Both receivers are registered here, and each is later unregistered in onDestroy.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadingReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    private void requestDownload() {
        try {
            // A download needs a playing URL; without one, or on any exception, the same
            // not-downloadable toast is shown.
            if (player != null && player.getCurrentUrl() != null) {
                if (Build.VERSION.SDK_INT >= 23) {
                    String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!AppUtils.hasPermissions(this, PERMISSIONS)) {
                        // Request code 1 is matched in onRequestPermissionsResult, which calls
                        // startDownload once the permission is granted.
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
        } catch (Exception ignored) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    private void startDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            // The file name joins the movie title and episodeLabel with an underscore; a slash in
            // it is later replaced by "-" so it cannot create subfolders.
            String movieName = movieTitle + "_" + episodeLabel;

            // Mode 0 is the default when the key is missing and uses the system DownloadManager
            // over Wi-Fi or mobile data but not roaming, saving an .mp4 in an "Anime 365" folder
            // under AppUtils.downloadDirectory and notifying on completion. Any other value runs
            // the app's own DownloadTask.
            if(prefs.getInt("mode_download", 0) == 0) {
                Uri Download_Uri = Uri.parse(player.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + movieName)
                        .setDescription(movie.getYear())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirectory, "/Anime 365/" + movieName.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(request);
            } else {
                // Each custom download gets the next value of the static id and is added to the
                // shared AppUtils.queue with its task.
                downloadId++;
                DownloadTask downloadTask = new DownloadTask(this, downloadId, movieName, player.getCurrentUrl().toString());
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                DownloadEntry downloadEntry = new DownloadEntry(downloadTask, downloadId);
                AppUtils.queue.add(downloadEntry);
            }

            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 1, from requestDownload, is handled; the first grant result
            // decides whether startDownload runs.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void showOptionsSheet() {
        // A bottom sheet with quality, server, download and report rows and an auto-play switch.
        // Each row closes the sheet before opening its own dialog or action.
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_option_player, null);
        final BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
        sheetDialog.setContentView(dialogView);

        //Layout
        LinearLayout lnQuality = dialogView.findViewById(R.id.lnQuality);
        LinearLayout lnServer = dialogView.findViewById(R.id.lnServer);
        LinearLayout lnDownload = dialogView.findViewById(R.id.lnDownload);
        LinearLayout lnReport = dialogView.findViewById(R.id.lnBug);

        Switch sAutoPlay = dialogView.findViewById(R.id.sAutoPlay);
        FontTextView tvServer = dialogView.findViewById(R.id.tvServer);
        FontTextView tvQuality = dialogView.findViewById(R.id.tvQuality);

        // The labels show the current choices, falling back to "Auto" when no quality is chosen
        // yet or serverIndex is beyond the server list.
        if (selectedQuality != null) {
            tvQuality.setText(selectedQuality);
        } else {
            tvQuality.setText("Auto");
        }

        if (serverNames.size() > serverIndex) {
            tvServer.setText(serverNames.get(serverIndex));
        } else {
            tvServer.setText("Auto");
        }

        sAutoPlay.setChecked(autoPlay);
        // The switch writes autoPlay directly; the value lives only as long as this activity.
        sAutoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoPlay = isChecked;
            }
        });

        lnQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
                showQualityDialog();
            }
        });

        lnServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
                showServerDialog();
            }
        });

        lnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
                sendReport();
            }
        });

        lnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
                requestDownload();
            }
        });

        // The behavior is taken from the sheet container that setContentView created around
        // dialogView. The peek height is set to the view's measured height once the sheet is
        // shown, which is when that height is known, so the whole sheet is visible when it opens.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((View) dialogView.getParent());

        sheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                behavior.setPeekHeight(dialogView.getHeight());
            }
        });
        sheetDialog.show();
    }

    @Override
    public void onSeek(int position) {
        // The position is checked against the group list, and picking the group already shown does
        // nothing. Only groupIndex changes, not playingGroup, so the playing episode's saved
        // position still points at its own group.
        if (episodeGroups.size() > position) {
            if (groupIndex != position) {
                groupIndex = position;
                EpisodeGroupSelectTask selectTask = new EpisodeGroupSelectTask(position);
                selectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void showResumeDialog() {

        // Offers a resume only when the saved group and episode indexes still fit the freshly
        // parsed groups. Example: progress 1 and total 5 are accepted if there are at least 2
        // groups and group 1 has more than 5 episodes. Otherwise, or with no record, the first
        // episode plays from the start.
        if (resumeState != null) {
            if (resumeState.getProgress() < episodeGroups.size() && resumeState.getTotal() < episodeGroups.get(resumeState.getProgress()).getEpisodes().size()) {
              final   Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_episode_recent);
                FontTextView tvWatch = dialog.findViewById(R.id.tvWatch);
                FontTextView tvCancel = dialog.findViewById(R.id.tvCancel);
                FontTextView tvContent = dialog.findViewById(R.id.tvContent);

                String episodeTitle = episodeGroups.get(resumeState.getProgress()).getEpisodes().get(resumeState.getTotal()).getTitle();
                // The saved position is formatted with AppUtils.formatDuration after a cast to
                // int.
                tvContent.setText(Html.fromHtml("Bạn đang xem dở " + "<font color='red'>tập " + episodeTitle +
                        "</font> tại vị trí <font color='#2ad227'>" + AppUtils.formatDuration((int) resumeState.getSize()) + "</font>. Bạn có muốn xem tiếp không?"));

                tvWatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The record is deleted as soon as it is used, and resumeFromSaved makes
                        // the next VideoSourceLoader seek to the stored position.
                        database.removeEpisodeRecent(resumeState.getName());
                        resumeFromSaved = true;

                        groupIndex = resumeState.getProgress();
                        playingGroup = groupIndex;
                        // This task swaps the grid to the saved group while the watched marker and
                        // source loader below start for the saved episode.
                        new EpisodeGroupSelectTask(groupIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        episodeLabel = getResources().getString(R.string.episode) + "-" + episodeTitle;
                        episodeIndex = resumeState.getTotal();
                        qualityUrls.clear();

                        EpisodeWatchedMarker watchMarker = new EpisodeWatchedMarker(episodeGroups.get(resumeState.getProgress()).getEpisodes().get(resumeState.getTotal()), episodeIndex);
                        watchMarker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        VideoSourceLoader videoSourceLoader = new VideoSourceLoader();

                        videoSourceLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episodeGroups.get(resumeState.getProgress()).getEpisodes().get(resumeState.getTotal()).getId());
                    }
                });

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining keeps the saved record and plays the first episode of the list
                        // from the start.
                        dialog.dismiss();
                        new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeUrl);
                    }
                });
                dialog.show();
            } else {
                new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeUrl);
            }
        } else {
            new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstEpisodeUrl);
        }
    }

    private void saveProgressAndFinish() {
        long positionToSave = 0;
        // Saves only when playingGroup and episodeIndex still point at an existing episode. A
        // position at or past the duration counts as finished and becomes 0, and nothing is saved
        // for 0. Example: stopping at 600,000 ms of 1,440,000 ms stores (movieLink, playingGroup,
        // episodeIndex, 600000) after the old record is removed, so one record per link remains.
        if (episodeGroups.size() > playingGroup && episodeGroups.get(playingGroup).getEpisodes().size() > episodeIndex) {
            if (player != null) {
                positionToSave = player.getCurrentPositionWhenPlaying();
                if (positionToSave >= player.getDuration()) {
                    positionToSave = 0;
                }
            }
            if (positionToSave > 0) {
                database.removeEpisodeRecent(movieLink);
                database.addEpisodeRecent(movieLink, playingGroup, episodeIndex, positionToSave);
            }
        }

        // The library's own saved progress for the current URL is dropped; the database record
        // above is what resuming relies on.
        if (player != null && player.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, player.getCurrentUrl().toString());
        }
        showAdIfDue();
        this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The display type follows the new orientation: 0 in portrait and 1 in landscape.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                JZVideoPlayer.setVideoImageDisplayType(0);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                JZVideoPlayer.setVideoImageDisplayType(1);
                break;
        }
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

            @Override
            public void onRewardedVideoAdClosed() {
                // A new rewarded ad is requested after each one closes, so another can be shown on
                // a later exit.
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
        // The first load; showAdIfDue checks isLoaded before showing.
        rewardedAd.loadAd(getResources().getString(R.string.admob_reward), new AdRequest.Builder().build());
    }

    private void showAdIfDue() {
        long currentTime = System.currentTimeMillis();
        // Integer division by 60,000 gives whole minutes: 359,999 ms since loadMovie counts as 5
        // minutes.
        long minutesDiff = (currentTime - startTime) / (60 * 1000);
        if (SiteConfig.isEnabled) {
            // An ad is shown only when ads are enabled and the minutes watched reach
            // SiteConfig.lastUpdateTime. A loaded rewarded ad is preferred; otherwise the
            // interstitial chain is tried.
            if (minutesDiff >= SiteConfig.lastUpdateTime) {
                if (rewardedAd.isLoaded()) {
                    rewardedAd.show();
                } else {
                    showInterstitial();
                }
            }
        }
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_full));
        AdRequest adRequest = new AdRequest.Builder().build();
        // The first interstitial request; onAdClosed below requests another after each one is
        // shown.
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }

            @Override
            public void onAdLeftApplication() {
            }
        });
    }

    private void showInterstitial() {
        // Tries this activity's interstitial first, then the shared InterstitialManager, whose
        // result tells whether it showed one, and uses StartAppAd only when neither showed an ad.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if (!InterstitialManager.getInstance(this).showInterstitial()) {
                startAppAd.onBackPressed();
            }
        }
    }

    @Override
    public void onPlay() {

    }

    @Override
    public void onPause2() {

    }

    /**
     * Receives the player's user actions. The standard actions listed first are ignored,
     * completion triggers autoPlayNext, and fullscreen changes switch the display type.
     */
    class PlayerActionListener implements JZUserAction {

        @Override
        public void onEvent(final int action, Object object, final int screen, Object... objects) {
            switch (action) {
                case ON_CLICK_START_ICON:
                case ON_CLICK_START_ERROR:
                case ON_CLICK_START_AUTO_COMPLETE:
                case ON_CLICK_PAUSE:
                case ON_CLICK_RESUME:
                case ON_SEEK_POSITION:
                case ON_ENTER_TINYSCREEN:
                case ON_QUIT_TINYSCREEN:
                case ON_TOUCH_SCREEN_SEEK_VOLUME:
                case ON_TOUCH_SCREEN_SEEK_POSITION:
                    break;
                case ON_AUTO_COMPLETE: {
                    // playback completed
                    autoPlayNext();
                }
                break;
                case ON_ENTER_FULLSCREEN: {
                    // entered fullscreen
                    isFullscreen = true;
                    JZVideoPlayer.setVideoImageDisplayType(0);
                }
                break;
                case ON_QUIT_FULLSCREEN: {
                    // left fullscreen
                    isFullscreen = false;
                    JZVideoPlayer.setVideoImageDisplayType(1);
                    // Quitting fullscreen sets the orientation back to the sensor, so a lock made
                    // with toggleScreenLock does not carry over to the normal screen.
                    MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    JZUtils.setRequestedOrientation(PlayAVNNActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
                }
                break;
                // Action codes 13 to 19 map, in order, to next episode, previous episode, rewind,
                // fast-forward, screen lock, options sheet and save-and-exit.
                case 13: {
                    playNextEpisode();
                }
                break;
                case 14: {
                    playPreviousEpisode();
                }
                break;
                case 15: {
                    rewind();
                }
                break;
                case 16: {
                    fastForward();
                }
                break;
                case 17: {
                    toggleScreenLock();
                }
                break;
                case 18: {
                    showOptionsSheet();
                }
                break;
                case 19: {
                    saveProgressAndFinish();
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Get video info
     * 1. Get episode list
     * 2.Get video sources
     */

    class EpisodeListFetcher extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {
            super.onPreExecute();
            // The player stays hidden while the page is fetched and parsed; VideoSourceLoader
            // shows it again.
            loadingBar.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            player.setVisibility(View.GONE);
        }

        protected Boolean doInBackground(String... urls) {
            // Every list and map is emptied first so the parse always starts from a clean state.
            episodes.clear();
            currentEpisodes.clear();
            episodeGroups.clear();
            watchedMap.clear();
            serverEpisodes.clear();
            serverNames.clear();

            try {
                if (movie != null && movie.getThumbnail() != null) {
                    // Watched marks are stored under the movie's thumbnail value and are loaded
                    // even when there is no network.
                    HashMap<String, String> watchedList = database.getChapterHistory(movie.getThumbnail());
                    watchedMap.putAll(watchedList);
                }

                // Returning false here is the only way onPostExecute shows the no-connection
                // toast.
                if (!AppUtils.isNetworkAvailable(PlayAVNNActivity.this))
                    return false;

                String html = HttpHelper.getInstance().getFromServer(urls[0], null);
                Document document = Jsoup.parse(html);

                if (document != null) {
                    // Each element matched by this selector is one server block. Its name comes
                    // from the ".svname" text with colons removed, or "Server N" numbered from 1
                    // when there is none.
                    Elements sourceElements = document.select("#main #tools-wrapper #_listep .sv");
                    int count = 0;
                    for (Element element: sourceElements) {
                        Element srcName = element.select(".svname").first();
                        if (srcName != null) {
                            serverNames.add(srcName.text().replace(":", ""));
                        } else {
                            serverNames.add("Server " + (count + 1));
                        }

                        Elements elements = element.select(".svep a");
                        ArrayList<Episode> serverEpisodes = new ArrayList<>();

                        for (Element el : elements) {
                            Episode episode = new Episode();
                            // The episode id is the site host joined with the link's href;
                            // VideoSourceLoader later takes the text after its last '-'.
                            episode.setId(siteHost + el.attr("href"));
                            episode.setTitle(el.text());
                            serverEpisodes.add(episode);
                        }
                        // The outer field is named explicitly because the local list above uses
                        // the same name.
                        PlayAVNNActivity.this.serverEpisodes.put("" + count, serverEpisodes);
                        count++;
                    }
                }

                if (serverEpisodes.size() > 0) {
                    // At startup the first server's list fills episodes.
                    ArrayList<Episode> eps = serverEpisodes.get("0");
                    episodes.addAll(eps);
                }

                if (episodes != null && episodes.size() > 0) {
                    firstEpisodeUrl = episodes.get(0).getId();


                    // Groups hold 100 episodes each, and the remainder becomes a last, shorter
                    // group. Example: 250 episodes gives numGroup 2 and numLeft 50, so groups
                    // cover indexes 0–99, 100–199 and 200–249. A list of 100 or fewer becomes one
                    // group.
                    int numGroup = episodes.size() / 100;
                    int numLeft = episodes.size() % 100;
                    if (numGroup > 0) {
                        int current = 0;
                        for (int i = 1; i <= numGroup; i++) {
                            EpisodeGroup group = new EpisodeGroup();
                            ArrayList<Episode> groupEpisodes = new ArrayList<Episode>();
                            while (current < i * 100) {
                                groupEpisodes.add(episodes.get(current));
                                current++;
                            }
                            if (groupEpisodes.size() > 0) {
                                group.setEpisodes(groupEpisodes);
                                group.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getTitle() +
                                        " - " + groupEpisodes.get(groupEpisodes.size() - 1).getTitle());
                                episodeGroups.add(group);
                            }
                        }
                        if (numLeft > 0) {
                            EpisodeGroup group = new EpisodeGroup();
                            ArrayList<Episode> groupEpisodes = new ArrayList<Episode>();
                            while (current < episodes.size()) {
                                groupEpisodes.add(episodes.get(current));
                                current++;
                            }
                            if (groupEpisodes.size() > 0) {
                                group.setEpisodes(groupEpisodes);
                                group.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getTitle() +
                                        " - " + groupEpisodes.get(groupEpisodes.size() - 1).getTitle());
                                episodeGroups.add(group);
                            }
                        }
                    } else {
                        EpisodeGroup group = new EpisodeGroup();
                        // In the single-group case the group holds the episodes list itself, not a
                        // copy, so clearing episodes also empties that group.
                        group.setEpisodes(episodes);
                        group.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getTitle() +
                                " - " + episodes.get(episodes.size() - 1).getTitle());
                        episodeGroups.add(group);
                    }

                    if (episodeGroups.size() > 0) {
                        ArrayList<Episode> eps = episodeGroups.get(0).getEpisodes();
                        currentEpisodes.addAll(eps);

                        // At startup groupIndex and episodeIndex are both 0, so the first episode
                        // is recorded as watched under the key "0-0" before it plays.
                        if (!database.hasChapterHistory(movie.getThumbnail(), groupIndex + "-" + episodeIndex)) {
                            database.addChapterHistory(movie.getThumbnail(), groupIndex + "-" + episodeIndex);
                            watchedMap.put(groupIndex + "-" + episodeIndex, groupIndex + "-" + episodeIndex);
                        }
                    }
                }
            } catch (Exception e) {
                // A parse or network error is only printed and the task still returns true, so the
                // user sees no connection toast; with no episodes, onPostExecute shows the
                // broken-episode toast instead.
                e.printStackTrace();
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!result) {
                Toast.makeText(PlayAVNNActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            if (currentEpisodes.size() > 0) {
                episodeLabel = getResources().getString(R.string.episode) + "-" + currentEpisodes.get(0).getTitle();
            }

            // The adapters are built over the shared lists, which later tasks refill in place.
            groupAdapter = new PlaylistAdapter(PlayAVNNActivity.this, episodeGroups, PlayAVNNActivity.this);
            playlistView.setAdapter(groupAdapter);

            chapterAdapter = new EpisodeAdapter(PlayAVNNActivity.this, currentEpisodes, PlayAVNNActivity.this, watchedMap);
            chapterView.setAdapter(chapterAdapter);

            loadingBar.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);

            // A first episode URL exists only if parsing found at least one episode; only then can
            // the resume dialog or the first episode start.
            if (!AppUtils.isNullOrEmpty(firstEpisodeUrl)) {
                showResumeDialog();
            } else {
                Toast.makeText(PlayAVNNActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    class VideoSourceLoader extends AsyncTask<String, Void, Boolean> {

        /**
         * Captured when the task is created. If playEpisode later replaces qualityUrls, this task
         * still fills its own map, and onPostExecute sees the mismatch and does nothing.
         */
        private final LinkedHashMap<String, String> sourceUrls = qualityUrls;

        protected void onPreExecute() {
            super.onPreExecute();
            playerLoadingLayout.setVisibility(View.VISIBLE);
            player.setVisibility(View.GONE);
        }

        protected Boolean doInBackground(String... episodeIds) {
            try {
                if (!AppUtils.isNetworkAvailable(PlayAVNNActivity.this))
                    return false;

                // Uses the text after the id's last '-': an id ending in "-1234" requests baseUrl
                // + "1234&player=videojs". With no '-', lastIndexOf returns -1 and the whole id is
                // appended.
                String url = baseUrl + episodeIds[0].substring(episodeIds[0].lastIndexOf("-") + 1) + "&player=videojs";

                try {
                    String html = HttpHelper.getInstance().getWithParams(url, null, null);
                    if (!AppUtils.isNullOrEmpty(html)) {
                        Document doc = Jsoup.parse(html);
                        if (doc != null) {
                            Elements srcAr = doc.select("source");
                            for (Element src : srcAr) {
                                // Keeps http sources only. When a source wraps another address
                                // after "url=", the part after it is taken and URL-decoded as
                                // UTF-8, and it is kept if it still starts with http.
                                if (src.attr("src") != null && src.attr("src").startsWith("http")) {
                                    String link = src.attr("src");
                                    if (link.contains("url=")) {
                                        link = link.substring(link.indexOf("url=") + 4);
                                    }
                                    link = URLDecoder.decode(link, "utf-8");
                                    if(link.startsWith("http")) {
                                        // Every accepted source is stored under "Auto", so a later
                                        // one replaces an earlier one and this loop adds at most
                                        // one entry.
                                        sourceUrls.put("Auto", link);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e("DATOTA", "Exception: " + ex.toString());
                }

                // The loop reads only the first key: a key containing "720" is chosen, and any
                // other first key is chosen too. With the single "Auto" entry the result is index
                // 0 and "Auto".
                qualityIndex = 0;
                selectedQuality = "Auto";

                if (sourceUrls.size() > 0) {
                    for (Iterator<String> it = sourceUrls.keySet().iterator(); it.hasNext(); ) {
                        String quality = it.next();
                        if (quality.contains("720")) {
                            selectedQuality = quality;
                            break;
                        }
                        qualityIndex = 0;
                        selectedQuality = quality;
                        break;
                    }
                } else {
                    // With no source found, an "Error" entry holding AppConfig.getConfigQ() is
                    // added, so the player still receives one URL.
                    String qualityurl = AppConfig.getConfigQ();
                    sourceUrls.put("Error", qualityurl);
                    selectedQuality = "Error";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns true even after a caught exception; only a missing network gives false.
            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Identity check: the result belongs to an episode that has since been replaced, so it
            // is dropped.
            if (sourceUrls != qualityUrls) return;

            if (!result) {
                Toast.makeText(PlayAVNNActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            String episodeName;

            // The episode number is added to the title only when episodeIndex fits the list
            // currently shown.
            if (currentEpisodes.size() > episodeIndex) {
                episodeName = movie.getOriginalTitle() + " - Tập " + currentEpisodes.get(episodeIndex).getTitle();
            } else {
                episodeName = movie.getOriginalTitle();
            }

            player.setVisibility(View.VISIBLE);
            player.resetProgressAndTime();

            // Consumes the one-shot resume flag and hands the saved position to the player; any
            // other load starts at 0.
            if(resumeFromSaved) {
                resumeFromSaved = false;
                player.seekToInAdvance = resumeState.getSize();
            } else {
                player.seekToInAdvance = 0;
            }

            // The player gets a copy of the map, so later clears of qualityUrls, for example on a
            // server switch, do not change the sources it is playing.
            player.setUp(new Object[]{new LinkedHashMap<>(qualityUrls)}, qualityIndex, 0, episodeName);
            JZVideoPlayer.setVideoImageDisplayType(1);
            player.startVideo();

            // The movie's description value is loaded with Picasso as the player thumbnail image,
            // with a default image for loading and errors.
            if (!AppUtils.isNullOrEmpty(movie.getDescription())) {
                Picasso.get().load(movie.getDescription()).fit().centerCrop()
                        .error(R.drawable.img_default)
                        .placeholder(R.drawable.img_default)
                        .into(player.thumbImageView);
            }

            // An episode switched while in fullscreen is put back into fullscreen.
            if (isFullscreen) {
                player.onEvent(JZUserAction.ON_ENTER_FULLSCREEN);
                player.startWindowFullscreen();
            }

            playerLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Records an episode as watched and updates the grid. Its own episodeIndex field hides the
     * activity's field, while groupIndex is the activity's and is read on the background thread
     * when the task runs. Example: group 1, index 7 gives the key "1-7".
     */
    class EpisodeWatchedMarker extends AsyncTask<Void, Void, Void> {

        private Episode episode;
        private int episodeIndex;
        private String watchedKey;

        EpisodeWatchedMarker(Episode episode, int index) {
            this.episode = episode;
            this.episodeIndex = index;
        }

        protected Void doInBackground(Void... items) {
            if (movie != null && movie.getThumbnail() != null) {
                if (!database.hasChapterHistory(movie.getThumbnail(), groupIndex + "-" + episodeIndex)) {
                    database.addChapterHistory(movie.getThumbnail(), groupIndex + "-" + episodeIndex);
                    // Only a key new to the database is passed to onPostExecute, so watchedMap
                    // gains an entry only when one was added.
                    watchedKey = groupIndex + "-" + episodeIndex;
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (watchedKey != null) {
                watchedMap.put(watchedKey, watchedKey);
                chapterAdapter.setWatchedMarks(watchedMap);
            }
            // The grid selection and the title change even when the episode was already marked.
            chapterAdapter.setSelectedPosition(episodeIndex);
            String title = getResources().getString(R.string.episode) + " " + episode.getTitle();
            videoTitleText.setText(title);
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the lists for the server chosen in showServerDialog, which empties them first.
     * doInBackground does nothing, so all the work, including the same 100-episode grouping as
     * EpisodeListFetcher, runs on the UI thread in onPostExecute.
     */
    class EpisodeGroupLoader extends AsyncTask<Integer, Void, Boolean> {

        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
        }

        protected Boolean doInBackground(Integer... params) {
            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            try {
                // A serverIndex beyond the stored servers leaves the lists empty and leads to the
                // no-episode toast below.
                if (serverEpisodes.size() > serverIndex) {
                    ArrayList<Episode> eps = serverEpisodes.get("" + serverIndex);
                    episodes.addAll(eps);
                    if (episodes.size() > 0) {
                        int numGroup = episodes.size() / 100;
                        int numLeft = episodes.size() % 100;
                        if (numGroup > 0) {
                            int current = 0;
                            for (int i = 1; i <= numGroup; i++) {
                                EpisodeGroup group = new EpisodeGroup();
                                ArrayList<Episode> groupEpisodes = new ArrayList<Episode>();
                                while (current < i * 100) {
                                    groupEpisodes.add(episodes.get(current));
                                    current++;
                                }
                                if (groupEpisodes.size() > 0) {
                                    group.setEpisodes(groupEpisodes);
                                    group.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getTitle() +
                                            " - " + groupEpisodes.get(groupEpisodes.size() - 1).getTitle());
                                    episodeGroups.add(group);
                                }
                            }
                            if (numLeft > 0) {
                                EpisodeGroup group = new EpisodeGroup();
                                ArrayList<Episode> groupEpisodes = new ArrayList<Episode>();
                                while (current < episodes.size()) {
                                    groupEpisodes.add(episodes.get(current));
                                    current++;
                                }
                                if (groupEpisodes.size() > 0) {
                                    group.setEpisodes(groupEpisodes);
                                    group.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getTitle() +
                                            " - " + groupEpisodes.get(groupEpisodes.size() - 1).getTitle());
                                    episodeGroups.add(group);
                                }
                            }
                        } else {
                            EpisodeGroup group = new EpisodeGroup();
                            group.setEpisodes(episodes);
                            group.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getTitle() +
                                    " - " + episodes.get(episodes.size() - 1).getTitle());
                            episodeGroups.add(group);
                        }

                        if (episodeGroups.size() > 0) {
                            ArrayList<Episode> eps1 = episodeGroups.get(0).getEpisodes();
                            currentEpisodes.addAll(eps1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (episodes.size() <= 0) {
                Toast.makeText(PlayAVNNActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();
            }

            // Existing adapters only need a refresh, because they hold the same list objects
            // refilled above.
            if (groupAdapter != null) {
                groupAdapter.notifyDataSetChanged();
            } else {
                groupAdapter = new PlaylistAdapter(PlayAVNNActivity.this, episodeGroups, PlayAVNNActivity.this);
                playlistView.setAdapter(groupAdapter);
            }

            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            } else {
                chapterAdapter = new EpisodeAdapter(PlayAVNNActivity.this, currentEpisodes, PlayAVNNActivity.this, watchedMap);
                chapterView.setAdapter(chapterAdapter);
            }

            loadingBar.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the grid to another group. All the work runs in onPostExecute on the UI thread;
     * doInBackground does nothing.
     */
    class EpisodeGroupSelectTask extends AsyncTask<Void, Void, Void> {

        /**
         * Hides the activity's groupIndex: this value selects the group and its episodes, while
         * the activity's field is what the chapter adapter receives. onSeek and the resume dialog
         * set both to the same number.
         */
        private int groupIndex;

        EpisodeGroupSelectTask(int index) {
            this.groupIndex = index;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        protected Void doInBackground(Void... items) {
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The grid list is cleared and refilled in place because the chapter adapter keeps a
            // reference to it.
            currentEpisodes.clear();
            groupAdapter.setSelectedPosition(groupIndex);
            ArrayList<Episode> eps = episodeGroups.get(groupIndex).getEpisodes();
            currentEpisodes.addAll(eps);
            chapterAdapter.setGroupIndex(PlayAVNNActivity.this.groupIndex);
            loadingBar.setVisibility(View.GONE);
            if (groupAdapter != null) {
                groupAdapter.notifyDataSetChanged();
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

}
