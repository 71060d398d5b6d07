/*
 * Main screen that hosts a tabbed ViewPager and handles app-level prompts. onCreate initializes
 * the StartApp SDK and then shows or disables its splash, depending on install age and on whether
 * SplashActivity already showed an ad. It then builds the pager and tabs, loads preferences and
 * first-tab icons, applies night colors, asks for storage permission and preloads an interstitial.
 * The tab listener swaps each of the first three tabs between a normal and a selected icon. Back
 * presses open a rate dialog until the "rate_app" preference is true; after that, a second press
 * within two seconds exits. A remote version that differs from the installed one opens an update
 * dialog.
 */
package com.pelrizo.animetv;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;
import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.InterstitialManager;
import unnamed.MainPagerAdapter;
import unnamed.SiteConfig;

public class MainActivity extends AppCompatActivity {
    private ViewPager pager;
    private MainPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * True for two seconds after the first back press once rating is done. A second press inside
     * that window exits.
     */
    boolean exitPending = false;
    /**
     * Entries come in pairs per tab: index position*2 is the normal icon and position*2+1 is the
     * selected one, so tab 1 uses entries 2 and 3.
     */
    private int[] tabIcons = {
            R.drawable.i_tab_home,
            R.drawable.i_tab_home_select,
            R.drawable.i_tab_category,
            R.drawable.i_tab_category_select,
            R.drawable.i_tab_user,
            R.drawable.i_tab_user_select
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before the splash decision below, which calls into it.
        StartAppSDK.init(this, getResources().getString(R.string.start_app_id), false);
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_main);
        long daysSinceInstall = AppUtils.getDaysSinceInstall(this);
        // The StartApp splash runs only when getDaysSinceInstall exceeds 1 and AppUtils.splashAdShown is
        // false. SplashActivity sets splashAdShown when it shows its own interstitial, so two
        // full-screen ads do not stack.
        if (daysSinceInstall > 1 && !AppUtils.splashAdShown) {
            StartAppAd.showSplash(this, savedInstanceState,
                    new SplashConfig()
                            .setTheme(SplashConfig.Theme.ASHEN_SKY)
                            .setAppName(getResources().getString(R.string.app_name))
                            .setLogo(R.drawable.logo_app_startapp)
                            .setOrientation(SplashConfig.Orientation.PORTRAIT)
            );
        } else {
            StartAppAd.disableSplash();
        }
        // setupViews must run first, because the tab listener, the icon setup and the night colors
        // all dereference tabLayout. loadPrefsAndIcons also creates the prefs that onBackPressed
        // reads.
        setupViews();
        setupTabListener();
        loadPrefsAndIcons();
        applyNightTheme();
        requestStoragePermission();
        InterstitialManager.getInstance(this).loadInterstitial();
    }

    private void setupViews() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        pager = (ViewPager) findViewById(R.id.pager);
        // Retains up to MainPagerAdapter.pageCount pages on each side of the current one, so
        // switching tabs does not recreate their fragments.
        pager.setOffscreenPageLimit(MainPagerAdapter.pageCount);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // All three tabs are first reset to their normal icons, then the selected one gets
                // index position*2+1; selecting tab 2 sets tabIcons[5]. If a tab is missing,
                // getTabAt returns null, and the resulting exception is swallowed.
                try {
                    tabLayout.getTabAt(0).setIcon(tabIcons[0]);
                    tabLayout.getTabAt(1).setIcon(tabIcons[2]);
                    tabLayout.getTabAt(2).setIcon(tabIcons[4]);
                    tabLayout.getTabAt(tab.getPosition()).setIcon(tabIcons[tab.getPosition() * 2 + 1]);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void loadPrefsAndIcons() {
        // SplashActivity reads display_mode from this same "Anime365" file; here it holds the
        // rate_app flag.
        prefs = getSharedPreferences("Anime365", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        SiteConfig.startPage = AppConfig.getLongFlag();
        try {
            // Tab 0 is given its selected icon (index 1) by hand. It was already selected in
            // setupViews before the listener was added, so onTabSelected never ran for it.
            tabLayout.getTabAt(0).setIcon(tabIcons[1]);
            tabLayout.getTabAt(1).setIcon(tabIcons[2]);
            tabLayout.getTabAt(2).setIcon(tabIcons[4]);
        } catch (Exception ignored) {
        }
        checkAppVersion();
    }

    private void requestStoragePermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] PERMISSIONS = {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                };
                // Both permissions are requested together, with request code 1, when
                // AppUtils.hasPermissions reports them not held. Below API 23 nothing is
                // requested, because such permissions are granted at install.
                if (!AppUtils.hasPermissions(this, PERMISSIONS)) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void checkAppVersion() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            String remoteVersion = AppConfig.getRemoteVersion();
            // Any difference from the installed versionName shows the dialog, not only a newer
            // remote value: installed 1.3 with remote 1.2 still prompts. A null or empty remote
            // value skips the check, and exceptions such as a missing package are only printed.
            if (!AppUtils.isNullOrEmpty(remoteVersion) && !version.equals(remoteVersion)) {
                showUpdateDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Until the user taps rate in the dialog, every back press opens the rate dialog instead
        // of exiting, and both of its buttons finish the activity.
        if (!prefs.getBoolean("rate_app", false)) {
            showRateDialog();
        } else {
            if (exitPending) {
                super.onBackPressed();
            } else {
                exitPending = true;
                Toast.makeText(MainActivity.this, "Nhấn thêm lần nữa để thoát", Toast.LENGTH_SHORT).show();
                // Clears exitPending after 2000 ms, so a press later than that shows the toast
                // again instead of exiting.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }

    private void showRateDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // themeIndex 1 selects the night layouts, here and in the update dialog.
        if (SiteConfig.themeIndex == 1) {
            dialog.setContentView(R.layout.dialog_rate_app_night);
        } else {
            dialog.setContentView(R.layout.dialog_rate_app);
        }
        FontTextView update = (FontTextView) dialog.findViewById(R.id.tvUpdate);
        FontTextView cancel = (FontTextView) dialog.findViewById(R.id.tvCancel);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Stored before leaving so that later back presses skip this dialog and use the
                // double-press exit; cancel does not store it.
                prefsEditor.putBoolean("rate_app", true);
                prefsEditor.apply();

                // The market: URI targets the Play Store app. If nothing handles it,
                // ActivityNotFoundException falls back to the web page for the same package id.
                // The flags open the store as a separate task that is not kept in history.
                final Uri uri = Uri.parse("market://details?id=" + getPackageName());
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                // MainActivity closes whether the store opened through the app or the web
                // fallback.
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private void applyNightTheme() {
        // Only night mode (themeIndex 1) changes colors; otherwise the layout defaults stay.
        if (SiteConfig.themeIndex == 1) {
            tabLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            tabLayout.setTabTextColors(getResources().getColor(R.color.colorTab),
                    getResources().getColor(R.color.colorPrimary));
        }
    }

    private void showUpdateDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (SiteConfig.themeIndex == 1) {
            dialog.setContentView(R.layout.dialog_update_version_night);
        } else {
            dialog.setContentView(R.layout.dialog_update_version);
        }
        FontTextView update = (FontTextView) dialog.findViewById(R.id.tvUpdate);
        FontTextView cancel = (FontTextView) dialog.findViewById(R.id.tvCancel);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Uri uri = Uri.parse("market://details?id=" + getPackageName());
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                // Unlike the rate dialog, neither button finishes the activity and nothing is
                // stored. The prompt therefore returns on the next onCreate for as long as the
                // versions differ.
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
