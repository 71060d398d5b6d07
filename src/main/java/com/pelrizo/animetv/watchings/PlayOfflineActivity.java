/*
 * Plays a downloaded video passed in the launching intent in a JZ player, and shows ads when the
 * user leaves. onCreate wires the player and installs the library's static JZUserAction handler,
 * then loads the video and the ad units. PlayerActionHandler routes the library's events, and the
 * codes 13-19 from MyJZVideoPlayerStandard, to seeking, orientation lock, an options sheet and
 * exit. The lifecycle methods pair the accelerometer auto-fullscreen listener and the library's
 * static playback state with resume, pause and destroy. Leaving by back or the exit control shows
 * a rewarded ad, falling back to interstitials, once enough minutes have passed since the video
 * was loaded.
 */
package com.pelrizo.animetv.watchings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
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

import unnamed.AppUtils;
import unnamed.Movie;
import cn.jzvd.JZMediaManager;
import cn.jzvd.JZUserAction;
import unnamed.InterstitialManager;
import cn.jzvd.JZUtils;
import unnamed.SiteConfig;

public class PlayOfflineActivity extends AppCompatActivity{

    private MyJZVideoPlayerStandard videoPlayer;

    /**
     * Created in setupPlayer. The listener is registered in onResume and unregistered in onPause,
     * so it only runs while the screen is in the foreground.
     */
    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener sensorListener;

    /**
     * Starts true, which makes the first load enter fullscreen. The handler sets it to true on
     * entering fullscreen and false on leaving it.
     */
    private boolean autoPlayNext = true;
    /**
     * Set when loadVideo runs; showRewardedAdIfDue turns it into whole minutes watched.
     */
    private long startTime;// dung cho popup quang cao
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;

    private Movie video;

    /**
     * The last fallback in showInterstitialAd when no AdMob or InterstitialManager interstitial
     * can be shown.
     */
    private StartAppAd startAppAd = new StartAppAd(this);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyDisplayMode(this);
        // The layout must be set before setupPlayer looks up the player view. setupPlayer must
        // also run before loadVideo, which uses videoPlayer.
        setContentView(R.layout.activity_play_video_offline);
        setupPlayer();
        loadVideo();
        setupOptional();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Failures here, such as a device without an accelerometer, are swallowed so that
            // resuming still completes.
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            JZVideoPlayer.goOnPlayOnResume();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            sensorManager.unregisterListener(sensorListener);
            // The library's saved-progress store is cleared when the screen pauses, so a later
            // start does not jump to a stored position.
            JZVideoPlayer.clearSavedProgress(this, null);
            JZVideoPlayer.goOnPlayOnPause();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Released first: releasing stores the position, which the clear below drops.
        JZVideoPlayer.releaseAllVideos();
        // getCurrentUrl() can be null when no source was ever set up, for example when the intent
        // carried no video.
        if (videoPlayer != null && videoPlayer.getCurrentUrl() != null) {
            JZVideoPlayer.clearSavedProgress(this, videoPlayer.getCurrentUrl().toString());
        }
        InterstitialManager.getInstance(this).destroyInterstitial();
        if (rewardedVideoAd != null) rewardedVideoAd.destroy(this);
        // The action handler is held statically by the library and, as an inner class, it
        // references this activity. Clearing it lets the finished activity be freed.
        JZVideoPlayer.setJzUserAction(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true the back press is consumed, with no ad and no
        // finish.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        // The ad check runs before the activity finishes.
        showRewardedAdIfDue();
        super.onBackPressed();
    }

    public void setupPlayer() {
        videoPlayer = findViewById(R.id.video_player);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new JZVideoPlayer.JZAutoFullscreenListener();
        // The library's bottom controls and bottom progress bar are hidden; the custom controls of
        // MyJZVideoPlayerStandard are used instead.
        videoPlayer.bottomContainer.setVisibility(View.GONE);
        videoPlayer.bottomProgressBar.setVisibility(View.GONE);
        videoPlayer.resetProgressAndTime();
        // This handler is static library state shared by every JZ player, so it stays installed
        // until onDestroy clears it.
        JZVideoPlayer.setJzUserAction(new PlayerActionHandler());
        JZVideoPlayer.setVideoImageDisplayType(1);
    }

