/*
 * Full-screen launch screen that picks the theme, starts loading an AdMob interstitial and fetches
 * Firebase Remote Config before moving on to MainActivity. setupDisplayAndConfig stores the theme
 * index in SiteConfig, colors the background and prepares the config client. onPostResume starts
 * the fetch, and the first fetch to complete activates any new values. For installs of one day or
 * less it then opens MainActivity at once; otherwise, after two seconds, it shows the interstitial
 * over MainActivity if one has loaded. AppUtils.splashAdShown carries that outcome to
 * MainActivity.
 */
package com.pelrizo.animetv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.pelrizo.group.animetv.R;

import unnamed.AppUtils;
import unnamed.SiteConfig;

public class SplashActivity extends Activity {
    private SharedPreferences prefs;
    private RelativeLayout splashLayout;

    private FirebaseRemoteConfig remoteConfig;
    private FirebaseRemoteConfigSettings remoteConfigSettings;
    /**
     * Maximum age of cached values passed to fetch: 0 in developer mode, otherwise 3600.
     */
    private int cacheExpirationSeconds;

    private InterstitialAd interstitialAd;
    /**
     * Set by the first fetch completion. Later completions, such as from a fetch started by
     * another onPostResume, return early so that MainActivity is opened only once from here.
     */
    private boolean mainOpening;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);
        AppUtils.logSigningHash(this);
        // AdMob is initialized before setupDisplayAndConfig requests the interstitial.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        setupDisplayAndConfig();
    }

    private void setupDisplayAndConfig() {
        prefs = getSharedPreferences("Anime365", MODE_PRIVATE);
        // display_mode 0 and 1 are used directly as themeIndex, and 2 follows
        // AppUtils.getNightMode(). A missing key counts as 0.
        int displayMode = prefs.getInt("display_mode", 0);
        if (displayMode == 2) {
            SiteConfig.themeIndex = AppUtils.getNightMode();
        } else {
            SiteConfig.themeIndex = displayMode;
        }
        splashLayout = (RelativeLayout) findViewById(R.id.rlSplash);
        if (SiteConfig.themeIndex == 1) {
            splashLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
        } else {
            splashLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        loadInterstitialAd();

        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(remoteConfigSettings);

        // Cached values are reused for an hour unless developer mode is on.
        cacheExpirationSeconds = remoteConfig
                .getInfo()
                .getConfigSettings()
                .isDeveloperModeEnabled() ? 0 : 3600;
    }

    private void openMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
        // Called right after finish so the enter and exit animations replace the default
        // transition.
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_full));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("SplashAd", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("SplashAd", "onAdFailedToLoad: " + errorCode);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                // Loads a fresh ad after one is dismissed, since an interstitial that has been
                // shown cannot be shown again.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private void showAdOrContinue() {
        try {
            // MainActivity is started first and the interstitial is shown over it. Setting splashAdShown
            // tells MainActivity to skip its StartApp splash. Any exception still opens
            // MainActivity.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                AppUtils.splashAdShown = true;
                openMainActivity();
                interstitialAd.show();
            } else {
                openMainActivity();
            }
        } catch (Exception e) {
            openMainActivity();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The listener is tied to this activity, so the Tasks API removes it when the activity
        // stops, and the next onPostResume starts a new fetch.
        remoteConfig.fetch(cacheExpirationSeconds)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (mainOpening) {
                            return;
                        }
                        mainOpening = true;
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            remoteConfig.activateFetched();
                        }
                        // If the fetch failed, the flow continues with the previously activated
                        // values. Installs older than one day wait 2000 ms before
                        // showAdOrContinue, giving the interstitial requested in
                        // setupDisplayAndConfig more time to load; newer installs skip ads.
                        long daysSinceInstall = AppUtils.getDaysSinceInstall(SplashActivity.this);
                        if (daysSinceInstall > 1) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showAdOrContinue();
                                }
                            }, 2000);
                        } else {
                            openMainActivity();
                        }
                    }
                });
    }
}
