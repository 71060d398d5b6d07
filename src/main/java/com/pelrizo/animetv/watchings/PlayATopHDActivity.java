/*
 * Plays the episodes of one anime series. On creation it fetches the series page with Jsoup,
 * collects each server's episode list, picks the server with the most episodes, splits that
 * server's episodes into groups of up to 100 for a horizontal playlist, and shows the first group
 * in an episode grid. Choosing an episode posts that episode's ids to the site's ajax player
 * endpoint, cuts a JSON sources array out of the reply into a quality-label-to-URL map, and hands
 * that map to the JZ video player. The shared lists, indices and maps are changed by several
 * AsyncTasks, and LoadEpisodesTask and VideoSourceTask change them from background threads. On
 * exit the play position is written to AnimeDatabase so that the next visit can offer to resume.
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
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AnimeDatabase;
import unnamed.SiteConfig;
import unnamed.DownloadEntry;
import unnamed.DownloadProgress;
import unnamed.DownloadTask;
import unnamed.Episode;
import unnamed.EpisodeAdapter;
import unnamed.InterstitialManager;
import unnamed.ItemClickListener;
import unnamed.Movie;
import unnamed.HttpHelper;
import cn.jzvd.JZMediaManager;
import unnamed.EpisodeGroup;
import unnamed.PlaylistAdapter;
import unnamed.PlaybackListener;
import cn.jzvd.JZUserAction;
import cn.jzvd.JZUtils;
import unnamed.AppConfig;
import unnamed.AppUtils;

/**
 * Serves as the click listener for the info panel buttons and as the ItemClickListener for episode
 * taps, which arrive at onItemClick. onSeek takes its argument as a playlist group index. onPlay
 * and onPause2 have no body here.
 */
public class PlayATopHDActivity extends AppCompatActivity implements View.OnClickListener, ItemClickListener, PlaybackListener {

    private MyJZVideoPlayerStandard videoPlayer;
    private ProgressBar loadingBar;
    private FontTextView videoTitleView;
    private FontTextView viewCountView;
    private FontTextView moreButton;
    private RecyclerView chapterRecycler;
    private RecyclerView.LayoutManager chapterLayoutManager;
    /**
     * episodes holds every episode of the selected server in page order. currentEpisodes holds
     * only the group now shown in the grid, and episodeIndex indexes currentEpisodes, not
     * episodes.
     */
    private ArrayList<Episode> episodes;
    private ArrayList<Episode> currentEpisodes;
    private EpisodeAdapter episodeAdapter;
    private RelativeLayout videoInfoLayout;
    /**
     * pageUrl comes from the "link" extra. The same extra is read again into animeLink, which is
     * the key for resume records.
     */
    private String pageUrl;
    private Movie movie;
    private LinearLayout loadingPlayerLayout;

    private LinearLayout infoLayout;
    private ImageView closeButton;
    private FontTextView movieTitleView;
    private FontTextView movieContentView;
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener orientationListener;

    /**
     * Static, so its value outlives the activity. The in-app download path overwrites it with a
     * counter value before each download.
     */
    public static int downloadId = 9000;
    /**
     * qualityIndex is a position in qualityMap's key order. loadVideoUrls resets it to 0 each time
     * it loads sources, and the quality dialog changes it.
     */
    private int qualityIndex = 0;
    private int episodeIndex = 0;
    private String selectedQuality;
    /**
     * serverIndex indexes serverNames and, as a decimal string, keys serverEpisodes. parseServers
     * adds a name for every server, including servers with no episodes, so the two stay aligned.
     */
    private int serverIndex;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private DownloadManager downloadManager = null;
    /**
     * groupIndex is the group shown in the grid. playingGroup is the group of the episode that is
     * playing. They differ after the user browses another group without picking an episode.
     */
    private int groupIndex = 0;
    private int playingGroup = 0;

    private AnimeDatabase database;

    /**
     * Keys are server positions written as strings, for example "0" and "2". A server whose list
     * parsed empty gets no key.
     */
    private HashMap<String, ArrayList<Episode>> serverEpisodes;
    private ArrayList<String> serverNames;
    private String animeTitle = "";
    private String episodeLabel = "";
    private String animeLink;
    /**
     * In showResumeDialog, getProgress is read as the group index, getTotal as the episode index
     * within that group, and getSize as the position to seek to. It is null when there is no saved
     * record for animeLink.
     */
    private DownloadProgress recentProgress;
    private Episode currentEpisode;
    /**
     * Set by ON_ENTER_FULLSCREEN and cleared by ON_QUIT_FULLSCREEN in PlayerCallback.
     * VideoSourceTask reads it to decide whether a new episode opens in fullscreen.
     */
    private boolean restoreFullscreen = false;
    /**
     * Changed only by the switch in the options sheet and never stored, so every new activity
     * starts with auto-next off.
     */
    private boolean autoNextEnabled = false;
    /**
     * A one-shot flag set by the resume dialog. The next VideoSourceTask reads it, clears it, and
     * seeks to the saved position.
     */
    private boolean resumeFromHistory = false;
    private LinearLayout adsBannerLayout;

