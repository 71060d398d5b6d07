/*
 * Plays the episodes of one anime title in a JZ video player. AnimePageLoader scrapes the title
 * page with Jsoup into per-server episode lists, keeps the server with the most episodes, and
 * splits that list into groups of 100 for the playlist row and the episode grid; it may then offer
 * to resume a saved position. Picking an episode records it as watched, and VideoSourceLoader
 * pulls a label-to-URL map from the episode page for the player. Player action codes drive next,
 * previous, seek, the option sheet, screen lock and exit, and exit saves group, episode and
 * position to AnimeDatabase.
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
import android.widget.Switch;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayer;

import com.pelrizo.animetv.player.MyJZVideoPlayerStandard;
import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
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

public class PlayAHiAActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, PlaybackListener {
    /**
     * Quality label to video URL, in the order the sources appeared in the page's JSON array;
     * qualityIndex and the quality dialog both count positions in this order. loadVideoSources
     * replaces the whole map rather than refilling it, while playEpisode, the server dialog and
     * the resume button clear it before a new load.
     */
    private LinkedHashMap<String, String> qualityUrls;
    private LinearLayout infoPanel;
    private MyJZVideoPlayerStandard videoPlayer;
    private LinearLayout playerLoading;
    private FontTextView movieTitleView;
    private FontTextView movieContentView;
    private FontTextView titleView;
    private FontTextView viewCountView;
    private FontTextView moreButton;
    private ProgressBar progressBar;
    private RecyclerView chapterRecycler;
    private RecyclerView.LayoutManager chapterLayoutManager;
    private ImageView closeButton;
    private EpisodeAdapter chapterAdapter;
    private Movie videoInfo;
    /**
     * Position of the active source within qualityUrls' key order, preselected in the quality
     * dialog; loadVideoSources sets it back to 0 for every new episode.
     */
    private int qualityIndex = 0;
    /**
     * Index into chapterEpisodes, the currently shown group, not into the full server list;
     * together with a group index it forms the "group-episode" keys stored as watched history, for
     * example group 1 and index 5 give "1-5".
     */
    private int episodeIndex = 0;
    private ArrayList<Episode> chapterEpisodes;
    private String episodeLabel = "";
    private DownloadManager downloadManager = null;
    /**
     * Static and public, overwritten in startDownload from PlayAVSActivity's shared request
     * counter before it is used as the DownloadTask id.
     */
    public static int downloadCounter = 9000;
    /**
     * Group shown in the episode grid; onSeek changes it when the user browses the playlist row
     * without starting playback.
     */
    private int episodeGroupIndex = 0;
    /**
     * Group of the episode actually playing; saveProgressAndExit stores this one, so browsing to
     * another group does not move the saved resume point.
     */
    private int playingGroupIndex = 0;
    private String videoTitle = "";
    private ArrayList<EpisodeGroup> episodeGroups;
    private PlaylistAdapter playlistAdapter;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private RecyclerView playlistView;
    private RecyclerView.LayoutManager playlistLayoutManager;
    private ProgressBar playlistProgress;
    private RelativeLayout videoInfoLayout;
    private LinearLayout mainInfoPanel, playlistPanel, episodePanel;
    private FontTextView playlistTitleView, episodeTitleView;
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;
    /**
     * Kept in step with the player's fullscreen events so showSourceResult can re-enter fullscreen
     * when the next episode's sources arrive.
     */
    private boolean fullscreen = false;
    /**
     * Set only by the option sheet's switch and not persisted; playNextIfAuto reads it when an
     * episode finishes.
     */
    private boolean autoPlay = false;
    private String selectedQuality;
    private ArrayList<String> serverNames;
    /**
     * Position in serverNames and, as a string such as "2", the key into serverEpisodeMap.
     */
    private int serverIndex;
    private Episode currentEpisode;
    private String animeUrl, animeLink;
    private boolean resumeFromSaved = false;
    /**
     * Saved resume point from the history store; showResumeDialog reads getProgress as the group
     * index, getTotal as the episode index and getSize as the position in milliseconds.
     */
    private DownloadProgress resumeInfo;
    private AnimeDatabase historyStore;
    /**
     * Watched keys mapped to themselves, seeded from the history store and handed to
     * EpisodeAdapter; new marks are added here and pushed to the adapter again.
     */
    private HashMap<String, String> watchedMarks;
    private ArrayList<Episode> serverEpisodes;
    /**
     * Episodes per server, keyed by the server's position as a string, so a server switch can
     * rebuild the lists without another network fetch.
     */
    private HashMap<String, ArrayList<Episode>> serverEpisodeMap;
    /**
     * The toast names the title currently open in this activity, read from videoInfo at receive
     * time, not from the finished download itself.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.download_video) + " " + videoInfo.getOriginalTitle() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Registered for ACTION_NOTIFICATION_CLICKED, so this toast appears when a download
     * notification is tapped.
     */
    BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + videoInfo.getOriginalTitle(), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Ad object loaded in onCreate and shown through its back-press hook in saveProgressAndExit
     * when SiteConfig.isEnabled is set.
     */
    private StartAppAd startAppAd = new StartAppAd(this);
    private LinearLayout adsBannerLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // bindViews has to run before initData: initData writes into the title views and starts
        // AnimePageLoader, whose onPreExecute touches progressBar, playlistProgress and
        // videoPlayer.
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_play_anime_top);

        bindViews();
        initData();
        setClickListeners();

        // A themeIndex of 1 selects the night colour resources. The quality and server dialogs make
        // the same check to pick the night dialog style.
        if (SiteConfig.themeIndex == 1) {
            infoPanel.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            mainInfoPanel.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistPanel.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodePanel.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
        }

        // Fills the banner container found in bindViews and starts loading the exit ad used by
        // saveProgressAndExit.
        AppUtils.showAdmobBanner(this, adsBannerLayout);
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The accelerometer feeds JZ's auto-fullscreen listener so turning the device can switch
        // fullscreen; onPause removes it again. Any exception here is swallowed.
        try {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            // Resumes the playback that onPause suspended with goOnPlayOnPause.
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {

        }
    }

    public void bindViews() {
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        titleView = (FontTextView) findViewById(R.id.tvTitleVideo);
        viewCountView = (FontTextView) findViewById(R.id.tvViewCount);
        moreButton = (FontTextView) findViewById(R.id.tvMore);
        chapterRecycler = (RecyclerView) findViewById(R.id.rvChapter);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        adsBannerLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);
        // The grid's column count is taken from SiteConfig.maxRetries.
        chapterLayoutManager = new GridLayoutManager(PlayAHiAActivity.this, SiteConfig.maxRetries);
        chapterRecycler.setLayoutManager(chapterLayoutManager);

        // No off-screen view cache, so every scrolled-in cell is bound again through the adapter.
        chapterRecycler.setItemViewCacheSize(0);
        chapterRecycler.setHasFixedSize(true);
        chapterRecycler.setNestedScrollingEnabled(false);

        infoPanel = (LinearLayout) findViewById(R.id.lnInfoMovie);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        movieTitleView = (FontTextView) findViewById(R.id.titleMovie);
        movieContentView = (FontTextView) findViewById(R.id.contentMovie);

        playerLoading = (LinearLayout) findViewById(R.id.lnLoadingPlayer);
        videoPlayer = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        // The player's bottom control bar starts hidden.
        videoPlayer.bottomContainer.setVisibility(View.GONE);
        // Display type 1 is used while not fullscreen; the fullscreen events and
        // onConfigurationChanged switch between 0 and 1.
        JZVideoPlayer.setVideoImageDisplayType(1);
        // Global, static hook for every player action; PlayerActionListener is an inner class
        // holding this activity, which is why onDestroy sets the hook back to null.
        JZVideoPlayer.setJzUserAction(new PlayerActionListener());

        playlistProgress = (ProgressBar) findViewById(R.id.pbLoadingPlaylist);
        playlistView = (RecyclerView) findViewById(R.id.rvPlaylist);
        // Horizontal row of group buttons, one per EpisodeGroup.
        playlistLayoutManager = new LinearLayoutManager(PlayAHiAActivity.this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);

        videoInfoLayout= (RelativeLayout) findViewById(R.id.video_info_layout);
        mainInfoPanel = (LinearLayout) findViewById(R.id.lnMainInfo);
        playlistPanel = (LinearLayout) findViewById(R.id.lnMainPlaylist);
        episodePanel = (LinearLayout) findViewById(R.id.lnMainEpisode);
        playlistTitleView = (FontTextView) findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = (FontTextView) findViewById(R.id.tvTitleEpisode);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Created here but only registered with the sensor in onResume.
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Stops sensor updates while the activity is not visible and suspends the player;
            // exceptions are ignored.
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        // Both receivers are assigned at declaration and registered in initData, so each is
        // unregistered once here.
        if (downloadCompleteReceiver != null)
            unregisterReceiver(downloadCompleteReceiver);
        if (downloadStartedReceiver != null)
            unregisterReceiver(downloadStartedReceiver);
        // Released first: releasing stores the position, which the clear below drops.
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null) {
            if (videoPlayer.getCurrentUrl() != null) {
                JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
            }
        }
        // Tears down the shared interstitial instance and, below, drops the static player hook
        // before the activity goes away.
        InterstitialManager.getInstance(this).destroyInterstitial();
        JZVideoPlayer.setJzUserAction(null);
        super.onDestroy();
    }

    @SuppressLint("UseSparseArrays")
    public void initData() {
        // The "video" extra carries the Movie whose title, year, thumbnail and description feed
        // the views, history keys and player thumbnail.
        videoInfo = (Movie) getIntent().getSerializableExtra("video");
        animeUrl = getIntent().getStringExtra("link");
        // Preferences file that startDownload reads "mode_download" from.
        prefs = getSharedPreferences("Anime365", 0);
        prefsEditor = prefs.edit();
        // Registered once per creation, matching the unregister calls in onDestroy.
        registerDownloadReceivers();
        qualityUrls = new LinkedHashMap<String, String>();
        historyStore = new AnimeDatabase(this);
        watchedMarks = new HashMap<String, String>();
        serverEpisodeMap = new HashMap<String, ArrayList<Episode>>();
        serverNames = new ArrayList<String>();
        serverEpisodes = new ArrayList<Episode>();
        chapterEpisodes = new ArrayList<Episode>();
        episodeGroups = new ArrayList<EpisodeGroup>();

        if (videoInfo != null) {
            titleView.setText(videoInfo.getOriginalTitle());
            viewCountView.setText(videoInfo.getYear());
            movieContentView.setText(videoInfo.getYear());
            movieTitleView.setText(videoInfo.getOriginalTitle());
            videoTitle = videoInfo.getOriginalTitle();
        }

        animeLink = getIntent().getStringExtra("link");
        // Loaded before the page loader starts so showPageResult can offer to resume from it.
        resumeInfo = historyStore.getEpisodeRecent(animeLink);
        // THREAD_POOL_EXECUTOR lets this task run beside the other AsyncTasks here instead of
        // waiting on the default serial executor.
        new AnimePageLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, animeUrl);
    }

    public void setClickListeners() {
        moreButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * Records one episode as watched off the UI thread, then updates the grid's marks, selection
     * and the title on the UI thread. The index field shadows the activity's episodeIndex, so the
     * key uses the index given at construction, while the group part is read from
     * episodeGroupIndex when the task runs.
     */
    class EpisodeWatchTask extends AsyncTask<Void, Void, Void> {
        private Episode episode;
        private int episodeIndex;
        private String watchedKey;

        public EpisodeWatchTask(Episode ep, int index) {
            this.episode = ep;
            this.episodeIndex = index;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return markEpisodeWatched(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            showWatchedResult(result);
        }

        /**
         * The history is keyed per title by the Movie's thumbnail value; nothing is written when
         * videoInfo or that value is null, or when the key is already stored.
         */
        protected Void markEpisodeWatched(Void... voids) {
            // Mark episode as watched
            if (videoInfo != null && videoInfo.getThumbnail() != null) {
                if (!historyStore.hasChapterHistory(videoInfo.getThumbnail(), episodeGroupIndex + "-" + episodeIndex)) {
                    historyStore.addChapterHistory(videoInfo.getThumbnail(), episodeGroupIndex + "-" + episodeIndex);
                    // Set only when a new history row was written, which is how showWatchedResult
                    // tells a fresh mark from one already shown.
                    watchedKey = episodeGroupIndex + "-" + episodeIndex;
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread. The selection and the title change on every call, even when no
         * new mark was written.
         */
        protected void showWatchedResult(Void result) {
            super.onPostExecute(result);
            if (watchedKey != null) {
                watchedMarks.put(watchedKey, watchedKey);
                chapterAdapter.setWatchedMarks(watchedMarks);
            }

            chapterAdapter.setSelectedPosition(this.episodeIndex);
            // For episode title "12" this reads as the localized episode word, a space, then "12".
            String title = getResources().getString(R.string.episode) + " " + this.episode.getTitle();
            titleView.setText(title);
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the current video and drops the player's own saved position for its URL before
     * switching. currentEpisode must be set before VideoSourceLoader starts, since
     * loadVideoSources reads that field and not the id passed to the task. The watch task and the
     * source load then run in parallel.
     */
    private void playEpisode(Episode ep, int episodeIndex) {
        // Used by startDownload to name the file, e.g. the localized episode word, "-" and the
        // episode title.
        episodeLabel = getResources().getString(R.string.episode) + "-" + ep.getTitle(); // Update episode label
        JZVideoPlayer.releaseAllVideos();

        if (videoPlayer != null) {
            if (videoPlayer.getCurrentUrl() != null) {
                JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
            }
        }

        this.episodeIndex = episodeIndex;
        // The episode comes from the grid, so the playing group becomes the group currently shown.
        this.playingGroupIndex = episodeGroupIndex;
        this.currentEpisode = ep;
        // Emptied so the quality dialog shows no stale entries until loadVideoSources puts in the
        // new map.
        this.qualityUrls.clear();
        new EpisodeWatchTask(ep, episodeIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ep.getId());
    }

    /**
     * Lists the quality labels in map order with the active one preselected. The map is empty only
     * between a clear and the next loadVideoSources, and then a toast is shown instead.
     */
    private void showQualityDialog() {
        if (qualityUrls.size() > 0) {
            final CharSequence[] qualities = new CharSequence[qualityUrls.size()];
            int qualityCount = 0;
            for (String title : qualityUrls.keySet()) {
                qualities[qualityCount] = title;
                qualityCount++;
            }

            // The plain builder is always made; the night theme swaps in a builder using the night
            // dialog style.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog.Builder builder1;
            if (SiteConfig.themeIndex == 1) {
                builder1 = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            } else {
                builder1 = builder;
            }

            builder1.setTitle(R.string.select_quality)
                    .setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            try {
                                // Choosing the already active entry only closes the dialog.
                                if (qualityIndex != which) {
                                    qualityIndex = which;
                                    selectedQuality = qualities[which].toString();
                                    // Switches the player to the URL at the new index while
                                    // keeping the current playback position.
                                    videoPlayer.onStatePreparingChangingUrl(qualityIndex, videoPlayer.getCurrentPositionWhenPlaying());
                                }
                            } catch (Exception e) {
                                Log.e("DATOTA", "ERROR: " + e.toString() );
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            Toast.makeText(PlayAHiAActivity.this, R.string.no_quality, Toast.LENGTH_SHORT).show(); // Show error message
        }
    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true, the back press ends here: no progress is saved and
        // the activity stays open.
        if (JZVideoPlayer.backPress()) {
            return;
        }

        // Reached only when the player did not consume the press; saves the resume point and
        // closes the activity.
        saveProgressAndExit();
    }

    /**
     * The more button opens the info panel and the close icon hides it again.
     */
    @Override
    public void onClick(View view) {
        if (view == moreButton) {
            infoPanel.setVisibility(View.VISIBLE);
        } else if (view == closeButton) {
            infoPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Receives every user action from the player. Standard actions other than fullscreen and
     * completion are ignored, while numeric codes without named constants are forwarded to the
     * activity's controls.
     */
    class PlayerActionListener implements JZUserAction {
        @Override
        public void onEvent(int action, Object url, int position, Object... objects) {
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

                case ON_ENTER_FULLSCREEN:
                    // Fullscreen uses display type 0, and leaving it restores type 1.
                    fullscreen = true;
                    JZVideoPlayer.setVideoImageDisplayType(0);
                    break;
                case ON_QUIT_FULLSCREEN:
                    fullscreen = false;
                    JZVideoPlayer.setVideoImageDisplayType(1);
                    // Sets FULLSCREEN_ORIENTATION to the sensor, the value toggleScreenLock tests for, before
                    // passing it to JZUtils.setRequestedOrientation.
                    MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    JZUtils.setRequestedOrientation(PlayAHiAActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
                    break;
                case ON_AUTO_COMPLETE:
                    // Advances only when autoPlay is on.
                    playNextIfAuto();
                    break;
                // Codes 13 to 19 each just call the method below them: 13 next, 14 previous, 16
                // forward 10 s, 15 back 10 s, 18 options, 19 save and exit, 17 screen lock.
                case 13:
                    playNextEpisode();
                    break;
                case 14:
                    playPreviousEpisode();
                    break;
                case 16:
                    seekForward();
                    break;
                case 15:
                    seekBackward();
                    break;
                case 18:
                   showOptionsSheet();
                    break;
                case 19:
                    saveProgressAndExit();
                    break;
                case 17:
                    toggleScreenLock();
                    break;
            }
        }
    }

    /**
     * Moves only within the current group, chapterEpisodes. With a group of 100 and episodeIndex
     * 99 it shows the chap_last toast rather than moving on to the next group; an empty list does
     * nothing.
     */
    private void playNextEpisode() {
        if (chapterEpisodes != null && chapterEpisodes.size() > 0) {
            if (episodeIndex < chapterEpisodes.size() - 1) {
                episodeIndex++;
                playEpisode(chapterEpisodes.get(episodeIndex), episodeIndex);
            } else {
                Toast.makeText(PlayAHiAActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * At index 0 of the current group it shows chap_begin; the index is lowered before
     * playEpisode, which stores it again.
     */
    private void playPreviousEpisode() {
        if (chapterEpisodes != null && chapterEpisodes.size() > 0) {
            if (episodeIndex > 0) {
                episodeIndex--;
                playEpisode(chapterEpisodes.get(episodeIndex), episodeIndex);
            } else {
                Toast.makeText(PlayAHiAActivity.this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Grid tap: the index is the position within the currently shown group.
     */
    @Override
    public void onItemClick(Episode episode, int episodeIndex) {
        playEpisode(episode, episodeIndex);
    }

    /**
     * Builds an email carrying the episode index, group index, title and source name, and lets the
     * user choose an app. Without any app that handles it, the caught ActivityNotFoundException
     * turns into the device_not_email toast.
     */
    private void sendBrokenReport() {
        try {
            String msg = "Báo cáo tập phim bị hỏng: \nTập " + episodeIndex + " | " + episodeGroupIndex + " trong phim " + videoInfo.getOriginalTitle() + " tại " + videoInfo.getSource().name();
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL  , new String[]{ "support@app.example" });
            email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            email.putExtra(Intent.EXTRA_TEXT   , msg);
            startActivity(Intent.createChooser(email, "Báo link hỏng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(PlayAHiAActivity.this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Jumps 10 000 ms ahead, clamped to the duration, then sets both progress bars in percent. For
     * 50 000 ms of 120 000 the target is 60 000 and progress (60 000 × 100) / 120 000 = 50. The
     * long arithmetic keeps the product from overflowing, and a duration of 0 is replaced by 1
     * before dividing.
     */
    private void seekForward() {
        try {
            if (videoPlayer != null) {
                if (JZMediaManager.jzMediaManager != null) {
                    long currentPosition = JZMediaManager.getCurrentPosition() + 10000; // milliseconds
                    if (currentPosition >= JZMediaManager.getDuration())
                        currentPosition = JZMediaManager.getDuration();
                    JZMediaManager.seekTo(currentPosition);

                    // Update the progress bar
                    long duration = JZMediaManager.getDuration();
                    if (duration == 0)
                        duration = 1;

                    int progress = (int) ((currentPosition * 100) / duration);
                    videoPlayer.progressBar.setProgress(progress);
                    videoPlayer.bottomProgressBar.setProgress(progress);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Mirrors seekForward: 10 000 ms back, clamped at 0, so 4 000 becomes −6 000 and then 0,
     * giving progress 0.
     */
    private void seekBackward() {
        try {
            if (videoPlayer != null) {
                if (JZMediaManager.jzMediaManager != null) {
                    long currentPosition = JZMediaManager.getCurrentPosition() - 10000; // milliseconds

                    if (currentPosition < 0)
                        currentPosition = 0;

                    JZMediaManager.seekTo(currentPosition);

                    // Update the progress bar
                    long duration = JZMediaManager.getDuration();
                    if (duration == 0)
                        duration = 1;

                    int progress = (int) ((currentPosition * 100) / duration);
                    videoPlayer.progressBar.setProgress(progress);
                    videoPlayer.bottomProgressBar.setProgress(progress);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Lists the scraped server names with the active one preselected. Picking another server
     * empties every episode list and the sources, refreshes both adapters so the UI clears, and
     * rebuilds from serverEpisodeMap without a network call; the current video keeps playing until
     * a new episode is chosen.
     */
    private void showServerDialog() {
        if (serverNames.size() > 0) {
            final CharSequence[] servers = new CharSequence[serverNames.size()];
            for (int i = 0; i < serverNames.size(); i++) { servers[i] = serverNames.get(i); }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog.Builder builder1;
            if (SiteConfig.themeIndex == 1) {
                builder1 = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            } else {
                builder1 = builder;
            }

            builder1.setTitle(R.string.select_server)
                    .setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (serverIndex != which) {
                                serverIndex = which;
                                // The new server's groups start again at 0, so the grid and
                                // playlist selections are reset to match.
                                episodeGroupIndex = 0;
                                chapterAdapter.setGroupIndex(episodeGroupIndex);
                                playlistAdapter.setSelectedPosition(episodeGroupIndex);
                                serverEpisodes.clear();
                                episodeGroups.clear();
                                chapterEpisodes.clear();
                                qualityUrls.clear();
                                chapterAdapter.notifyDataSetChanged();
                                playlistAdapter.notifyDataSetChanged();
                                // EpisodeListLoader appends with addAll, so the clears above have
                                // to come first.
                                new EpisodeListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                Toast.makeText(PlayAHiAActivity.this, "Bạn vừa chuyển máy chủ khác. Vui lòng chọn lại tập để xem tại máy chủ này.", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            Toast.makeText(PlayAHiAActivity.this, "Không tìm thấy máy chủ nào khác", Toast.LENGTH_SHORT).show();
        }
    }

    private void registerDownloadReceivers() {
        // Kept for startDownload's DownloadManager mode; the receivers below stay registered until
        // onDestroy.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadStartedReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Needs a current player URL. From API 23 WRITE_EXTERNAL_STORAGE is a runtime permission: if
     * it is missing, request code 1 is sent and onRequestPermissionsResult starts the download
     * once granted. Any exception ends in the not_download_anime toast.
     */
    private void requestDownload() {
        try {
            if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
                if (Build.VERSION.SDK_INT >= 23) {
                    String[] PERMISSIONS = {
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                    if (!AppUtils.hasPermissions(this, PERMISSIONS)) {
                        // Use request permission
                        ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                    } else {
                        // Start download provider
                        startDownload();
                    }
                } else {
                    // Start download provider
                    startDownload();
                }
            } else {
                Toast.makeText(PlayAHiAActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(PlayAHiAActivity.this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Names the file from videoTitle and episodeLabel. Mode 0 from the "mode_download" preference,
     * also the default, hands the URL to DownloadManager; any other value runs a DownloadTask and
     * registers it in AppUtils.queue.
     */
    private void startDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            String title =  videoTitle + "_" + episodeLabel;
            int downloadMode = prefs.getInt("mode_download", 0);

            if (downloadMode == 0) {
                // Init download mode
                Uri uri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Wi-Fi or mobile data but not roaming; the notification stays visible after
                // completion, and the file is offered to the media scanner.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(getResources().getString(R.string.downloading) + " " + title)
                        .setDescription(videoInfo.getYear())
                        .setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirectory, "/Anime 365/" + title.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(request);
            } else {
                // Alternative download mode
                downloadCounter = ++PlayAVSActivity.downloadRequestCode;
                // The id comes from the counter AVS and TOPHD share, so every DownloadTask of
                // these players gets a distinct id, starting at 9001. The same id is stored with
                // the task in AppUtils.queue.
                DownloadTask NewTask = new DownloadTask(this, downloadCounter, title, videoPlayer.getCurrentUrl().toString());
                NewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.queue.add(new DownloadEntry(NewTask, downloadCounter));
            }

            Toast.makeText(PlayAHiAActivity.this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(PlayAHiAActivity.this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Playlist-row callback with a group position. Positions out of range or equal to the shown
     * group are ignored; otherwise only the grid switches, while playingGroupIndex and playback
     * stay as they are.
     */
    @Override
    public void onSeek(int position) {
        if (episodeGroups.size() > position) {
            if (episodeGroupIndex != position) {
                episodeGroupIndex = position;
                new EpisodeGroupSwitchTask(episodeGroupIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Request code 1 comes from requestDownload; an empty result array means the request was
     * cancelled and counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   startDownload();
                } else {
                    Toast.makeText(PlayAHiAActivity.this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Flips FULLSCREEN_ORIENTATION between sensor and locked, announces the new state, and applies
     * it to the activity. Exceptions are ignored.
     */
    private void toggleScreenLock() {
        try {
            if (videoPlayer != null) {
                // Each press toggles between the sensor and holding the current orientation.
                MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(PlayAHiAActivity.this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PlayAHiAActivity.this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                JZUtils.setRequestedOrientation(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception e) {}
    }

    /**
     * Rebuilds groups and the chapter list from serverEpisodeMap for serverIndex. doInBackground
     * does nothing, so all the work happens in onPostExecute on the UI thread; the caller must
     * clear the lists first.
     */
    class EpisodeListLoader extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showEpisodeResult(buildEpisodeGroups());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Splits the server's episodes into groups of 100. For 250 episodes, quotient 2 and
         * remainder 50 give groups 0–99, 100–199 and 200–249, each named with its first and last
         * titles. For exactly 200 there are two groups, and for 80 a single group is made from
         * serverEpisodes. Exceptions are printed and still return true.
         */
        protected Boolean buildEpisodeGroups(Integer... params) {
            try {
                // Collect all episodes
                if (serverEpisodeMap.containsKey("" + serverIndex)) {
                    // Keys are server positions as strings ("0", "1", …) and exist only for
                    // servers that had at least one episode, so the key itself is checked. A
                    // server without one leaves all lists empty, which showEpisodeResult
                    // reports with the no_found_episode toast.
                    ArrayList<Episode> serverList = serverEpisodeMap.get("" + serverIndex);
                    serverEpisodes.addAll(serverList);

                     // Split into groups
                    if (serverEpisodes.size() > 0) {
                        int chapCount = 100;
                        int quotient = serverEpisodes.size() / chapCount;
                        int remainder = serverEpisodes.size() % chapCount;
                        int start_index = 0;

                        if (quotient > 0) {
                            // Add group
                            for (int i = 1; i <= quotient; i++) {
                                EpisodeGroup group = new EpisodeGroup();
                                ArrayList<Episode> groupEpisodes = new ArrayList<Episode>();
                                for (int j = start_index; j < i * chapCount; j++) {
                                    groupEpisodes.add(serverEpisodes.get(j));
                                }

                                if (groupEpisodes.size() > 0) {
                                    group.setEpisodes(groupEpisodes);
                                    group.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getTitle() + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getTitle());
                                    episodeGroups.add(group);
                                }
                                start_index = i * chapCount;
                            }

                            // Remainder is not empty?
                            if (remainder > 0) {
                                EpisodeGroup group = new EpisodeGroup();
                                ArrayList<Episode> groupEpisodes = new ArrayList<Episode>();
                                for (int j = start_index; j < serverEpisodes.size(); j++) {
                                    groupEpisodes.add(serverEpisodes.get(j));
                                }

                                if (groupEpisodes.size() > 0) {
                                    group.setEpisodes(groupEpisodes);
                                    group.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getTitle() + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getTitle());
                                    episodeGroups.add(group);
                                }
                            }
                        } else {
                            // There is only one group
                            EpisodeGroup group = new EpisodeGroup();
                            group.setEpisodes(serverEpisodes);
                            group.setName(getResources().getString(R.string.episode) + " " + serverEpisodes.get(0).getTitle() + " - " + serverEpisodes.get(serverEpisodes.size() -1).getTitle());
                            episodeGroups.add(group);
                        }

                        // Set current playlist
                        if (episodeGroups.size() > 0) {
                            ArrayList<Episode> chapters = episodeGroups.get(0).getEpisodes();
                            chapterEpisodes.addAll(chapters);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        /**
         * The adapters were first built in showPageResult over these same list objects, so a
         * notify is enough when they exist; they are created here only if that never happened.
         */
        protected void showEpisodeResult(Boolean result) {
            super.onPostExecute(result);

            if (serverEpisodes.size() <= 0) {
                Toast.makeText(PlayAHiAActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show(); // Notify error
            }

            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            } else {
                playlistAdapter = new PlaylistAdapter(PlayAHiAActivity.this, episodeGroups, PlayAHiAActivity.this);
                playlistView.setAdapter(playlistAdapter);
            }

            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            } else {
                chapterAdapter = new EpisodeAdapter(PlayAHiAActivity.this, chapterEpisodes, PlayAHiAActivity.this, watchedMarks);
                chapterRecycler.setAdapter(chapterAdapter);
            }

            progressBar.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a different group in the grid. loadEpisodeGroup runs on the UI thread from
     * onPostExecute and uses playlistAdapter and chapterAdapter without null checks, so it must
     * run after showPageResult has created them.
     */
    class EpisodeGroupSwitchTask extends AsyncTask<Void, Void, Void> {
        private int groupIndex;

        public EpisodeGroupSwitchTask(int index) {
            this.groupIndex = index;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showGroupResult(loadEpisodeGroup());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected Void loadEpisodeGroup(Void... voids) {
            chapterEpisodes.clear();
            playlistAdapter.setSelectedPosition(this.groupIndex);
            // Replaces the grid's contents with the group captured at construction, for example
            // index 2 gives episodes 200 onward.
            ArrayList<Episode> eps = episodeGroups.get(this.groupIndex).getEpisodes();
            chapterEpisodes.addAll(eps);
            // Uses the activity's episodeGroupIndex, which both callers set to the same value
            // before starting this task.
            chapterAdapter.setGroupIndex(episodeGroupIndex);
            return null;
        }

        protected void showGroupResult(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }

            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * First load of the title: clears every list, reloads watched marks, scrapes the page and
     * builds groups on a background thread, then creates the adapters and starts playback on the
     * UI thread.
     */
    class AnimePageLoader extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return loadAnimePage(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showPageResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            playlistProgress.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        /**
         * Returns false only when there is no network; an exception is printed and still returns
         * true, leaving whatever lists were filled.
         */
        protected Boolean loadAnimePage(String... params) {
            try {
                // Clear existing episode and group
                serverEpisodes.clear();
                chapterEpisodes.clear();
                episodeGroups.clear();

                // Reset episodes on others servers
                watchedMarks.clear();
                serverEpisodeMap.clear();
                serverNames.clear();

                // Watched history is stored per title under the Movie's thumbnail value.
                if (videoInfo != null && videoInfo.getThumbnail() != null) {
                    // Reset history episodes
                    HashMap<String, String> mapData = historyStore.getChapterHistory(videoInfo.getThumbnail());
                    watchedMarks.putAll(mapData);
                }

                if (AppUtils.isNetworkAvailable(PlayAHiAActivity.this)) {
                    String episodeUrl = params[0];
                    loadEpisodeList(episodeUrl); // Start load episode

                    // Setup episode group
                    if (serverEpisodes != null && serverEpisodes.size() > 0) {
                        // First episode of the chosen server; showResumeDialog and its cancel path
                        // play it when no resume is taken.
                        currentEpisode = serverEpisodes.get(0);
                        // Same grouping by 100 as buildEpisodeGroups, e.g. 150 episodes give
                        // groups 0–99 and 100–149.
                        int quotient = serverEpisodes.size() / 100;
                        int remainder = serverEpisodes.size() % 100;
                        int start_index = 0;

                        if (quotient > 0) {
                            // Add group
                            for (int i = 1; i <= quotient; i++) {
                                EpisodeGroup group = new EpisodeGroup();
                                ArrayList<Episode> groupEpisodes = new ArrayList<Episode>();
                                for (int j = start_index; j < i * 100; j++) {
                                    groupEpisodes.add(serverEpisodes.get(j));
                                }

                                if (groupEpisodes.size() > 0) {
                                    group.setEpisodes(groupEpisodes);
                                    group.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getTitle() + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getTitle());
                                    episodeGroups.add(group);
                                }

                                start_index = i * 100;
                            }

                            // Remainder is not empty?
                            if (remainder > 0) {
                                EpisodeGroup group = new EpisodeGroup();
                                ArrayList<Episode> groupEpisodes = new ArrayList<Episode>();
                                for (int j = start_index; j < serverEpisodes.size(); j++) {
                                    groupEpisodes.add(serverEpisodes.get(j));
                                }

                                if (groupEpisodes.size() > 0) {
                                    group.setEpisodes(groupEpisodes);
                                    group.setName(getResources().getString(R.string.episode) + " " + groupEpisodes.get(0).getTitle() + " - " + groupEpisodes.get(groupEpisodes.size() - 1).getTitle());
                                    episodeGroups.add(group);
                                }
                            }
                        } else {
                            // There is only one group
                            EpisodeGroup group = new EpisodeGroup();
                            group.setEpisodes(serverEpisodes);
                            group.setName(getResources().getString(R.string.episode) + " " + serverEpisodes.get(0).getTitle() + " - " + serverEpisodes.get(serverEpisodes.size() -1).getTitle());
                            episodeGroups.add(group);
                        }

                        // Set current playlist
                        if (episodeGroups.size() > 0) {
                            ArrayList<Episode> chapters = episodeGroups.get(0).getEpisodes();
                            chapterEpisodes.addAll(chapters);

                            // Mark begin episode as watched
                            if (!historyStore.hasChapterHistory(videoInfo.getThumbnail(), episodeGroupIndex + "-" + episodeIndex)) {
                                historyStore.addChapterHistory(videoInfo.getThumbnail(), episodeGroupIndex + "-" + episodeIndex);
                                // Add local watch map data
                                watchedMarks.put(episodeGroupIndex + "-" + episodeIndex, episodeGroupIndex + "-" + episodeIndex);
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
         * Builds fresh adapters over the shared lists. A null currentEpisode means no server had
         * an episode, and the episode_broken toast replaces playback; otherwise showResumeDialog
         * starts a VideoSourceLoader in every branch.
         */
        protected void showPageResult(Boolean result) {
            super.onPostExecute(result);
            if (!result) { Toast.makeText(PlayAHiAActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show(); } // Notify error

            playlistAdapter = new PlaylistAdapter(PlayAHiAActivity.this, episodeGroups, PlayAHiAActivity.this);
            playlistView.setAdapter(playlistAdapter);

            chapterAdapter = new EpisodeAdapter(PlayAHiAActivity.this, chapterEpisodes, PlayAHiAActivity.this, watchedMarks);
            chapterRecycler.setAdapter(chapterAdapter);

            progressBar.setVisibility(View.GONE);
            playlistProgress.setVisibility(View.GONE);

            // Start player for first time and resume saved position if needed
            if (currentEpisode != null) {
                episodeLabel = getResources().getString(R.string.episode) + "-" + currentEpisode.getTitle();
                showResumeDialog();
            } else {
                Toast.makeText(PlayAHiAActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show(); // Notify error
            }
        }
    }

    /**
     * Fetches the sources for currentEpisode in the background and then sets up and starts the
     * player on the UI thread.
     */
    class VideoSourceLoader extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return loadVideoSource(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showSourceResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            playerLoading.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        /**
         * The passed parameters are not read; loadVideoSources works from currentEpisode. It
         * returns false only without a network connection.
         */
        protected Boolean loadVideoSource(String... params) {
            try {
                if (AppUtils.isNetworkAvailable(PlayAHiAActivity.this)) {
                    loadVideoSources(); // Start load video sources
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        protected void showSourceResult(Boolean result) {
            super.onPostExecute(result);
            if (!result) { Toast.makeText(PlayAHiAActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show(); } // Notify error

            // Then, get intial video sources
            String title;
            // The guard covers a grid left shorter than episodeIndex, for example right after a
            // server switch emptied it; then only the anime title is shown.
            if (chapterEpisodes.size() > episodeIndex) {
                title = videoInfo.getOriginalTitle() + " - Tập " + chapterEpisodes.get(episodeIndex).getTitle();
            } else {
                title = videoInfo.getOriginalTitle();
            }

            videoPlayer.setVisibility(View.VISIBLE);
            // Clears the progress and time left from the previous episode before the new source is
            // set up.
            videoPlayer.resetProgressAndTime();

            // Check if is resume from saved
            if (resumeFromSaved) {
                // One-shot flag, set only by the resume dialog's watch button. Clearing it here
                // means every later episode load assigns 0 to seekToInAdvance instead of the saved
                // resumeInfo.getSize() value.
                resumeFromSaved = false;
                videoPlayer.seekToInAdvance = resumeInfo.getSize();
            } else {
                videoPlayer.seekToInAdvance = 0;
            }

            // qualityIndex was reset to 0 in loadVideoSources, so setUp begins with the first
            // entry of qualityUrls.
            // A copy: setUp skips a map that gives the URL it already holds, as the refilled field would.
            videoPlayer.setUp(new Object[]{new LinkedHashMap<>(qualityUrls)}, qualityIndex, 0, title);
            JZVideoPlayer.setVideoImageDisplayType(1);
            videoPlayer.startVideo();

            // Set video thumb
            if (!AppUtils.isNullOrEmpty(videoInfo.getDescription()))
                Picasso.get().load(videoInfo.getDescription()).fit().centerCrop().into(videoPlayer.thumbImageView); // Load image on thumb
            else
                videoPlayer.thumbImageView.setImageResource(R.drawable.img_default);

            // Launch with fullscreen mode
            if (fullscreen) {
                videoPlayer.onEvent(JZUserAction.ON_ENTER_FULLSCREEN);
                videoPlayer.startWindowFullscreen();
            }

            playerLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the page with Jsoup. Each "#serverlist .server" element adds its ".label" text
     * without colons to serverNames, and its "ul.episodelist li a" links become episodes with href
     * as id and link text as title. The server with the most episodes becomes the default; with
     * counts 3, 12 and 12 server 1 wins, because only a strictly larger count replaces it.
     */
    private void loadEpisodeList(String episodeUrl) {
        // Fetch the HTML code for Jsoup
        try {
            org.jsoup.nodes.Document doc = Jsoup.connect(episodeUrl).get();
            Elements serverElements = doc.select("#serverlist .server"); // Get elements
            int maxServerEps = 0;
            int popularServer = 0;

            for (int i = 0; i < serverElements.size(); i++) {
                // Get server name
                String serverName = serverElements.get(i).selectFirst(".label").text().replace(":", "");
                // Names are added even for servers without episodes, so the dialog position i
                // always matches map key i.
                serverNames.add(serverName);
                Elements epElements = serverElements.get(i).select("ul.episodelist li"); // Get episode list
                ArrayList<Episode> episodeList = new ArrayList<Episode>();

                // Loop over filtered elements
                for (Element element : epElements) {
                    // Get link element
                    Element link = element.selectFirst("a");
                    if (link != null) {
                        // Retrieve episode information
                        Episode episode = new Episode();
                        episode.setId(link.attr("href")); // Get video link
                        episode.setTitle(link.text()); // Get video number
                        episodeList.add(episode);
                    }
                }

                if (episodeList.size() > maxServerEps) {
                    maxServerEps = episodeList.size();
                    popularServer = i;
                }

                // Servers without episodes get no map key, which is why callers check containsKey
                // before reading.
                if (episodeList.size() > 0) {
                    // Add local server episodes
                    serverEpisodeMap.put(String.valueOf(i), episodeList);
                }
            }

            // Get default server episode
            if (serverEpisodeMap.containsKey(String.valueOf(popularServer))) {
                serverEpisodes.addAll(serverEpisodeMap.get(String.valueOf(popularServer)));
                serverIndex = popularServer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the episode page and, when it mentions ".mp4", cuts the text from 9 characters past
     * the start of "sources:" to just past the "]" before ",tracks", then parses it as a JSON
     * array. Each object's "label" maps to its "file" URL. A repeated label keeps its first
     * position but takes the later URL, as LinkedHashMap.put does.
     */
    private void loadVideoSources() {
        // Collect into a new map
        LinkedHashMap<String, String> urls = new LinkedHashMap<String, String>();

        // Use HttpHelper to fetch video url
        try {
            String html = HttpHelper.getInstance().getWithParams(this.currentEpisode.getId(), null, null); // Get html source
            if (!AppUtils.isNullOrEmpty(html) && html.contains(".mp4")) {
                // Parse video sources
                int startIndex = html.indexOf("sources:") + 8 + 1;
                int endIndex = html.indexOf("],tracks") + 1;
                String sources = html.substring(startIndex, endIndex);
                AppUtils.logError(sources);
                if (!AppUtils.isNullOrEmpty(sources) && sources.contains("[") && sources.contains("]")) {
                    JSONArray sourcesJson = new JSONArray(sources);
                    for (int i = 0; i < sourcesJson.length(); i++) {
                        JSONObject c = sourcesJson.getJSONObject(i);
                        String videoUrl = c.getString("file");
                        String videoQuality = c.getString("label");
                        AppUtils.logError(videoUrl);
                        urls.put(videoQuality, videoUrl);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DATVIT", "Exception: " + e.toString());
        }

        // Get initial video url
        qualityIndex = 0;
        selectedQuality = "Auto";
        if (urls.size() > 0) {
            for (String title : urls.keySet()) {
                if (title.contains("720")) {
                    selectedQuality = title;
                } else {
                    qualityIndex = 0;
                    selectedQuality = title;
                }
                break;
            }
        } else {
            // Without any source the map still gets one "Error" entry pointing at
            // AppConfig.getConfigQ(), so the player always receives a map with at least one entry.
            urls.put("Error", AppConfig.getConfigQ());
            selectedQuality = "Error";
        }
        // Runs on the background thread before onPostExecute, so showSourceResult sees the new
        // map.
        qualityUrls = urls;
    }

    /**
     * Called when playback completes: with autoPlay on, it moves to the next episode of the
     * current group, and at the group's end it shows chap_last.
     */
    private void playNextIfAuto() {
        if (autoPlay) {
            if (chapterEpisodes != null && chapterEpisodes.size() > 0) {
                if (episodeIndex < chapterEpisodes.size() - 1) {
                    episodeIndex++;
                    playEpisode(chapterEpisodes.get(episodeIndex), episodeIndex);
                } else {
                    Toast.makeText(PlayAHiAActivity.this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Bottom sheet showing the current quality and server, with "Auto" when unknown, an auto-play
     * switch that writes autoPlay at once, and rows that close the sheet before opening the
     * quality dialog, server dialog, broken-link report or download.
     */
    private void showOptionsSheet() {
        View view = getLayoutInflater().inflate(R.layout.dialog_option_player, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(PlayAHiAActivity.this);
        dialog.setContentView(view);
        LinearLayout quality = (LinearLayout) view.findViewById(R.id.lnQuality);
        LinearLayout server = (LinearLayout) view.findViewById(R.id.lnServer);
        LinearLayout download = (LinearLayout) view.findViewById(R.id.lnDownload);
        LinearLayout bug = (LinearLayout) view.findViewById(R.id.lnBug);
        Switch sAutoPlay = (Switch) view.findViewById(R.id.sAutoPlay);
        FontTextView tvServer = (FontTextView) view.findViewById(R.id.tvServer);
        FontTextView tvQuality = (FontTextView) view.findViewById(R.id.tvQuality);
        if (selectedQuality != null)
            tvQuality.setText(selectedQuality);
        else
            tvQuality.setText("Auto");
        // The size check covers a serverIndex with no name yet, for example before the page has
        // loaded.
        if (serverNames.size() > serverIndex)
            tvServer.setText(serverNames.get(serverIndex));
        else
            tvServer.setText("Auto");
        sAutoPlay.setChecked(autoPlay); // Get initial state
        sAutoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoPlay = isChecked;
            }
        });

        // Handling events
        quality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showQualityDialog();
            }
        });

        server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showServerDialog();
            }
        });

        bug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                sendBrokenReport();
            }
        });

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                requestDownload();
            }
        });

        // Match the sheet's peek height to its content
        final BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View) view.getParent());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The content height is only known once the sheet is laid out, so the peek height
                // is set when it shows, letting all options be visible without dragging.
                behavior.setPeekHeight(view.getHeight());
            }
        });

        dialog.show(); // Show dialog box
    }

    /**
     * Offers to resume only when the saved group and episode indexes still exist: for saved group
     * 1, episode 20 and 150 episodes, group 1 has 50 entries, so 20 is valid. Otherwise, or with
     * no saved entry, the first episode's sources load directly.
     */
    private void showResumeDialog() {
        if (resumeInfo != null) {
            if (resumeInfo.getProgress() < episodeGroups.size() && resumeInfo.getTotal() < episodeGroups.get(resumeInfo.getProgress()).getEpisodes().size()) {
                final Dialog dialog = new Dialog(PlayAHiAActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_episode_recent);
                FontTextView startButton = (FontTextView) dialog.findViewById(R.id.tvWatch);
                FontTextView cancelButton = (FontTextView) dialog.findViewById(R.id.tvCancel);
                FontTextView contentButton = (FontTextView) dialog.findViewById(R.id.tvContent);
                String episodeTitle = episodeGroups.get(resumeInfo.getProgress()).getEpisodes().get(resumeInfo.getTotal()).getTitle();
                // The saved position is shown through AppUtils.formatDuration after narrowing it
                // to int.
                contentButton.setText(Html.fromHtml("Bạn đang xem dở <font color='red'>tập " + episodeTitle + "</font> tại vị trí <font color='#2ad227'>" + AppUtils.formatDuration((int)resumeInfo.getSize()) + "</font>. Bạn có muốn xem tiếp không?"));
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Remove resume position
                        historyStore.removeEpisodeRecent(resumeInfo.getName());

                        // Start resume
                        resumeFromSaved = true;
                        // episodeGroupIndex must be set before the switch task runs, since that
                        // task reads it for the adapter's group index; currentEpisode must be set
                        // before VideoSourceLoader, which loads from that field.
                        episodeGroupIndex = resumeInfo.getProgress();
                        playingGroupIndex = episodeGroupIndex;
                        new EpisodeGroupSwitchTask(episodeGroupIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        episodeLabel = getResources().getString(R.string.episode) + "-" + episodeTitle;
                        episodeIndex = resumeInfo.getTotal();
                        currentEpisode = episodeGroups.get(resumeInfo.getProgress()).getEpisodes().get(resumeInfo.getTotal());
                        qualityUrls.clear();
                        new EpisodeWatchTask(episodeGroups.get(resumeInfo.getProgress()).getEpisodes().get(resumeInfo.getTotal()), episodeIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episodeGroups.get(resumeInfo.getProgress()).getEpisodes().get(resumeInfo.getTotal()).getId());
                    }
                });

                // Event cancel button
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Plays the server's first episode, set by the page loader, from the
                        // start.
                        new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getId());
                    }
                });

                dialog.show();
            } else {
                new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getId());
            }
        } else {
            new VideoSourceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getId());
        }
    }

    /**
     * Saves a resume point only for a valid playing group and episode and a position above 0 and
     * below the duration; a finished or unstarted video saves nothing and leaves any older entry.
     * For 125 000 ms into a 1 440 000 ms episode it stores (playingGroupIndex, episodeIndex, 125
     * 000), after removing the previous entry for this link.
     */
    private void saveProgressAndExit() {
        if (episodeGroups.size() > playingGroupIndex) {
            if (episodeGroups.get(playingGroupIndex).getEpisodes().size() > episodeIndex) {
                long currentPosition = 0;
                if (videoPlayer != null) {
                    currentPosition = videoPlayer.getCurrentPositionWhenPlaying();
                    if (currentPosition >= videoPlayer.getDuration()) {
                        currentPosition = 0;
                    }
                }

                if (currentPosition > 0) {
                    // Add resume position
                    historyStore.removeEpisodeRecent(animeLink);
                    historyStore.addEpisodeRecent(animeLink, playingGroupIndex, episodeIndex, currentPosition);
                }
            }
        }

        // Process when exit view
        if (videoPlayer != null) {
            // Drops the player's own stored position for this URL; resuming is handled by the
            // history store above.
            if (videoPlayer.getCurrentUrl() != null) {
                JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
            }
        }

        // The exit ad is shown only when SiteConfig.isEnabled is set, before the activity
        // finishes.
        if (SiteConfig.isEnabled)
            startAppAd.onBackPressed();

        finish(); // Finish current activity
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the orientation from the resources' configuration: landscape uses display type 1
        // and portrait type 0.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                JZVideoPlayer.setVideoImageDisplayType(1);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                JZVideoPlayer.setVideoImageDisplayType(0);
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the system bars again each time the window regains focus, for example after a
        // dialog or the bottom sheet closes.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        // Immersive sticky mode lets a swipe bring the bars back briefly, after which they hide
        // again on their own.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * PlaybackListener callbacks that do nothing here.
     */
    @Override
    public void onPlay() {

    }

    @Override
    public void onPause2() {

    }
}