    public void loadVideo() {
        startTime = System.currentTimeMillis();

        // Null when the extra is missing or not a Movie, which leads to the error toast below.
        video =  (Movie) getIntent().getSerializableExtra("video");

        try {
            if (video != null) {
                videoPlayer.setVisibility(View.VISIBLE);
                videoPlayer.resetProgressAndTime();
                // The Movie's getThumbnail() value is the source handed to the player, with screen
                // 0 and the original title.
                videoPlayer.setUp(video.getThumbnail(), 0, video.getOriginalTitle());
                JZVideoPlayer.setVideoImageDisplayType(1);
                // The overridden startVideo does nothing when no data source was accepted, for
                // example when setUp received an empty map.
                videoPlayer.startVideo();
                if (!AppUtils.isNullOrEmpty(video.getThumbnail())) {
                    Picasso.get().load(video.getThumbnail()).fit().centerCrop().placeholder(R.drawable.img_default).error(R.drawable.img_default).into(videoPlayer.thumbImageView);
                } else {
                    videoPlayer.thumbImageView.setImageResource(R.drawable.img_default);
                }

                // On the first load autoPlayNext is true. Firing ON_ENTER_FULLSCREEN through the
                // handler switches the display type to 0 before the window goes fullscreen.
                if (autoPlayNext) {
                    videoPlayer.onEvent(JZUserAction.ON_ENTER_FULLSCREEN);
                    videoPlayer.startWindowFullscreen();
                }
            } else {
                Toast.makeText(this, "Không thể phát video này", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("PLAYER", "ERROR: " + e.getMessage());
            Toast.makeText(this, "Không thể phát video này", Toast.LENGTH_SHORT).show();
        }

        // The ads are loaded even when the video failed, so the exit path still has them ready.
        loadInterstitialAd();
        loadRewardedAd();

        InterstitialManager.getInstance(this).loadInterstitial();
    }

    private void showLastChapterToast() {
        Toast.makeText(this, R.string.chap_last, Toast.LENGTH_SHORT).show();
    }

    private void showFirstChapterToast() {
        Toast.makeText(this, R.string.chap_begin, Toast.LENGTH_SHORT).show();
    }

    /**
     * Steps forward 10 s, clamped to the end. With a position of 55,000 ms and a duration of
     * 60,000 ms, 65,000 is clamped to 60,000 and both bars show 100.
     */
    private void seekForward() {
        try {
            if (videoPlayer != null && JZMediaManager.jzMediaManager != null) {
                long current = JZMediaManager.getCurrentPosition() + 10000L;
                if (current >= JZMediaManager.getDuration()) {
                    current = JZMediaManager.getDuration();
                }
                JZMediaManager.seekTo(current);

                long duration = JZMediaManager.getDuration();
                // The progress is a percentage. A zero duration is replaced by 1 to avoid dividing
                // by zero.
                int progress = (int) (current * 100L / (duration == 0 ? 1L : duration));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Steps back 10 s, clamped to the start. With a duration of 120,000 ms, a position of 40,000
     * becomes 30,000 and the progress is 25; a position of 5,000 becomes 0.
     */
    private void seekBackward() {
        try {
            if (videoPlayer != null && JZMediaManager.jzMediaManager != null) {
                long current = JZMediaManager.getCurrentPosition() - 10000L;
                if (current < 0) {
                    current = 0;
                }
                JZMediaManager.seekTo(current);

                long duration = JZMediaManager.getDuration();
                int progress = (int) (current * 100L / (duration == 0 ? 1L : duration));
                videoPlayer.progressBar.setProgress(progress);
                videoPlayer.bottomProgressBar.setProgress(progress);
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleLockScreen() {
        try {
            if (videoPlayer != null) {
                // Each press toggles between the sensor and holding the current orientation.
                MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                // The toast reports the state the orientation has just been switched to.
                if (MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    Toast.makeText(this, R.string.enable_lock_screen, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.disable_lock_screen, Toast.LENGTH_SHORT).show();
                }
                // The new orientation is applied at once, not only when the player next enters
                // fullscreen.
                JZUtils.setRequestedOrientation(this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
            }
        } catch (Exception ignored) {
        }
    }

    private void showOptionsDialog() {
        @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.dialog_option_player, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(dialogView);

        LinearLayout lnQuality = dialogView.findViewById(R.id.lnQuality);
        LinearLayout lnServer = dialogView.findViewById(R.id.lnServer);
        LinearLayout lnDownload = dialogView.findViewById(R.id.lnDownload);
        LinearLayout lnBug = dialogView.findViewById(R.id.lnBug);

        Switch sAutoPlay = dialogView.findViewById(R.id.sAutoPlay);
        FontTextView tvServer = dialogView.findViewById(R.id.tvServer);
        FontTextView tvQuality = dialogView.findViewById(R.id.tvQuality);

        // The behaviour comes from the sheet container that setContentView wrapped the view in, so
        // it has to be looked up after setContentView.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((View) dialogView.getParent());

            tvServer.setText("Auto");
            tvQuality.setText("Auto");

            sAutoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                }
            });

            lnQuality.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

            lnServer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            lnBug.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

        lnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The peek height is set once the sheet is shown and its height is known, so the
                // whole sheet opens without being dragged.
                behavior.setPeekHeight(dialogView.getHeight());
            }
        });

        dialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape uses display type 1 and portrait uses 0; any other orientation leaves the type
        // unchanged.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                JZVideoPlayer.setVideoImageDisplayType(1);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                JZVideoPlayer.setVideoImageDisplayType(0);
                break;
        }
    }

    private void loadRewardedAd() {
        // getRewardedVideoAdInstance returns the SDK's shared rewarded ad object. The listener set
        // here handles only the close event.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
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
                // Reloads as soon as an ad closes, so the next exit has one ready.
                rewardedVideoAd.loadAd(getResources().getString(R.string.admob_reward), new AdRequest.Builder().build());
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

        rewardedVideoAd.loadAd(getResources().getString(R.string.admob_reward), new AdRequest.Builder().build());
    }

    private void showRewardedAdIfDue() {
        // Integer division truncates to whole minutes, so 90 s of viewing counts as 1.
        long elapsed = (System.currentTimeMillis() - startTime) / (60 * 1000);// thoi gian xem phim khoang bao nhieu phut
        // With SiteConfig.lastUpdateTime at 5, a user leaving after 4 min 59 s gets elapsed 4 and
        // sees no ad. The rewarded ad is preferred; an interstitial is used only when no rewarded
        // ad is loaded.
        if (SiteConfig.isEnabled && elapsed >= SiteConfig.lastUpdateTime) {
            if (rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
            } else {
                showInterstitialAd();
            }
        }
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_full));

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        // Only onAdClosed acts: it requests the next interstitial so another is ready later.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private void showInterstitialAd() {
        // Tries three sources in turn: this screen's own AdMob interstitial, then
        // InterstitialManager's (showInterstitial returns false when none is shown), then
        // StartAppAd.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else if (!InterstitialManager.getInstance(this).showInterstitial()) {
            startAppAd.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are re-applied each time the window regains focus, for example after the
        // options sheet or an ad closes.
        if (hasFocus) hideSystemUi();
    }

