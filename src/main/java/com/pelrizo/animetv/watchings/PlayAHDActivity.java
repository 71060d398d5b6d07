/*
 * Plays the episodes of one title in a video player, with pickers for quality and server,
 * downloads, and a saved resume point. LoadPlaylistTask fetches the page at the "link" extra and
 * parses its servers and episodes with Jsoup. It keeps the server with the most episodes and
 * splits that list into groups of 100 for the horizontal playlist and the episode grid.
 * showResumeDialog then starts LoadVideoLinksTask, which fetches the quality-to-URL map for the
 * episode at episodeIndex in the shown group and starts the player. Player events come back
 * through PlayerActionHandler. Leaving through saveProgressAndExit stores the group, episode and
 * position in AnimeDatabase under the link and may show an ad first.
 */
package com.pelrizo.animetv.watchings;

import android.Manifest;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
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

public class PlayAHDActivity extends AppCompatActivity
        implements View.OnClickListener, ItemClickListener, PlaybackListener {
    /**
     * Static, so it is shared by every instance of this activity. startDownload pre-increments it
     * for each manual download session, so the first id is 201.
     */
    public static int downloadCounter = 200;
    private ProgressBar loadingBar;
    private RecyclerView chapterList;
    private RecyclerView playlistView;
    private EpisodeAdapter chapterAdapter;
    private PlaylistAdapter playlistAdapter;
    private GridLayoutManager chapterLayoutManager;
    private RecyclerView.LayoutManager playlistLayoutManager;

    private LinearLayout playlistLayout;
    private LinearLayout episodeLayout;
    private LinearLayout mainInfoLayout;
    private LinearLayout loadingPlayerLayout;
    private RelativeLayout videoInfoLayout;

    private TextView moreButton;
    private ImageView closeButton;
    private TextView titleView;
    private TextView viewCountView;
    private TextView playlistTitle;
    private TextView episodeTitle;
    private ProgressBar playlistLoading;
    private TextView movieTitle;
    private TextView movieContent;
    private LinearLayout adsBannerLayout;
    private LinearLayout infoLayout;

    /**
     * Label shown in the options sheet. loadEpisodeLinks resets it for each episode and the
     * quality dialog overwrites it.
     */
    private String selectedQuality;
    private MyJZVideoPlayerStandard player;
    /**
     * Episodes of the group shown in the grid and the backing list of chapterAdapter.
     * episodeIndex, nextEpisode, previousEpisode and loadEpisodeLinks all index into this list,
     * not into allEpisodes.
     */
    private ArrayList<Episode> episodes;
    /**
     * Every episode of the selected server. groupEpisodes splits it into seasons.
     */
    private ArrayList<Episode> allEpisodes;
    /**
     * Maps a quality label to a URL in insertion order. The player receives it as the single
     * element of its data array, and qualityIndex selects the entry.
     */
    private LinkedHashMap<String, String> qualityUrls;
    private AnimeDatabase watchHistory;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Groups of up to 100 episodes built by groupEpisodes. The list backs playlistAdapter, and an
     * index into it is the first half of every "group-episode" history key.
     */
    private ArrayList<EpisodeGroup> seasons;
    /**
     * Keys and values are both "group-episode" strings such as "0-12". chapterAdapter reads them
     * to mark watched entries.
     */
    private HashMap<String, String> watchedEpisodes;
    /**
     * Keyed by the position of a kept server as a string ("0", "1", ...). LoadPlaylistTask fills
     * it together with serverNames, so serverNames index i matches key "" + i.
     */
    private HashMap<String, ArrayList<Episode>> serverEpisodes;
    private Movie movie;
    private Episode currentEpisode;
    private int qualityIndex = 0;
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;
    private int episodeIndex = 0;
    /**
     * seasonIndex is the group shown in the grid. playingSeasonIndex is the group the playing
     * episode came from. They differ after onSeek changes the view without starting a new episode.
     */
    private int seasonIndex = 0;
    private int playingSeasonIndex = 0;
    private int selectedServerIndex;
    private String movieUrl;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedAd;
    private String movieName = "";
    private String episodeLabel = "";
    private DownloadManager downloadManager = null;
    /**
     * Tracks fullscreen from player events so LoadVideoLinksTask can reopen the next episode in
     * fullscreen.
     */
    private boolean fullscreenFlag = false;
    private boolean autoPlay = false;
    private List<String> serverNames;
    /**
     * Set by the resume dialog's watch button. LoadVideoLinksTask reads it once to seek to the
     * saved position, then clears it.
     */
    private boolean resumeFlag = false;
    /**
     * Saved resume point for this link. In the code, getProgress is the group index, getTotal is
     * the episode index and getSize is the position, the same order saveProgressAndExit writes
     * them.
     */
    private DownloadProgress resumeInfo;
    private String link;
    /**
     * Start of the viewing session. showAdIfDue uses it to count whole minutes spent here.
     */
    private long startTime;
    /**
     * Registered in registerDownloadReceivers and unregistered in onDestroy. The toast names the
     * current movie's title, not the finished file.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(
                    R.string.download_video) + " " + movie.getOriginalTitle() +
                    " " + getResources().getString(R.string.download_successful), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Registered for DownloadManager's notification-click action and shows a "downloading" toast
     * with the movie title.
     */
    BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getResources().getString(
                    R.string.downloading) + " " + movie.getOriginalTitle(), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Used only as the last fallback in showInterstitialOrBack, when neither interstitial source
     * shows an ad.
     */
    private StartAppAd startAppAd = new StartAppAd(this);

    /**
     * The order matters. bindViews must run before initData, which writes into the views and
     * starts loading. applyNightTheme recolors views that bindViews looked up.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_play_movie);
        bindViews();
        initData();
        bindListeners();
        applyNightTheme();
    }

    /**
     * Only themeIndex 1 changes anything. Every other value keeps the colors from the layout.
     */
    private void applyNightTheme() {
        if (SiteConfig.themeIndex == 1) {
            infoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            videoInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            mainInfoLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            playlistLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            episodeLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            titleView.setTextColor(getResources().getColor(R.color.colorWhite));
            movieTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            viewCountView.setTextColor(getResources().getColor(R.color.colorSubText));
            playlistTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            episodeTitle.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Registers the accelerometer listener, which drives the player library's automatic
     * fullscreen, and resumes playback. Any failure is swallowed so resuming the activity never
     * crashes.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            Sensor accelerometerSensor =
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometerSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);

            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception ignored) {
        }

    }

    /**
     * Mirrors onResume. The sensor is released and playback paused. The player library's saved
     * progress is cleared with a null URL argument because this class keeps its own resume point
     * in watchHistory.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            sensorManager.unregisterListener(sensorListener);
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Both receivers are set by field initializers, so these checks always pass. Unregistering
        // relies on registerDownloadReceivers having registered both.
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (downloadStartedReceiver != null) {
            unregisterReceiver(downloadStartedReceiver);
        }
        // Released first: releasing stores the position, which the clear below drops.
        JZVideoPlayer.releaseAllVideos();
        if (player != null && player.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(PlayAHDActivity.this, player.getCurrentUrl().toString());
        }
        // The shared interstitial, the static user-action hook and the rewarded ad are released
        // before super.onDestroy, so no callback reaches this finished activity.
        InterstitialManager.getInstance(this).destroyInterstitial();
        JZVideoPlayer.setJzUserAction(null);
        rewardedAd.destroy(this);
        super.onDestroy();
    }

    public void bindViews() {
        loadingBar = findViewById(R.id.pbLoading);
        titleView = findViewById(R.id.tvTitleVideo);
        viewCountView = findViewById(R.id.tvViewCount);
        moreButton = findViewById(R.id.tvMore);
        chapterList = findViewById(R.id.rvChapter);
        adsBannerLayout = findViewById(R.id.lnAdsBanner);
        // The grid's span count is taken from SiteConfig.maxRetries. A view cache of 0 makes every
        // scrolled-in cell rebind, so watched marks and the selected cell stay current.
        chapterLayoutManager = new GridLayoutManager(this, SiteConfig.maxRetries);
        chapterList.setLayoutManager(chapterLayoutManager);
        chapterList.setItemViewCacheSize(0);
        chapterList.setHasFixedSize(true);
        chapterList.setNestedScrollingEnabled(false);

        infoLayout = findViewById(R.id.lnInfoMovie);
        closeButton = findViewById(R.id.ivClose);
        movieTitle = findViewById(R.id.titleMovie);
        movieContent = findViewById(R.id.contentMovie);
        loadingPlayerLayout = findViewById(R.id.lnLoadingPlayer);

        playlistLoading = findViewById(R.id.pbLoadingPlaylist);
        playlistView = findViewById(R.id.rvPlaylist);
        // The playlist of episode groups scrolls horizontally, one entry per group in seasons.
        playlistLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(playlistLayoutManager);
        videoInfoLayout = findViewById(R.id.video_info_layout);
        mainInfoLayout = findViewById(R.id.lnMainInfo);
        playlistLayout = findViewById(R.id.lnMainPlaylist);
        episodeLayout = findViewById(R.id.lnMainEpisode);
        playlistTitle = findViewById(R.id.tvTitlePlaylist);
        episodeTitle = findViewById(R.id.tvTitleEpisode);

        player = findViewById(R.id.video_player);

        // Gán giá trị cho sensorManager
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Created here but only attached to the accelerometer in onResume and detached in onPause.
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
    }

    public void initData() {
        // Taken before any loading, so time spent on the playlist and ads counts toward
        // showAdIfDue's threshold.
        startTime = System.currentTimeMillis();
        // "video" carries the Movie and "link" carries the page URL. Both are read again later:
        // link for history keys and movieUrl for LoadPlaylistTask.
        movie = (Movie) getIntent().getSerializableExtra("video");
        movieUrl = getIntent().getStringExtra("link");

        prefs = getSharedPreferences("Anime365", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Also fetches downloadManager, which startDownload needs when the download mode
        // preference is 0.
        registerDownloadReceivers();


        qualityUrls = new LinkedHashMap<>();
        watchHistory = new AnimeDatabase(this);
        watchedEpisodes = new HashMap<>();
        allEpisodes = new ArrayList<>();
        episodes = new ArrayList<>();
        seasons = new ArrayList<>();
        serverNames = new ArrayList<>();
        serverEpisodes = new HashMap<>();

        // With no Movie the title and year views stay empty. The year is shown both under the
        // title and in the info panel.
        if (movie != null) {
            titleView.setText(movie.getOriginalTitle());
            viewCountView.setText(movie.getYear());
            movieContent.setText(movie.getYear());
            movieTitle.setText(movie.getOriginalTitle());
            movieName = movie.getOriginalTitle();
        }

        // The player starts without its bottom bar and bottom progress bar until a video is set
        // up.
        player.bottomContainer.setVisibility(View.GONE);
        player.bottomProgressBar.setVisibility(View.GONE);

        player.resetProgressAndTime();

        // This handler is installed statically on the player library, so every player event
        // reaches this activity until onDestroy clears it.
        JZVideoPlayer.setJzUserAction(new PlayerActionHandler());
        JZVideoPlayer.setVideoImageDisplayType(1);

        // Lấy episode đang xem gần nhất
        link = getIntent().getStringExtra("link");
        // Looked up before the playlist loads. LoadPlaylistTask's onPostExecute passes it to
        // showResumeDialog, which checks it against the loaded groups.
        resumeInfo = watchHistory.getEpisodeRecent(link);

        // Run on the thread pool so it can overlap with the other AsyncTasks started later from
        // this class.
        new LoadPlaylistTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieUrl);

        // Show banner ads
        AppUtils.showAdmobBanner(this, adsBannerLayout);

        loadInterstitialAd();
        loadRewardAd();
        InterstitialManager.getInstance(this).loadInterstitial();
    }

    public void bindListeners() {
        moreButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * Releases the current video and then clears its saved progress, so a later return to that URL
     * does not jump to an old position. playingSeasonIndex takes the shown group because the
     * episode was picked from the grid of that group. The history write and the link fetch run in
     * parallel. A new empty map stands in for the qualities until loadEpisodeLinks assigns the
     * fetched one.
     */
    private void playEpisode(final Episode episode, int episodeIndex) {
        episodeLabel = getResources().getString(R.string.episode) + "-" + episode.getTitle();
        JZVideoPlayer.releaseAllVideos();
        if (player != null && player.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(PlayAHDActivity.this, player.getCurrentUrl().toString());
        }
        this.episodeIndex = episodeIndex;
        playingSeasonIndex = seasonIndex;
        currentEpisode = episode;
        qualityUrls = new LinkedHashMap<>();
        new MarkWatchedTask(episode, episodeIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadVideoLinksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showQualityDialog() {
        // With no links loaded yet, the dialog is not shown and a toast explains why.
        if (qualityUrls.size() > 0) {
            final CharSequence[] qualityNames = new CharSequence[qualityUrls.size()];
            int index = 0;
            // LinkedHashMap keeps insertion order, so a position in the dialog is the same index
            // the player receives in onStatePreparingChangingUrl.
            Set<String> keys = qualityUrls.keySet();
            for (String q : keys) {
                qualityNames[index++] = q;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (SiteConfig.themeIndex == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            }
            // Example: keys "360p" and "720p" become rows 0 and 1. Picking row 1 passes index 1
            // and the current position, so the new URL continues from the same point. Picking the
            // row already checked only dismisses.
            builder.setTitle(R.string.select_quality)
                    .setSingleChoiceItems(qualityNames, qualityIndex,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (qualityIndex != which) {
                                            qualityIndex = which;
                                            selectedQuality = qualityNames[which].toString();
                                            player.onStatePreparingChangingUrl(qualityIndex, player.getCurrentPositionWhenPlaying());
                                        }
                                    } catch (Exception e) {
                                        Log.e("DATOTA", "ERROR: " + e.toString());
                                    }
                                    dialog.dismiss(); // Dismiss after setting
                                }

                            })
                    .setNegativeButton(R.string.cancel, null);

            builder.create().show();
        } else {
            Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
        }
    }

    private void showServerDialog() {
        if (serverNames.size() > 0) {
            // The array is named for qualities but holds the server names, in the order of
            // serverEpisodes keys.
            final CharSequence[] qualityNames = new CharSequence[serverNames.size()];
            for (int i = 0; i < serverNames.size(); i++) {
                qualityNames[i] = serverNames.get(i);
            }

            // The night style is used only for themeIndex 1, as in showQualityDialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (SiteConfig.themeIndex == 1) {
                builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
            }
            builder.setTitle(R.string.select_server)
                    .setSingleChoiceItems(qualityNames, selectedServerIndex,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // A different server lists its own episodes, kept by
                                        // LoadPlaylistTask, from the first group, and plays the
                                        // current episode from them, or its first when it has fewer.
                                        if (selectedServerIndex != which) {
                                            selectedServerIndex = which;
                                            allEpisodes.clear();
                                            episodes.clear();
                                            seasons.clear();
                                            // The server's position in the dialog is the
                                            // serverEpisodes key. Both were filled together in
                                            // LoadPlaylistTask, skipping servers with no episodes.
                                            allEpisodes.addAll(serverEpisodes.get("" + which));
                                            seasonIndex = 0;
                                            // Example: episodeIndex 30 on a server with 12
                                            // episodes falls back to 0. On a server with 40
                                            // episodes it stays 30.
                                            if (episodeIndex >= allEpisodes.size()) {
                                                episodeIndex = 0;
                                            }
                                            // Rebuilds the seasons from the new list and refills
                                            // episodes with group 0. Both adapters are then
                                            // pointed back at group 0 before the episode plays.
                                            groupEpisodes();
                                            playlistAdapter.setSelectedPosition(0);
                                            chapterAdapter.setGroupIndex(0);
                                            playlistAdapter.notifyDataSetChanged();
                                            chapterAdapter.notifyDataSetChanged();
                                            playEpisode(episodes.get(episodeIndex), episodeIndex);
                                        }
                                    } catch (Exception e) {
                                        Log.e("DATOTA", "ERROR: " + e.toString());
                                    }
                                    dialog.dismiss(); // Dismiss after setting
                                }

                            })
                    .setNegativeButton(R.string.cancel, null);

            builder.create().show();
        } else {
            Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Skips 10 seconds ahead (JZMediaManager positions are milliseconds) and clamps at the end.
     * Example: 95000 of 100000 gives 105000, clamped to 100000, so both bars show 100.
     */
    private void fastForward() {
        try {
            if (player != null && JZMediaManager.jzMediaManager != null) {
                long skip = JZMediaManager.getCurrentPosition() + 10000;
                if (skip >= JZMediaManager.getDuration()) {
                    skip = JZMediaManager.getDuration();
                }
                JZMediaManager.seekTo(skip);

                long duration = JZMediaManager.getDuration();
                // A duration of 0 (nothing prepared yet) would divide by zero. Using 1 keeps the
                // percentage arithmetic defined.
                if (duration == 0) duration = 1;
                // The bars use a 0 to 100 scale. skip times 100 is computed as a long before
                // dividing, so long videos do not overflow an int.
                int pos = (int) ((skip * 100) / duration);
                player.progressBar.setProgress(pos);
                player.bottomProgressBar.setProgress(pos);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Steps back 10 seconds and floors at 0. Example: 4000 gives -6000, which is clamped to 0 and
     * shows 0 percent.
     */
    private void rewind() {
        try {
            if (player != null && JZMediaManager.jzMediaManager != null) {
                long skip = JZMediaManager.getCurrentPosition() - 10000;
                if (skip < 0) {
                    skip = 0;
                }
                JZMediaManager.seekTo(skip);

                long duration = JZMediaManager.getDuration();
                if (duration == 0) duration = 1;
                int pos = (int) ((skip * 100) / duration);
                player.progressBar.setProgress(pos);
                player.bottomProgressBar.setProgress(pos);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true, nothing else happens here. Otherwise progress is
        // saved and the activity closes.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        saveProgressAndExit();
    }

    @Override
    public void onClick(View v) {
        if (v == moreButton) {
            infoLayout.setVisibility(View.VISIBLE);
        } else if (v == closeButton) {
            infoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The report body carries the zero-based episodeIndex and seasonIndex as they are, plus the
     * movie title and its source name. Without a mail app a toast is shown.
     */
    private void sendReport() {
        try {
            final String subject = getResources().getString(R.string.app_name);
            final String body = "Báo cáo tập phim bị hỏng: \n" + "Tập " + episodeIndex + " | " + seasonIndex
                    + " trong phim " + movie.getOriginalTitle() + " tại " + movie.getSource().name();
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@app.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(emailIntent, "Báo link hỏng..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves only within the shown group. Example: at index 99 of a 100-episode group, the
     * chap_last toast appears instead of crossing into the next group.
     */
    private void nextEpisode() {
        if (episodes != null && episodes.size() > 0) {
            if (episodeIndex < episodes.size() - 1) {
                episodeIndex++;
                Episode nextEpisode = episodes.get(episodeIndex);
                playEpisode(nextEpisode, episodeIndex);
            } else {
                Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Mirror of nextEpisode: index 0 shows chap_begin and does not step back into the previous
     * group.
     */
    private void previousEpisode() {
        if (episodes != null && episodes.size() > 0) {
            if (episodeIndex > 0) {
                episodeIndex--;
                Episode nextEpisode = episodes.get(episodeIndex);
                playEpisode(nextEpisode, episodeIndex);
            } else {
                Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * position is the episode's index inside episodes, the shown group, which is what playEpisode
     * stores as episodeIndex.
     */
    @Override
    public void onItemClick(Episode episode, int position) {
        playEpisode(episode, position);
    }

    private void registerDownloadReceivers() {
        try {
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // The complete receiver listens for DownloadManager's download-complete broadcast and
            // the started receiver for its notification-click broadcast. Any failure here is
            // swallowed.
            registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            registerReceiver(downloadStartedReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        } catch (Exception ignored) {
        }
    }

    /**
     * Requires a current URL, meaning a video has been set up. On API 23 and up without storage
     * permission it asks with request code 1, and onRequestPermissionsResult finishes the download
     * when granted.
     */
    private void requestDownload() {
        try {
            if (player != null && player.getCurrentUrl() != null) {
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

    private void startDownload() {
        if (AppUtils.isExternalStorageMounted()) {
            // Example: movieName "Foo" with episodeLabel "X-12" gives "Foo_X-12". Slashes become
            // "-" in the stored name, so "A/B" cannot create a subfolder under "Anime 365".
            String fileName = movieName + "_" + episodeLabel;
            // Mode 0, the default when the preference is unset, hands the current quality's URL to
            // DownloadManager. Any other value runs a DownloadTask and tracks it in AppUtils.queue
            // under its session id.
            if (prefs.getInt("mode_download", 0) == 0) {
                Uri downloadUri = Uri.parse(player.getCurrentUrl().toString());
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                request.setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_WIFI
                                | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setTitle(getResources().getString(R.string.downloading) + " " + fileName)
                        .setDescription(movie.getYear()).setVisibleInDownloadsUi(true)
                        .setDestinationInExternalPublicDir(AppUtils.downloadDirectory,
                                "/Anime 365/" + fileName.replaceAll("/", "-") + ".mp4");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(request);
            } else {
                // Bắt đầu tải video thủ công
                int sessionId = ++downloadCounter;
                DownloadTask task = new DownloadTask(this, sessionId, fileName, player.getCurrentUrl().toString());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AppUtils.queue.add(new DownloadEntry(task, sessionId));
            }
            Toast.makeText(this, R.string.start_download, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_write_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called on ON_AUTO_COMPLETE. It plays the next episode of the shown group only while the
     * options-sheet switch is on, and stops with a toast at the group's last episode.
     */
    private void autoPlayNext() {
        if (autoPlay) {
            if (episodes != null && episodes.size() > 0) {
                if (episodeIndex < episodes.size() - 1) {
                    episodeIndex++;
                    Episode nextEpisode = episodes.get(episodeIndex);
                    playEpisode(nextEpisode, episodeIndex);
                } else {
                    Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Changes only the group shown in the grid. The playing episode and playingSeasonIndex stay as
     * they are. An out-of-range or unchanged position is ignored.
     */
    @Override
    public void onSeek(int position) {
        if (seasons.size() > position && seasonIndex != position) {
            seasonIndex = position;
            new SeasonEpisodesTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the storage request from requestDownload. Granting starts the download,
            // and denying or cancelling shows the grant_permission toast.
            case 1: {
                try {
                    // If request is cancelled, the result arrays are empty.
                    boolean hasGranted = (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (hasGranted) {
                        startDownload();
                    } else {
                        Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Runs on a background thread from LoadVideoLinksTask and fills a new map that then replaces
     * qualityUrls. The URL is built from the size and date of the episode at episodeIndex in the
     * current group.
     */
    private void loadEpisodeLinks() {
        LinkedHashMap<String, String> sources = new LinkedHashMap<>();
        try {
            if (AppUtils.isNetworkAvailable(this)) {
                // Example: size "123" and date "456" give baseUrl + "/playlist/123/episode/456".
                // Both values come from LoadPlaylistTask: size is cut from the page URL and date
                // is the anchor's id.
                String url = AppConfig.baseUrl + "/playlist/" + episodes.get(episodeIndex).getSize()
                        + "/episode/" + episodes.get(episodeIndex).getDate();
                String res = HttpHelper.getInstance().getWithParams(url, null, null);
                if (!AppUtils.isNullOrEmpty(res)) {
                    AppUtils.parseSources(res, sources);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each episode starts on the first quality. If a fetch fails, the player still gets one
        // "Error" entry pointing at AppConfig.getConfigQ(), so setUp always receives a non-empty
        // map.
        qualityIndex = 0;
        selectedQuality = "Auto";
        if (sources.size() <= 0) {
            sources.put("Error", AppConfig.getConfigQ());
            selectedQuality = "Error";
        } else {
            // Only the first key is examined because of the break. Both branches keep qualityIndex
            // at 0 and take that key as the label. Example: "720p", "1080p" gives label "720p" at
            // index 0.
            Set<String> keys = sources.keySet();
            for (String q : keys) {
                if (q.contains("720")) {
                    selectedQuality = q;
                } else {
                    qualityIndex = 0;
                    selectedQuality = q;
                }
                break;
            }
        }
        // The finished map replaces the field in a single assignment once it is complete.
        qualityUrls = sources;
    }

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
                // The static orientation is shared by every MyJZVideoPlayerStandard. Leaving
                // fullscreen sets it back to SENSOR, which also undoes a lock.
                JZUtils.setRequestedOrientation(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the bottom sheet each time it opens. The server row always reads "Auto". The quality
     * row shows selectedQuality when one is set. The switch writes autoPlay straight away. Each
     * row dismisses the sheet before opening its own dialog or action.
     */
    private void showOptionsSheet() {
        View view = getLayoutInflater().inflate(R.layout.dialog_option_player, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(view);
        LinearLayout quaLayout = (LinearLayout) view.findViewById(R.id.lnQuality);
        LinearLayout serverLayout = (LinearLayout) view.findViewById(R.id.lnServer);
        LinearLayout downloadLayout = (LinearLayout) view.findViewById(R.id.lnDownload);
        LinearLayout bugLayout = (LinearLayout) view.findViewById(R.id.lnBug);
        Switch autoPlaySwitch = (Switch) view.findViewById(R.id.sAutoPlay);
        FontTextView server = view.findViewById(R.id.tvServer);
        FontTextView quality = view.findViewById(R.id.tvQuality);
        server.setText("Auto");
        if (selectedQuality != null) {
            quality.setText(selectedQuality);
        } else {
            quality.setText("Auto");
        }
        autoPlaySwitch.setChecked(autoPlay);
        autoPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                autoPlay = b;
            }
        });

        quaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showQualityDialog();
            }
        });
        serverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showServerDialog();
            }
        });
        bugLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                sendReport();
            }
        });
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                requestDownload();
            }
        });

        // The behavior belongs to the sheet container, which is the parent of the inflated view
        // once setContentView has run, so it must come after that call.
        final BottomSheetBehavior<View> mBehavior = BottomSheetBehavior.from((View) view.getParent());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Collapsed sheet shows the whole content
                mBehavior.setPeekHeight(view.getHeight());
            }
        });
        dialog.show();
    }

    private void showResumeDialog() {
        // Validates the saved indices against the freshly built groups. Example: progress 1 and
        // total 5 need at least two groups and more than five episodes in group 1. Otherwise the
        // dialog is skipped and the first episode of group 0 loads.
        if (resumeInfo != null) {
            if (resumeInfo.getProgress() < seasons.size()
                    && resumeInfo.getTotal() < seasons.get(resumeInfo.getProgress()).getEpisodes().size()) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.setContentView(R.layout.dialog_episode_recent);
                FontTextView watch = dialog.findViewById(R.id.tvWatch);
                FontTextView cancel = dialog.findViewById(R.id.tvCancel);
                FontTextView content = dialog.findViewById(R.id.tvContent);
                String episodeTitle = seasons.get(resumeInfo.getProgress()).getEpisodes().get(resumeInfo.getTotal()).getTitle();
                content.setText(Html.fromHtml("Bạn đang xem dở <font color='red'>tập " + episodeTitle
                        + "</font> tại vị trí <font color='#2ad227'>"
                        + AppUtils.formatDuration((int) resumeInfo.getSize()) + "</font>. Bạn có muốn xem tiếp không?"));
                watch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The saved entry is removed as soon as it is used. saveProgressAndExit
                        // writes a new one when leaving mid-episode.
                        watchHistory.removeEpisodeRecent(resumeInfo.getName());
                        resumeFlag = true;
                        seasonIndex = resumeInfo.getProgress();
                        playingSeasonIndex = seasonIndex;
                        // executeOnExecutor runs onPreExecute on this thread before returning, so
                        // episodes already holds the saved group when LoadVideoLinksTask below
                        // reads episodes.get(episodeIndex).
                        new SeasonEpisodesTask(seasonIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        episodeLabel = getResources().getString(R.string.episode) + "-" + episodeTitle;
                        episodeIndex = resumeInfo.getTotal();
                        currentEpisode = seasons.get(resumeInfo.getProgress()).getEpisodes().get(resumeInfo.getTotal());
                        qualityUrls.clear();
                        new MarkWatchedTask(seasons.get(resumeInfo.getProgress()).getEpisodes().get(resumeInfo.getTotal()), episodeIndex)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new LoadVideoLinksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    // Declining keeps the saved entry and plays whatever episodeIndex points at,
                    // which is 0 in group 0 after a fresh load.
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        new LoadVideoLinksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                dialog.show();
            } else {
                new LoadVideoLinksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            new LoadVideoLinksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void saveProgressAndExit() {
        // Saves only when both indices still point into seasons. Example: stopping at 600000 of
        // 1440000 stores (link, group, index, 600000). A position at or past the duration counts
        // as finished, and nothing is written.
        if (seasons.size() > playingSeasonIndex && seasons.get(playingSeasonIndex).getEpisodes().size() > episodeIndex) {
            long lastPosition = 0;
            if (player != null) {
                lastPosition = player.getCurrentPositionWhenPlaying();
                if (lastPosition >= player.getDuration()) {
                    lastPosition = 0;
                }
            }
            if (lastPosition > 0) {
                // Removing first keeps a single resume entry per link.
                watchHistory.removeEpisodeRecent(link);
                watchHistory.addEpisodeRecent(link, playingSeasonIndex, episodeIndex, lastPosition);
            }
        }
        if (player != null && player.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(PlayAHDActivity.this, player.getCurrentUrl().toString());
        }
        // finish() follows right after. A rewarded or interstitial ad shown here opens over the
        // closing activity.
        showAdIfDue();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            JZVideoPlayer.setVideoImageDisplayType(0);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            JZVideoPlayer.setVideoImageDisplayType(1);
        }
    }

    /**
     * Only the closed callback does anything: it loads the next rewarded ad so one can be ready at
     * a later exit. The other callbacks are empty.
     */
    private void loadRewardAd() {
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
                rewardedAd.loadAd(getResources().getString(
                        R.string.admob_reward), new AdRequest.Builder().build());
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
        rewardedAd.loadAd(getResources().getString(
                R.string.admob_reward), new AdRequest.Builder().build());
    }

    private void showAdIfDue() {
        // Integer division gives whole minutes. Example: 7.5 minutes becomes 7, which passes only
        // if SiteConfig.lastUpdateTime is 7 or less and SiteConfig.isEnabled is set.
        long elapsedMinutes = (System.currentTimeMillis() - startTime) / 60000;
        if (SiteConfig.isEnabled && elapsedMinutes >= SiteConfig.lastUpdateTime) {
            if (rewardedAd.isLoaded()) {
                rewardedAd.show();
            } else {
                showInterstitialOrBack();
            }
        }
    }

    /**
     * A closed interstitial loads the next one, so showInterstitialOrBack may find one ready
     * later. The other callbacks are empty.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_full));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {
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
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Tries this activity's interstitial, then the shared InterstitialManager, and finally
     * StartApp's back-press ad.
     */
    private void showInterstitialOrBack() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if (!InterstitialManager.getInstance(PlayAHDActivity.this).showInterstitial()) {
                startAppAd.onBackPressed();
            }
        }
    }

    class PlayerActionHandler implements JZUserAction {
        /**
         * Events in the first case group are ignored. Codes 13 to 19 are custom events that map to
         * next, previous, rewind, fast forward, lock, options and exit.
         */
        @Override
        public void onEvent(int state, Object o, int value, Object... extras) {
            switch (state) {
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
                    // Display type 0 while fullscreen and 1 otherwise. The flag lets
                    // LoadVideoLinksTask keep fullscreen when the episode changes.
                    fullscreenFlag = true;
                    JZVideoPlayer.setVideoImageDisplayType(0);
                    break;
                case ON_QUIT_FULLSCREEN:
                    fullscreenFlag = false;
                    JZVideoPlayer.setVideoImageDisplayType(1);
                    MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    // Mặc định khi thoát fullscreen luôn xoay 4 phía
                    JZUtils.setRequestedOrientation(PlayAHDActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
                    break;
                case 13:
                    nextEpisode();
                    break;
                case 14:
                    previousEpisode();
                    break;
                case 15:
                    rewind();
                    break;
                case 16:
                    fastForward();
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
            }
        }
    }

    /**
     * Splits allEpisodes into the playlist groups and fills the chapter grid with the first;
     * run by LoadPlaylistTask and again when a server is chosen.
     */
    private void groupEpisodes() {
        if (allEpisodes.size() > 0) {
            currentEpisode = allEpisodes.get(0);
            // Example: 250 episodes give seasonCount 2 and lastCount 50, so the groups are 0 to
            // 99, 100 to 199 and 200 to 249. Fewer than 100 give one group.
            int seasonCount = allEpisodes.size() / 100;
            int lastCount = allEpisodes.size() % 100;
            if (seasonCount > 0) {
                // j carries over from one group to the next, so each inner loop continues where
                // the previous group ended, and the remainder loop starts at seasonCount times
                // 100.
                int j = 0;
                for (int i = 1; i <= seasonCount; i++) {
                    EpisodeGroup season = new EpisodeGroup();
                    ArrayList<Episode> episodes = new ArrayList<>();
                    for (; j < (i * 100); j++) {
                        episodes.add(allEpisodes.get(j));
                    }

                    // Kiểm tra xem season có episodes không
                    if (episodes.size() > 0) {
                        season.setEpisodes(episodes);
                        // The group name is the episode string followed by its first and last
                        // episode titles, as the playlist shows it.
                        season.setName(getResources().getString(R.string.episode) + " "
                                + episodes.get(0).getTitle() + " - "
                                + episodes.get(episodes.size() - 1).getTitle());
                        seasons.add(season);
                    }
                }
                if (lastCount > 0) {
                    EpisodeGroup season = new EpisodeGroup();
                    ArrayList<Episode> episodes = new ArrayList<>();
                    for (; j < allEpisodes.size(); j++) {
                        episodes.add(allEpisodes.get(j));
                    }
                    // Kiểm tra xem season có episodes không
                    if (episodes.size() > 0) {
                        season.setEpisodes(episodes);
                        season.setName(getResources().getString(R.string.episode) + " "
                                + episodes.get(0).getTitle() + " - "
                                + episodes.get(episodes.size() - 1).getTitle());
                        seasons.add(season);
                    }
                }
            } else {
                EpisodeGroup season = new EpisodeGroup();
                season.setEpisodes(allEpisodes);
                season.setName(getResources().getString(R.string.episode) + " "
                        + allEpisodes.get(0).getTitle() + " - "
                        + allEpisodes.get(allEpisodes.size() - 1).getTitle());
                seasons.add(season);
            }

            if (seasons.size() > 0) {
                ArrayList<Episode> temp = seasons.get(0).getEpisodes();
                // Only group 0 fills episodes. The history key uses the current seasonIndex and
                // episodeIndex, which are "0-0" on the first load.
                episodes.addAll(temp);

                // Ghi lại lịch sử xem
                if (!watchHistory.hasChapterHistory(movie.getThumbnail(), seasonIndex + "-" + episodeIndex)) {
                    watchHistory.addChapterHistory(movie.getThumbnail(), seasonIndex + "-" + episodeIndex);
                    watchedEpisodes.put(seasonIndex + "-" + episodeIndex, seasonIndex + "-" + episodeIndex);
                }
            }
        }
    }

    /**
     * Its onPreExecute hides the player until the playlist is ready. doInBackground clears and
     * refills the shared lists. onPostExecute builds both adapters over those same lists, so later
     * in-place edits show after notifyDataSetChanged.
     */
    class LoadPlaylistTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            playlistLoading.setVisibility(View.VISIBLE);
            player.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                allEpisodes.clear();
                episodes.clear();
                seasons.clear();
                watchedEpisodes.clear();
                serverNames.clear();
                serverEpisodes.clear();
                selectedServerIndex = 0;
                if (movie != null && movie.getThumbnail() != null) {
                    // Watched marks from earlier visits are read first, so they show even when the
                    // network check below fails.
                    HashMap<String, String> chapterHistory = watchHistory.getChapterHistory(movie.getThumbnail());
                    watchedEpisodes.putAll(chapterHistory);
                }

                if (!AppUtils.isNetworkAvailable(PlayAHDActivity.this)) {
                    // Only a missing network returns false. A parse or HTTP failure is caught and
                    // still returns true, leaving empty lists.
                    return false;
                }

                String data = HttpHelper.getInstance().getWithParams(strings[0], null, null);
                int lastSize = 0;
                int serverIndex = 0;
                if (!AppUtils.isNullOrEmpty(data) && !AppUtils.isNullOrEmpty(strings[0])) {
                    // Example: "/watch/name-123/ep-1" is cut to "/watch/name-123", and the text
                    // after its last "-" gives size "123" for every episode.
                    String url = strings[0].substring(0, strings[0].lastIndexOf("/"));
                    String size = url.substring(url.lastIndexOf("-") + 1);
                    Elements div = Jsoup.parse(data).select("div.servers div.server");
                    int serverCount = 0;
                    for (int j = 0; j < div.size(); j++) {
                        String serverName = div.get(j).select(".name").text();
                        Elements episodeEl = div.get(j).select("div.episodes ul li");
                        ArrayList<Episode> episodes = new ArrayList<>();
                        for (Element episodeItem : episodeEl) {
                            Episode episode = new Episode();
                            // Each li's first anchor supplies the href as the id and its id
                            // attribute as the date. loadEpisodeLinks later puts that date in the
                            // link URL.
                            String epidemic = episodeItem.select("a").first().attr("href");
                            String epsize = episodeItem.select("a").first().attr("id");
                            episode.setId(epidemic);
                            episode.setTitle(episodeItem.text());
                            episode.setDate(epsize);
                            episode.setSize(size);
                            episodes.add(episode);
                        }

                        // Loại bỏ server không có tập phim
                        if (episodes.size() > 0) {
                            // Servers are counted after the empty ones are dropped. Only a
                            // strictly larger list wins, so ties keep the earlier server. Example:
                            // lists of 12, 0, 24 and 24 keep three servers and choose server 1.
                            if (episodes.size() > lastSize) {
                                lastSize = episodes.size();
                                serverIndex = serverCount;
                            }
                            serverNames.add(serverName);
                            serverEpisodes.put("" + serverCount, episodes);
                            serverCount++;
                        }
                    }
                }

                // Lấy danh sách server tập phim nhiều nhất cho lần xem đầu tiên
                if (serverEpisodes.size() > serverIndex) {
                    selectedServerIndex = serverIndex;
                    ArrayList<Episode> tempEpisodes = serverEpisodes.get("" + serverIndex);
                    allEpisodes.addAll(tempEpisodes);
                }

                groupEpisodes();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            super.onPostExecute(connected);

            if (!connected) {
                Toast.makeText(PlayAHDActivity.this,
                        R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            // Init playlist and episodes
            playlistAdapter = new PlaylistAdapter(PlayAHDActivity.this, seasons, PlayAHDActivity.this);
            playlistView.setAdapter(playlistAdapter);
            playlistAdapter.notifyDataSetChanged();
            chapterAdapter = new EpisodeAdapter(PlayAHDActivity.this, episodes, PlayAHDActivity.this, watchedEpisodes);
            chapterList.setAdapter(chapterAdapter);
            chapterAdapter.notifyDataSetChanged();

            playlistLoading.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            // The first video load always starts from here, through the resume dialog or directly.
            showResumeDialog();
        }
    }

    /**
     * Shows the loading layout instead of the player while links are fetched, then sets up and
     * starts the player on the main thread with the new map.
     */
    class LoadVideoLinksTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingPlayerLayout.setVisibility(View.VISIBLE);
            player.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                if (!AppUtils.isNetworkAvailable(PlayAHDActivity.this)) {
                    return false;
                }
                loadEpisodeLinks();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            super.onPostExecute(connected);
            if (!connected) {
                Toast.makeText(PlayAHDActivity.this,
                        R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
            String title = movie.getOriginalTitle();
            if (episodes.size() > episodeIndex) {
                // Falls back to the bare movie title when episodeIndex is outside the shown group.
                title = movie.getOriginalTitle() + " - Tập " + episodes.get(episodeIndex).getTitle();
            }
            player.setVisibility(View.VISIBLE);
            // Play video
            player.resetProgressAndTime();
            // The saved position is used once. Every other start begins at 0, so an old seek
            // target is not reused.
            if (resumeFlag) {
                resumeFlag = false;
                player.seekToInAdvance = resumeInfo.getSize();
            } else {
                player.seekToInAdvance = 0;
            }
            // qualityIndex picks the starting entry of the map, which loadEpisodeLinks leaves at
            // 0.
            player.setUp(new Object[]{qualityUrls}, qualityIndex, 0, title);
            JZVideoPlayer.setVideoImageDisplayType(1);
            player.startVideo();

            if (!AppUtils.isNullOrEmpty(movie.getDescription())) {
                // The movie's description field is loaded as the thumbnail image URL. An empty one
                // shows the default drawable.
                Picasso.get().load(movie.getDescription()).fit().centerCrop().into(player.thumbImageView);
            } else {
                player.thumbImageView.setImageResource(R.drawable.img_default);
            }

            // Keeps fullscreen across episode changes. When already fullscreen, the new video is
            // reported as ON_ENTER_FULLSCREEN and opened in the fullscreen window.
            if (fullscreenFlag) {
                player.onEvent(JZUserAction.ON_ENTER_FULLSCREEN);
                player.startWindowFullscreen();
            }

            loadingPlayerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Records an episode as watched under the "group-episode" key, but only if it is new, then
     * moves the grid highlight to it.
     */
    class MarkWatchedTask extends AsyncTask<Void, Void, Void> {
        private Episode episode;
        private int episodeIndex;
        private int groupIndex;
        private boolean marked;

        public MarkWatchedTask(Episode episode, int episodeIndex) {
            this.episode = episode;
            this.episodeIndex = episodeIndex;
        }

        /**
         * Touches only the watch history; onPostExecute updates chapterAdapter. playEpisode and
         * the resume dialog are only reachable after LoadPlaylistTask's onPostExecute has created it.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // The group is read from seasonIndex when the task runs, not when it was created, so
            // it follows the group shown at that moment.
            groupIndex = seasonIndex;
            if (movie != null && movie.getThumbnail() != null) {
                if (!watchHistory.hasChapterHistory(movie.getThumbnail(), groupIndex + "-" + episodeIndex)) {
                    watchHistory.addChapterHistory(movie.getThumbnail(), groupIndex + "-" + episodeIndex);
                    marked = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (chapterAdapter != null) {
                if (marked) {
                    // The in-memory map only changes when the database did. The highlight and
                    // group index update every time.
                    watchedEpisodes.put(groupIndex + "-" + episodeIndex, groupIndex + "-" + episodeIndex);
                    chapterAdapter.setWatchedMarks(watchedEpisodes);
                }
                chapterAdapter.setSelectedPosition(episodeIndex);
                chapterAdapter.setGroupIndex(groupIndex);
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * All work happens in onPreExecute on the calling thread. doInBackground is empty and
     * onPostExecute only hides the loading bar and refreshes both adapters.
     */
    class SeasonEpisodesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the activity's seasonIndex. Callers set the activity field to the same value
         * first, and the adapter's group index below is read from the activity field.
         */
        private int seasonIndex;

        public SeasonEpisodesTask(int season) {
            this.seasonIndex = season;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            episodes.clear();
            // Clearing and refilling episodes in place keeps chapterAdapter bound to the same list
            // object.
            playlistAdapter.setSelectedPosition(seasonIndex);
            ArrayList<Episode> episodeItems = seasons.get(seasonIndex).getEpisodes();
            episodes.addAll(episodeItems);
            chapterAdapter.setGroupIndex(PlayAHDActivity.this.seasonIndex);
            chapterAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingBar.setVisibility(View.GONE);
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
            if (chapterAdapter != null) {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are set again on every focus gain, for example after a dialog or the
        // options sheet closes.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * Hides the status and navigation bars while the layout stays full-screen and stable. The bars
     * come back on a swipe from the edge.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * PlaybackListener callbacks take no action in this activity.
     */
    @Override
    public void onPlay() {

    }

    @Override
    public void onPause2() {

    }
}