    /**
     * Registered for the DownloadManager completion broadcast in registerDownloadReceivers. It
     * does not read the download id from the intent, so its toast names this activity's movie for
     * whichever download the broadcast reports.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.download_video) + " " + movie.getOriginalTitle() + " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Listens for DownloadManager notification clicks and shows a "downloading" toast with the
     * movie title.
     */
    BroadcastReceiver downloadNotifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(R.string.downloading) + " " + movie.getOriginalTitle(), Toast.LENGTH_LONG).show();
        }
    };

    // playlist containment
    private RecyclerView playlistView;
    private ProgressBar playlistLoading;
    private RecyclerView.LayoutManager playlistLayoutManager;
    private PlaylistAdapter playlistAdapter;
    private ArrayList<EpisodeGroup> playlists;
    private LinearLayout infoMainLayout;
    private LinearLayout playlistLayout;
    private LinearLayout episodeLayout;
    private FontTextView playlistTitleView;
    private FontTextView episodeTitleView;
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * qualityMap maps quality labels to URLs in insertion order, and qualityIndex counts in that
     * order. playEpisode clears it, and loadVideoUrls replaces it with a new map object.
     */
    private LinkedHashMap<String, String> qualityMap;
    /**
     * historyMap holds a "group-index" key for each watched episode, with the same string as its
     * value. It is filled from the database by thumbnail and passed to EpisodeAdapter for its
     * watched marks.
     */
    private HashMap<String, String> historyMap;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_play_anime_top);

        // Views must be bound first, because loadIntentData writes titles into them and starts
        // LoadEpisodesTask, whose onPreExecute touches loadingBar, playlistLoading and
        // videoPlayer.
        initViews();

        loadIntentData();

        setListeners();

        // Runs after initViews, because it recolours the layouts and text views that initViews
        // looks up.
        applyNightMode();

        AppUtils.showAdmobBanner(this, adsBannerLayout);

        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }

    /**
     * A themeIndex of 1 selects the night colour set; any other value keeps the layout's colours.
     */
    private void applyNightMode() {
        if (SiteConfig.themeIndex == 1) {
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            infoMainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitleView.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registers the JZ auto-fullscreen listener on the accelerometer. It is unregistered
            // in onPause, so it listens only while the activity is in the foreground. Any
            // exception here is swallowed.
            Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(orientationListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            // Resumes playback that goOnPlayOnPause paused in onPause.
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception e) {
        }
    }

    public void initViews() {
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        videoTitleView = (FontTextView) findViewById(R.id.tvTitleVideo);
        viewCountView = (FontTextView) findViewById(R.id.tvViewCount);
        moreButton = (FontTextView) findViewById(R.id.tvMore);
        chapterRecycler = (RecyclerView) findViewById(R.id.rvChapter);
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        // The number of grid columns is taken from SiteConfig.maxRetries.
        chapterLayoutManager = new GridLayoutManager(this, SiteConfig.maxRetries);
        chapterRecycler.setLayoutManager(chapterLayoutManager);
        // With no view cache, an item scrolled back into view is rebound, so it shows the current
        // selection and watched marks.
        chapterRecycler.setItemViewCacheSize(0);
        chapterRecycler.setHasFixedSize(true);
        // Nested scrolling is off, so the grid does not scroll on its own inside its scrolling
        // parent.
        chapterRecycler.setNestedScrollingEnabled(false);

        infoLayout = (LinearLayout) findViewById(R.id.lnInfoMovie);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        movieTitleView = (FontTextView) findViewById(R.id.titleMovie);
        movieContentView = (FontTextView) findViewById(R.id.contentMovie);
        loadingPlayerLayout = (LinearLayout) findViewById(R.id.lnLoadingPlayer);
        videoPlayer = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
        videoPlayer.bottomContainer.setVisibility(View.GONE);
        // Display type 1 is the default here. Fullscreen events and orientation changes switch it
        // between 0 and 1.
        JZVideoPlayer.setVideoImageDisplayType(1);
        // Sends player events to PlayerCallback. This hook is static, so onDestroy sets it back to
        // null.
        JZVideoPlayer.setJzUserAction(new PlayerCallback());

        // playlist
        playlistLoading = (ProgressBar) findViewById(R.id.pbLoadingPlaylist);
        playlistView = (RecyclerView) findViewById(R.id.rvPlaylist);
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);

        // Looks up the same id a second time and assigns the same view again.
        videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
        infoMainLayout = (LinearLayout) findViewById(R.id.lnMainInfo);
        playlistLayout = (LinearLayout) findViewById(R.id.lnMainPlaylist);
        episodeLayout = (LinearLayout) findViewById(R.id.lnMainEpisode);
        playlistTitleView = (FontTextView) findViewById(R.id.tvTitlePlaylist);
        episodeTitleView = (FontTextView) findViewById(R.id.tvTitleEpisode);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Accelerometer readings go to this listener, which the JZ library uses to switch to
        // fullscreen when the device is turned.
        orientationListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            sensorManager.unregisterListener(orientationListener);
            // Passing a null URL makes the JZ library clear every saved position, not only the one
            // for the current video.
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Both receivers are registered once in onCreate through registerDownloadReceivers, and
        // these calls undo that.
        if (downloadCompleteReceiver != null) unregisterReceiver(downloadCompleteReceiver);
        if (downloadNotifyReceiver != null) unregisterReceiver(downloadNotifyReceiver);
        // Released first: releasing stores the position, which the clear below drops.
        JZVideoPlayer.releaseAllVideos();
        if (this.videoPlayer != null && this.videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, this.videoPlayer.getCurrentUrl().toString());
        }

        JZVideoPlayer.setJzUserAction(null);

        // Frees the interstitial held by the InterstitialManager instance for this context.
        InterstitialManager.getInstance(this).destroyInterstitial();

        super.onDestroy();
    }

    @SuppressLint("UseSparseArrays")
    public void loadIntentData() {
        // The "video" extra may be missing. Only the header text below checks it for null.
        movie = (Movie) getIntent().getSerializableExtra("video");
        pageUrl = getIntent().getStringExtra("link");

        // This preferences file holds "mode_download", which startDownload reads to choose the
        // download path.
        prefs = getSharedPreferences("Anime365", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        registerDownloadReceivers();

        // The collections are created before LoadEpisodesTask starts, because the task clears and
        // fills them on its worker thread.
        qualityMap = new LinkedHashMap<>();
        database = new AnimeDatabase(this);
        historyMap = new HashMap<>();
        serverEpisodes = new HashMap<>();
        serverNames = new ArrayList<>();
        episodes = new ArrayList<>();
        currentEpisodes = new ArrayList<>();
        playlists = new ArrayList<>();

        if (movie != null) {
            videoTitleView.setText(movie.getOriginalTitle());
            // The year is shown both in the view-count line and in the info panel's content text.
            viewCountView.setText(movie.getYear());
            movieContentView.setText(movie.getYear());
            movieTitleView.setText(movie.getOriginalTitle());
            animeTitle = movie.getOriginalTitle();
        }

        animeLink = getIntent().getStringExtra("link");
        // Looks up the saved resume point for this series. showResumeDialog uses it after the
        // episode list has loaded.
        recentProgress = database.getEpisodeRecent(animeLink);

        // Uses the thread pool executor, so this task can run alongside the other tasks instead of
        // queuing behind them.
        new LoadEpisodesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageUrl);
    }

    public void setListeners() {
        moreButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * Starts an episode from the grid or from next, previous or auto-next. It releases the current
     * video, records which group and index are now playing, and then starts two tasks in parallel:
     * EpisodeSelectTask updates watched marks and the selection, and VideoSourceTask fetches this
     * episode's sources.
     */
    private void playEpisode(Episode episode, int position) {
        episodeLabel = getResources().getString(R.string.episode) + "-" + episode.getTitle();
        // Releases before clearing, the same order as in onDestroy, so the position that releasing
        // saves is then dropped.
        JZVideoPlayer.releaseAllVideos();
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        episodeIndex = position;
        // From here on, the playing group is the group the grid shows.
        playingGroup = groupIndex;
        currentEpisode = episode;

        // Emptied so the quality dialog reports no qualities until loadVideoUrls installs the new
        // map.
        qualityMap.clear();
        new EpisodeSelectTask(episode, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The id argument is not read in VideoSourceTask. loadVideoUrls reads currentEpisode,
        // which is why currentEpisode is set above.
        new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode.getId());
    }

    private void showQualityDialog() {
        // Offers the quality labels of the current sources. An empty map shows a toast instead of
        // a dialog.
        if (qualityMap.size() > 0) {
            final CharSequence[] qualities = new CharSequence[qualityMap.size()];
            int index = 0;
            for (String quality : qualityMap.keySet()) {
                qualities[index] = quality;
                index++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // When themeIndex is 1, the dialog uses the night style, the same test as in
            // applyNightMode.
            if (SiteConfig.themeIndex == 1) builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            // The array follows qualityMap's insertion order, so which is the same index passed to
            // onStatePreparingChangingUrl. Picking the current entry does nothing.
            builder.setTitle(R.string.select_quality).setSingleChoiceItems(qualities, qualityIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (qualityIndex != which) {
                            qualityIndex = which;
                            // selectedQuality is the label that the options sheet shows.
                            selectedQuality = qualities[which].toString();
                            // The player switches to the URL at the new index and keeps the
                            // current position, so playback goes on from the same point.
                            videoPlayer.onStatePreparingChangingUrl(qualityIndex, videoPlayer.getCurrentPositionWhenPlaying());
                        }
                    } catch (Exception e) {
                        Log.e("DATOTA", "ERROR: " + e.toString());
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The JZ library takes the back press first, for example to leave fullscreen. Only when it
        // declines does the activity save history and close.
        if (JZVideoPlayer.backPress()) return;

        exitPlayer();
    }

    @Override
    public void onClick(View v) {
        // The more button shows the movie info panel, and the close icon inside that panel hides
        // it.
        if (v == moreButton) {
            infoLayout.setVisibility(View.VISIBLE);
        } else if (v == closeButton) {
            infoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a mail chooser with a prefilled report. The report contains episodeIndex, groupIndex
     * (the shown group, which can differ from playingGroup), the movie title and the name of the
     * movie's source. If no app can take the intent, a toast is shown.
     */
    private void reportBrokenEpisode() {
        try {
            String message = "B\u00e1o c\u00e1o t\u1eadp phim b\u1ecb h\u1ecfng: \nT\u1eadp " + episodeIndex + " | " + groupIndex + " trong phim " + movie.getOriginalTitle() + " t\u1ea1i " + movie.getSource().name();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(intent, "B\u00e1o link h\u1ecfng..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Steps within currentEpisodes only and never moves into the next group. For example, with 100
     * episodes in the group and episodeIndex 99, it only shows the last-episode toast.
     */
    private void playNextEpisode() {
        if (currentEpisodes != null && currentEpisodes.size() > 0) {
            if (episodeIndex < currentEpisodes.size() - 1) {
                int nextIndex = episodeIndex + 1;
                playEpisode(currentEpisodes.get(nextIndex), nextIndex);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * At index 0 it shows the first-episode toast and does not move to the previous group.
     */
    private void playPreviousEpisode() {
        if (currentEpisodes != null && currentEpisodes.size() > 0) {
            if (episodeIndex > 0) {
                int preIndex = episodeIndex - 1;
                playEpisode(currentEpisodes.get(preIndex), preIndex);
            } else {
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onItemClick(Episode episode, int position) {
        // Each tap on an episode in the grid restarts loading, even when the tapped episode is the
        // one already playing.
        playEpisode(episode, position);
    }

    private void seekForward() {
        try {
            if (videoPlayer != null && JZMediaManager.jzMediaManager != null) {
                long seekingPosition = JZMediaManager.getCurrentPosition();
                // This steps 10000 forward in JZMediaManager's position units, clamped to the
                // duration so the seek never passes the end.
                long newSeekingPosition = seekingPosition + 10000;
                if (newSeekingPosition >= JZMediaManager.getDuration()) newSeekingPosition = JZMediaManager.getDuration();
                JZMediaManager.seekTo(newSeekingPosition);
                long duration = JZMediaManager.getDuration();
                // A duration of 0 would divide by zero, so it becomes 1. For example, a position
                // of 95000 of 100000 becomes 105000, which is clamped to 100000, so both progress
                // bars show 100 percent.
                if (duration == 0) duration = 1;
                int percent = (int) (newSeekingPosition * 100 / duration);
                videoPlayer.bottomProgressBar.setProgress(percent);
                videoPlayer.progressBar.setProgress(percent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Steps 10000 back in the same units as seekForward and stops at 0. For example, 30000 of
     * 120000 becomes 20000, which is 16 percent after integer division. A position of 4000 becomes
     * 0.
     */
    private void seekBackward() {
        try {
            if (videoPlayer != null && JZMediaManager.jzMediaManager != null) {
                long seekingPosition = JZMediaManager.getCurrentPosition();
                long newSeekingPosition = seekingPosition - 10000;
                if (newSeekingPosition < 0) newSeekingPosition = 0;
                JZMediaManager.seekTo(newSeekingPosition);
                long duration = JZMediaManager.getDuration();
                if (duration == 0) duration = 1;
                int percent = (int) (newSeekingPosition * 100 / duration);
                videoPlayer.bottomProgressBar.setProgress(percent);
                videoPlayer.progressBar.setProgress(percent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lists every parsed server name, including servers that had no episodes.
     */
    private void showServerDialog() {
        if (serverNames.size() > 0) {
            final CharSequence[] servers = new CharSequence[serverNames.size()];

            for (int i = 0; i < serverNames.size(); i++) {
                servers[i] = serverNames.get(i);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (SiteConfig.themeIndex == 1) builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            builder.setTitle(R.string.select_server).setSingleChoiceItems(servers, serverIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Switching servers clears every list and the quality map and selects the
                    // first group, then EpisodeGroupTask rebuilds the playlists from the chosen
                    // server. The episode already playing is not stopped.
                    if (serverIndex != which) {
                        serverIndex = which;
                        groupIndex = 0;
                        episodes.clear();
                        playlists.clear();
                        currentEpisodes.clear();
                        qualityMap.clear();
                        // The adapters are reset to group 0 and redrawn empty before
                        // EpisodeGroupTask fills the lists again.
                        playlistAdapter.setSelectedPosition(groupIndex);
                        episodeAdapter.setGroupIndex(groupIndex);
                        episodeAdapter.notifyDataSetChanged();
                        playlistAdapter.notifyDataSetChanged();
                        new EpisodeGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        Toast.makeText(PlayATopHDActivity.this, "Bạn vừa chuyển máy chủ khác. Vui lòng chọn lại tập để xem tại máy chủ này.", Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            Toast.makeText(this, "Không tìm thấy máy chủ nào khác", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the playlists and the first group after a server switch. doInBackground does
     * nothing, so all of the work runs in onPostExecute on the main thread. It uses the same
     * grouping rule as LoadEpisodesTask.
     */
    class EpisodeGroupTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            try {
                // The server has no key when parseServers found no episodes for it. The lists then
                // stay empty, and the toast below is shown.
                if (serverEpisodes.containsKey("" + serverIndex)) {
                    ArrayList<Episode> subs = serverEpisodes.get("" + serverIndex);
                    episodes.addAll(subs);

                    if (episodes.size() > 0) {
                        EpisodeGroup playlist;
                        ArrayList<Episode> subEpisodes;
                        // Splits the episodes into full groups of 100 plus a remainder. For
                        // example, 250 episodes give groupLimit 2 and residual 50, which makes
                        // groups for positions 0–99, 100–199 and 200–249. Exactly 200 episodes
                        // give two groups with no remainder.
                        int groupLimit = episodes.size() / 100;
                        int residual = episodes.size() % 100;

                        if (groupLimit > 0) {
                            int index = 0;
                            for (int i = 1; i <= groupLimit; i++) {
                                playlist = new EpisodeGroup();
                                subEpisodes = new ArrayList<>();
                                for (int j = index; j < (i * 100); j++) {
                                    subEpisodes.add(episodes.get(j));
                                }
                                index = index + subEpisodes.size();
                                if (subEpisodes.size() > 0) {
                                    playlist.setEpisodes(subEpisodes);
                                    // Each group is named with the episode string, the first
                                    // episode's title, " - ", and the last episode's title. Titles
                                    // "1" and "100" give the name for the first group.
                                    playlist.setName(getResources().getString(R.string.episode) + " " + subEpisodes.get(0).getTitle() + " - " + subEpisodes.get(subEpisodes.size() - 1).getTitle());
                                    playlists.add(playlist);
                                }
                            }
                            if (residual > 0) {
                                playlist = new EpisodeGroup();
                                subEpisodes = new ArrayList<>();
                                for (int i = index; i < episodes.size(); i++) {
                                    subEpisodes.add(episodes.get(i));
                                }
                                if (subEpisodes.size() > 0) {
                                    playlist.setEpisodes(subEpisodes);
                                    playlist.setName(getResources().getString(R.string.episode) + " " + subEpisodes.get(0).getTitle() + " - " + subEpisodes.get(subEpisodes.size() - 1).getTitle());
                                    playlists.add(playlist);
                                }
                            }
                        } else {
                            // Fewer than 100 episodes make a single group that holds the whole
                            // list.
                            playlist = new EpisodeGroup();
                            playlist.setEpisodes(episodes);
                            playlist.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getTitle() + " - " + episodes.get(episodes.size() - 1).getTitle());
                            playlists.add(playlist);
                        }

                        if (playlists.size() > 0) {
                            // Only the first group goes into the grid, matching the group 0
                            // selection set in the server dialog.
                            subEpisodes = playlists.get(0).getEpisodes();
                            currentEpisodes.addAll(subEpisodes);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (episodes.size() <= 0) Toast.makeText(PlayATopHDActivity.this, R.string.no_found_episode, Toast.LENGTH_SHORT).show();

            // The adapters are reused when they exist, because the server dialog has already
            // pointed them at group 0.
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            } else {
                playlistAdapter = new PlaylistAdapter(PlayATopHDActivity.this, playlists, PlayATopHDActivity.this);
                playlistView.setAdapter(playlistAdapter);
            }

            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            } else {
                episodeAdapter = new EpisodeAdapter(PlayATopHDActivity.this, currentEpisodes, PlayATopHDActivity.this, historyMap);
                chapterRecycler.setAdapter(episodeAdapter);
            }

            loadingBar.setVisibility(View.GONE);
            playlistLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSeek(int position) {
        // Ignores an index past the end and a tap on the group already shown. groupIndex changes
        // right away, but playingGroup changes only when an episode is picked.
        if (playlists.size() > position && groupIndex != position) {
            groupIndex = position;
            new GroupSwitchTask(groupIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows a different playlist group in the grid. doInBackground is empty, so the swap happens
     * in onPostExecute on the main thread.
     */
    class GroupSwitchTask extends AsyncTask<Void, Void, Void> {
        private int groupPosition;

        public GroupSwitchTask(int position) {
            groupPosition = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // currentEpisodes is the list given to EpisodeAdapter, so it is cleared and filled
            // again instead of being reassigned.
            currentEpisodes.clear();
            playlistAdapter.setSelectedPosition(groupPosition);
            ArrayList<Episode> episodes = playlists.get(groupPosition).getEpisodes();
            currentEpisodes.addAll(episodes);
            episodeAdapter.setGroupIndex(groupIndex);

            loadingBar.setVisibility(View.GONE);
            if (playlistAdapter != null) playlistAdapter.notifyDataSetChanged();
            if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
        }
    }

    private void checkDownloadPermission() {
        try {
            // A download needs the URL the player has loaded, so it cannot start before a video
            // has been set up.
            if (videoPlayer == null || videoPlayer.getCurrentUrl() == null) {
                Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!AppUtils.hasPermissions(this, perms)) {
                    // Request code 1 matches the single case in onRequestPermissionsResult, which
                    // starts the download once permission is granted.
                    ActivityCompat.requestPermissions(this, perms, 1);
                } else {
                    startDownload();
                }
            } else {
                startDownload();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_download_anime, Toast.LENGTH_SHORT).show();
        }
    }

    private void startDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            String title = animeTitle + "_" + episodeLabel;
            // With "mode_download" at 0, which is also the default, the system DownloadManager is
            // used. Any other value uses the in-app DownloadTask.
            if (prefs.getInt("mode_download", 0) == 0) { // built-in downloader
                // The title joins animeTitle and episodeLabel with an underscore. episodeLabel is
                // the episode string, a dash, and the episode title.
                Uri uri = Uri.parse(videoPlayer.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Slashes in the title become dashes so the episode label cannot create extra
                // folders. The file lands under "Anime 365" in the public directory named by
                // AppUtils.downloadDirectory.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + title).setDescription(movie.getYear()).setVisibleInDownloadsUi(true).setDestinationInExternalPublicDir(AppUtils.downloadDirectory, "/Anime 365/" + title.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // downloadManager was looked up in registerDownloadReceivers during onCreate.
                downloadManager.enqueue(request);
            } else {
                // The id comes from the counter AVS and AHiA share, so ids stay distinct across
                // those players within the process; the first in-app download gets 9001.
                downloadId = ++PlayAVSActivity.downloadRequestCode;
                DownloadTask downloadThread = new DownloadTask(this, downloadId, title, videoPlayer.getCurrentUrl().toString());
                downloadThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The id stored with the task in AppUtils.queue is the same id passed to the
                // DownloadTask constructor.
                AppUtils.queue.add(new DownloadEntry(downloadThread, downloadId));
            }
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    private void registerDownloadReceivers() {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadNotifyReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // The results array can be empty when the request is interrupted, so its length is
                // checked before reading grant results.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Loads the series on first entry. On a worker thread it reads the watched history, parses the
     * servers, chooses the default episode, builds the groups, and records the first episode as
     * watched. onPostExecute then creates the adapters and continues to showResumeDialog.
     */
    class LoadEpisodesTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistLoading.setVisibility(View.VISIBLE);
            // The player stays hidden until VideoSourceTask has sources to play.
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // These shared lists are cleared and filled on the worker thread. Their adapters
                // are only created in onPostExecute.
                episodes.clear();
                currentEpisodes.clear();
                playlists.clear();
                historyMap.clear();
                serverEpisodes.clear();
                serverNames.clear();

                // History is keyed by the movie's thumbnail value. A missing movie or thumbnail
                // leaves historyMap empty.
                if (movie != null && movie.getThumbnail() != null) {
                    HashMap<String, String> history = database.getChapterHistory(movie.getThumbnail());
                    historyMap.putAll(history);
                }

                // Only a missing network returns false and shows the no-connection toast. Parse
                // errors return true, leaving the lists empty.
                if (!AppUtils.isNetworkAvailable(PlayATopHDActivity.this)) return false;

                // parse servers and episodes
                parseServers(params[0]);

                if (episodes != null && episodes.size() > 0) {
                    EpisodeGroup playlist;
                    ArrayList<Episode> subEpisodes;
                    // The server's first episode is the default. It plays unless the user accepts
                    // the resume dialog.
                    currentEpisode = episodes.get(0);
                    int groupLimit = episodes.size() / 100;
                    int residual = episodes.size() % 100;

                    if (groupLimit > 0) {
                        int index = 0;
                        for (int i = 1; i <= groupLimit; i++) {
                            playlist = new EpisodeGroup();
                            subEpisodes = new ArrayList<>();
                            for (int j = index; j < (i * 100); j++) {
                                subEpisodes.add(episodes.get(j));
                            }
                            index = index + subEpisodes.size();
                            if (subEpisodes.size() > 0) {
                                playlist.setEpisodes(subEpisodes);
                                playlist.setName(getResources().getString(R.string.episode) + " " + subEpisodes.get(0).getTitle() + " - " + subEpisodes.get(subEpisodes.size() - 1).getTitle());
                                playlists.add(playlist);
                            }
                        }
                        if (residual > 0) {
                            playlist = new EpisodeGroup();
                            subEpisodes = new ArrayList<>();
                            for (int i = index; i < episodes.size(); i++) {
                                subEpisodes.add(episodes.get(i));
                            }
                            if (subEpisodes.size() > 0) {
                                playlist.setEpisodes(subEpisodes);
                                playlist.setName(getResources().getString(R.string.episode) + " " + subEpisodes.get(0).getTitle() + " - " + subEpisodes.get(subEpisodes.size() - 1).getTitle());
                                playlists.add(playlist);
                            }
                        }
                    } else {
                        playlist = new EpisodeGroup();
                        playlist.setEpisodes(episodes);
                        playlist.setName(getResources().getString(R.string.episode) + " " + episodes.get(0).getTitle() + " - " + episodes.get(episodes.size() - 1).getTitle());
                        playlists.add(playlist);
                    }

                    if (playlists.size() > 0) {
                        subEpisodes = playlists.get(0).getEpisodes();
                        currentEpisodes.addAll(subEpisodes);

                        // On the first load, groupIndex and episodeIndex are both still 0, so the
                        // key "0-0" for the default episode is stored once and added to
                        // historyMap.
                        if (!database.hasChapterHistory(movie.getThumbnail(), groupIndex + "-" + episodeIndex)) {
                            database.addChapterHistory(movie.getThumbnail(), groupIndex + "-" + episodeIndex);
                            historyMap.put(groupIndex + "-" + episodeIndex, groupIndex + "-" + episodeIndex);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Returns true even after an exception, so onPostExecute goes on with whatever lists
            // were built.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                Toast.makeText(PlayATopHDActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // playlist
            playlistAdapter = new PlaylistAdapter(PlayATopHDActivity.this, playlists, PlayATopHDActivity.this);
            playlistView.setAdapter(playlistAdapter);

            // episode
            episodeAdapter = new EpisodeAdapter(PlayATopHDActivity.this, currentEpisodes, PlayATopHDActivity.this, historyMap);
            chapterRecycler.setAdapter(episodeAdapter);

            loadingBar.setVisibility(View.GONE);
            playlistLoading.setVisibility(View.GONE);

            // currentEpisode is null when no episode was parsed. Nothing plays in that case, and a
            // toast is shown.
            if (currentEpisode != null) {
                // show resume dialog
                episodeLabel = getResources().getString(R.string.episode) + "-" + currentEpisode.getTitle();
                showResumeDialog();
            } else {
                Toast.makeText(PlayATopHDActivity.this, R.string.episode_broken, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the page with Jsoup and reads each "#list-server .server" block. For each block it
     * adds the name with colons removed to serverNames, and builds a list of the episode links
     * that have an anchor. It then puts the largest list into episodes and its position into
     * serverIndex. Every exception is swallowed, which leaves whatever had been gathered up to
     * that point.
     */
    private void parseServers(String url) {
        try {
            Document doc = Jsoup.connect(url).get();
            Elements servers = doc.select("#list-server .server");
            int max = 0;
            int stt = 0;
            for (int i = 0; i < servers.size(); i++) {
                // If a block has no ".server-name", first() returns null and the exception ends
                // the parse at this server.
                String serverName = servers.get(i).select(".server-name").first().text().replace(":", "");
                serverNames.add(serverName);
                Elements elements = servers.get(i).select("ul.list-episode li.episode");
                ArrayList<Episode> episodeArrayList = new ArrayList<>();
                for (Element element : elements) {
                    Elements episodeElement = element.select("a");
                    Element select = episodeElement.first();
                    if (select != null) {
                        Episode episode = new Episode();

                        String href = select.attr("href");
                        String episodeUrl = href.substring(href.lastIndexOf("/"));
                        String episodeId = episodeUrl.substring(episodeUrl.lastIndexOf("-") + 1);

                        // The full href becomes the episode id. data-id and data-ep are kept as
                        // sourceUrl and quality, and loadVideoUrls sends them as "id" and "ep".
                        episode.setId(href);
                        episode.setTitle(select.text());
                        episode.setSourceUrl(select.attr("data-id"));
                        episode.setQuality(select.attr("data-ep"));
                        episodeArrayList.add(episode);
                    }
                }
                // the server with the most episodes is shown first
                if (episodeArrayList.size() > max) {
                    max = episodeArrayList.size();
                    stt = i;
                }
                if (episodeArrayList.size() > 0) serverEpisodes.put(String.valueOf(i), episodeArrayList);
            }
            // When every server parsed empty, stt stays 0 with no key, so episodes stays empty and
            // serverIndex keeps its value.
            if (serverEpisodes.containsKey(String.valueOf(stt))) {
                episodes.addAll(serverEpisodes.get(String.valueOf(stt)));
                serverIndex = stt;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks an episode as watched and selected. The database check and insert run on the worker
     * thread, and the adapter is updated in onPostExecute on the main thread.
     */
    class EpisodeSelectTask extends AsyncTask<Void, Void, Void> {
        private Episode episode;
        private int index;
        private String historyKey;

        public EpisodeSelectTask(Episode episode, int index) {
            this.episode = episode;
            this.index = index;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Uses groupIndex as it is when the task runs, so the key is "group-index" for the
            // shown group. historyKey stays null when the record already existed.
            if (movie != null && movie.getThumbnail() != null && !database.hasChapterHistory(movie.getThumbnail(), groupIndex + "-" + index)) {
                database.addChapterHistory(movie.getThumbnail(), groupIndex + "-" + index);
                historyKey = groupIndex + "-" + index;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (historyKey != null) {
                historyMap.put(historyKey, historyKey);
                // Only a newly stored key changes the watched marks. The selection and title are
                // updated in every case.
                episodeAdapter.setWatchedMarks(historyMap);
            }
            episodeAdapter.setSelectedPosition(index);
            String episodeTitle = getResources().getString(R.string.episode) + " " + episode.getTitle();
            videoTitleView.setText(episodeTitle);
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on VideoSourceTask's worker thread. It posts the current episode's ids, builds a new
     * label-to-URL map, chooses the starting quality, and assigns the map to qualityMap at the
     * end.
     */
    private void loadVideoUrls() {
        LinkedHashMap<String, String> sources = new LinkedHashMap<>();
        try {
            HashMap<String, String> params = new HashMap<>();
            // currentEpisode must already point at the episode to load, because this method takes
            // no episode argument.
            params.put("id", currentEpisode.getSourceUrl());
            params.put("ep", currentEpisode.getQuality());
            String sourceCode = HttpHelper.getInstance().postWithParams(AppConfig.baseUrl + "ajax/player", null, params);
            // The slice starts at indexOf("sources: [") + 9, which is the "[" itself because the
            // marker is 10 characters long, and ends just after the first "}]". For example, with
            // the marker at 40 and "}]" at 120 the slice covers characters 49 to 121. If either
            // marker is missing, the bounds become invalid, substring throws, and the catch below
            // leaves the source map empty.
            if (!AppUtils.isNullOrEmpty(sourceCode)) {
                // cut the "sources: [...]" array out of the player script
                String tmp = sourceCode.substring(sourceCode.indexOf("sources: [") + 10 - 1, sourceCode.indexOf("}]") + 2);
                // The sliced text and each file URL are sent to AppUtils.logError.
                AppUtils.logError(tmp);
                if (!AppUtils.isNullOrEmpty(tmp) && tmp.contains("[") && tmp.contains("]")) {
                    JSONArray jsonArray = new JSONArray(tmp);
                    String url;
                    String quality;
                    JSONObject jsonObject;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        // Each entry needs "file" and "label". A missing key throws, and any
                        // entries already added are kept.
                        url = jsonObject.getString("file");
                        quality = jsonObject.getString("label");
                        AppUtils.logError(url);
                        // sources is a LinkedHashMap, so entries keep the JSON order that
                        // qualityIndex refers to. A repeated label replaces the URL but keeps its
                        // first position.
                        sources.put(quality, url);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DATVIT", "Exception: " + e.toString());
        }

        qualityIndex = 0;
        selectedQuality = "Auto";
        if (sources.size() <= 0) {
            // With no usable source, one entry labelled "Error" points at AppConfig.getConfigQ(),
            // so the player still gets a URL.
            sources.put("Error", AppConfig.getConfigQ());
            selectedQuality = "Error";
        } else {
            // The break means only the first label is looked at, and both branches set
            // selectedQuality to it. For example, labels "360p" then "720p" start on "360p" at
            // index 0.
            for (String quality : sources.keySet()) {
                if (quality.contains("720")) {
                    selectedQuality = quality;
                } else {
                    qualityIndex = 0;
                    selectedQuality = quality;
                }
                break;
            }
        }
        // qualityMap now refers to this new map. The copy that VideoSourceTask gives to the player
        // is made after this.
        qualityMap = sources;
    }

    private void autoPlayNext() {
        if (!autoNextEnabled) return;

        if (currentEpisodes != null && currentEpisodes.size() > 0) {
            if (episodeIndex < currentEpisodes.size() - 1) {
                int nextIndex = episodeIndex + 1;
                playEpisode(currentEpisodes.get(nextIndex), nextIndex);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads sources off the main thread, then sets up and starts the player with the new map in
     * onPostExecute.
     */
    class VideoSourceTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Without a network it returns false. onPostExecute still sets up the player,
                // using whatever qualityMap holds.
                if (!AppUtils.isNetworkAvailable(PlayATopHDActivity.this)) return false;

                loadVideoUrls();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                Toast.makeText(PlayATopHDActivity.this, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }

            // The title uses currentEpisodes, the shown group, at episodeIndex. If that index is
            // past the end, only the movie title is used.
            String title = (currentEpisodes.size() > episodeIndex) ? movie.getOriginalTitle() + " - Tập " + currentEpisodes.get(episodeIndex).getTitle() : movie.getOriginalTitle();

            // active player
            videoPlayer.setVisibility(View.VISIBLE);
            // Clears the previous episode's progress and time before the new one is set up.
            videoPlayer.resetProgressAndTime();
            if (resumeFromHistory) {
                resumeFromHistory = false;
                // The saved position from the resume record is applied only once, on this load.
                // Every other load starts at 0.
                videoPlayer.seekToInAdvance = recentProgress.getSize();
            } else {
                videoPlayer.seekToInAdvance = 0;
            }
            // A copy: setUp skips a map that gives the URL it already holds, as the refilled field would.
            videoPlayer.setUp(new Object[]{new LinkedHashMap<>(qualityMap)}, qualityIndex, 0, title);
            JZVideoPlayer.setVideoImageDisplayType(1);
            videoPlayer.startVideo();

            if (!AppUtils.isNullOrEmpty(movie.getDescription())) {
                // movie.getDescription() is loaded as an image URL for the thumbnail. When it is
                // empty, the default drawable is used.
                Picasso.get().load(movie.getDescription()).fit().centerCrop().into(videoPlayer.thumbImageView);
            } else {
                videoPlayer.thumbImageView.setImageResource(R.drawable.img_default);
            }

            // restoreFullscreen is set by ON_ENTER_FULLSCREEN and cleared by ON_QUIT_FULLSCREEN, so a
            // new episode enters fullscreen only when the first was the more recent of the two.
            if (restoreFullscreen) {
                videoPlayer.onEvent(JZUserAction.ON_ENTER_FULLSCREEN);
                videoPlayer.startWindowFullscreen();
            }

            loadingPlayerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches fullscreen orientation between following the sensor and holding the current
     * orientation, and shows a toast for the new state.
     */
    private void toggleScreenLock() {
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
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the bottom-sheet menu. It shows the current quality and server labels and the
     * auto-next switch, and each row closes the sheet before opening its own action.
     */
    private void showOptionsDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_option_player, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(view);
        LinearLayout lnQuality = view.findViewById(R.id.lnQuality);
        LinearLayout lnServer = view.findViewById(R.id.lnServer);
        LinearLayout lnDownload = view.findViewById(R.id.lnDownload);
        LinearLayout lnBug = view.findViewById(R.id.lnBug);
        Switch sAutoPlay = view.findViewById(R.id.sAutoPlay);
        FontTextView tvServer = view.findViewById(R.id.tvServer);
        FontTextView tvQuality = view.findViewById(R.id.tvQuality);

        // Shows "Auto" before any quality has been chosen.
        if (selectedQuality != null) tvQuality.setText(selectedQuality);
        else tvQuality.setText("Auto");
        // The bounds check keeps "Auto" while serverNames is still empty.
        if (serverNames.size() > serverIndex) tvServer.setText(serverNames.get(serverIndex));
        else tvServer.setText("Auto");
        sAutoPlay.setChecked(autoNextEnabled);

        sAutoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoNextEnabled = isChecked;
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
                reportBrokenEpisode();
            }
        });

        lnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                checkDownloadPermission();
            }
        });

        // The behaviour belongs to the sheet container that holds the inflated view.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((View)view.getParent());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The peek height is set to the view's full height once it is shown, because the
                // height is only measured after layout. The sheet then opens fully.
                behavior.setPeekHeight(view.getHeight());
            }
        });
        dialog.show();
    }

    /**
     * Player events come here through setJzUserAction. The named events in the first group are
     * ignored, completion triggers auto-next, and fullscreen changes update restoreFullscreen and
     * the display type.
     */
    class PlayerCallback implements JZUserAction {
        @Override
        public void onEvent(int eventId, Object object, int whichMode, Object... args) {
            switch (eventId) {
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
                case ON_AUTO_COMPLETE:
                    autoPlayNext();
                    break;
                case ON_ENTER_FULLSCREEN:
                    restoreFullscreen = true;
                    JZVideoPlayer.setVideoImageDisplayType(0);
                    break;
                case ON_QUIT_FULLSCREEN:
                    restoreFullscreen = false;
                    JZVideoPlayer.setVideoImageDisplayType(1);
                    // This also forces FULLSCREEN_ORIENTATION back to the sensor and applies it immediately.
                    MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    JZUtils.setRequestedOrientation(PlayATopHDActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
                    break;
                // Ids 13 to 19 drive the activity's own controls: next, previous, seek back, seek
                // forward, orientation lock, the options sheet and exit.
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
                    toggleScreenLock();
                    break;
                case 18:
                    showOptionsDialog();
                    break;
                case 19:
                    exitPlayer();
                    break;
            }
        }
    }

    /**
     * Writes a resume record when the played group and index still exist, then clears the JZ saved
     * position, runs the ad hook and finishes.
     */
    private void exitPlayer() {
        // save history
        if (playlists.size() > playingGroup && playlists.get(playingGroup).getEpisodes().size() > episodeIndex) {
            long duration = 0;
            if (videoPlayer != null) {
                duration = videoPlayer.getCurrentPositionWhenPlaying();
                // A position at or past the end counts as finished and is not saved. For example,
                // 600000 of 1400000 is saved, while 1400000 of 1400000 leaves the earlier record
                // in place.
                if (duration >= videoPlayer.getDuration()) duration = 0;
            }
            if (duration > 0) {
                // Removing before adding keeps a single recent record for each series link.
                database.removeEpisodeRecent(animeLink);
                database.addEpisodeRecent(animeLink, playingGroup, episodeIndex, duration);
            }
        }

        if (this.videoPlayer != null && this.videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, this.videoPlayer.getCurrentUrl().toString());
        }

        // StartAppAd's back-press hook runs only when SiteConfig.isEnabled is set.
        if (SiteConfig.isEnabled) startAppAd.onBackPressed();

        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape uses display type 1 and portrait uses type 0.
        int orientation = getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                JZVideoPlayer.setVideoImageDisplayType(1);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                JZVideoPlayer.setVideoImageDisplayType(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied again each time the window gets focus, because dialogs and system gestures can
        // bring the bars back.
        if (hasFocus) hideSystemUi();
    }

    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Runs when the episode list has loaded. If the saved group and episode still exist in the
     * playlists, it asks whether to resume. Otherwise it plays the default currentEpisode from the
     * start.
     */
    private void showResumeDialog() {
        if (recentProgress != null) {
            // Both indices must be in range. For example, a record for group 1, episode 30 is
            // valid when the second group holds 50 episodes, and is refused when it holds 20.
            if (recentProgress.getProgress() < playlists.size() && recentProgress.getTotal() < playlists.get(recentProgress.getProgress()).getEpisodes().size()) {
                final Dialog dialog = new Dialog(PlayATopHDActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_episode_recent);

                FontTextView tvWatch = dialog.findViewById(R.id.tvWatch);
                FontTextView tvCancel = dialog.findViewById(R.id.tvCancel);
                FontTextView tvContent = dialog.findViewById(R.id.tvContent);

                final String title = playlists.get(recentProgress.getProgress()).getEpisodes().get(recentProgress.getTotal()).getTitle();
                // The saved position is cast to int and formatted with AppUtils.formatDuration.
                tvContent.setText(Html.fromHtml("Bạn đang xem dở <font color='red'>tập " + title + "</font> tại vị trí <font color='#2ad227'>" + AppUtils.formatDuration((int) recentProgress.getSize()) + "</font>. Bạn có muốn xem tiếp không?"));

                tvWatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The record is removed on acceptance, so the offer is not repeated unless
                        // exitPlayer saves a new one.
                        database.removeEpisodeRecent(recentProgress.getName());

                        resumeFromHistory = true;
                        groupIndex = recentProgress.getProgress();
                        playingGroup = groupIndex;
                        // GroupSwitchTask shows the saved group in the grid. The fields below are
                        // set right away and do not wait for that task to finish.
                        new GroupSwitchTask(groupIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        episodeLabel = getResources().getString(R.string.episode) + "-" + title;
                        episodeIndex = recentProgress.getTotal();
                        // currentEpisode is set before VideoSourceTask starts, because
                        // loadVideoUrls reads it. playEpisode is not used here, since nothing is
                        // playing yet.
                        currentEpisode = playlists.get(recentProgress.getProgress()).getEpisodes().get(recentProgress.getTotal());

                        // mark recent episode
                        qualityMap.clear();
                        new EpisodeSelectTask(playlists.get(recentProgress.getProgress()).getEpisodes().get(recentProgress.getTotal()), episodeIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playlists.get(recentProgress.getProgress()).getEpisodes().get(recentProgress.getTotal()).getId());
                    }
                });

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Declining plays the default episode from 0 and keeps the saved record.
                        new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getId());
                    }
                });

                dialog.show();
            } else {
                new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getId());
            }
        } else {
            new VideoSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentEpisode.getId());
        }
    }

    @Override
    public void onPlay() {
    }

    @Override
    public void onPause2() {
    }
}