    private void hideSystemUi() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    public void setupOptional() {
    }

    /**
     * Installed statically in setupPlayer. It receives both the library's own action codes and the
     * codes 13-19 sent by MyJZVideoPlayerStandard's controls.
     */
    class PlayerActionHandler implements JZUserAction {
        private PlayerActionHandler() {
        }

        // Player user action codes
        @Override
        public void onEvent(int what, Object obj, int extra, Object... objects) {
            switch (what) {
                // These library events need no handling on this screen.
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
                    autoPlayNext = true;
                    // Fullscreen uses display type 0; leaving fullscreen switches back to 1.
                    JZVideoPlayer.setVideoImageDisplayType(0);
                    break;
                case ON_QUIT_FULLSCREEN:
                    // Quitting fullscreen turns auto-play off and sets MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION to the sensor before
                    // applying the screen lock with it.
                    autoPlayNext = false;
                    JZVideoPlayer.setVideoImageDisplayType(1);
                    MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    JZUtils.setRequestedOrientation(PlayOfflineActivity.this, MyJZVideoPlayerStandard.FULLSCREEN_ORIENTATION);
                    break;
                // Codes 13 and 14 only show the last-chapter and first-chapter toasts.
                case 13:
                    showLastChapterToast();
                    break;
                case 14:
                    showFirstChapterToast();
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
                    showOptionsDialog();
                    break;
                // Unlike the back button, the exit control skips JZVideoPlayer.backPress and
                // always runs the ad check, then finishes.
                case 19:
                    showRewardedAdIfDue();
                    finish();
                    break;
            }
        }
    }
}
