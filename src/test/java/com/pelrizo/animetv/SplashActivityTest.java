/*
 * Robolectric tests of which screen SplashActivity opens and when. Each test sets the package's
 * first-install time, builds the activity and runs the main looper. It then checks what was
 * started and the static splashAdShown flag, which setUp clears because it lasts across tests. A
 * fresh install goes straight to MainActivity. An install three days old waits about two seconds
 * for an ad and then opens MainActivity. A pause and resume must not start MainActivity twice. The
 * display_mode preference sets the night theme.
 */
package com.pelrizo.animetv;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.pelrizo.group.animetv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import unnamed.AppUtils;
import unnamed.SiteConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppUtils.splashAdShown = false;
    }

    private void installedDaysAgo(int days) {
        // One day is 86400000 ms. The L suffix makes the product a long, so it does not overflow
        // int: 3 days gives 259200000.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * 86400000L;
    }

    @Test
    public void newInstallOpensMainAtOnce() {
        installedDaysAgo(0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The ad was never tried, so the flag stays false.
        assertFalse(AppUtils.splashAdShown);
    }

    @Test
    public void pausedAndResumedBeforeTheFetchEndsItOpensMainOnce() {
        installedDaysAgo(0);
        // The pause and resume run before the looper idles, while startup work is still pending.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().pause().resume().get();
        ShadowLooper.idleMainLooper();

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A second started activity would mean MainActivity was opened twice.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void olderInstallTriesTheAdFirstAndOpensMainWhenNoneLoaded() {
        installedDaysAgo(3);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // For the older install nothing opens at first, because the splash waits for the ad.
        assertNull(shadowOf(splash).getNextStartedActivity());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The ad never filled, so MainActivity keeps its own splash.
        assertFalse(AppUtils.splashAdShown);
    }

    @Test
    public void nightModeFromSettings() {
        installedDaysAgo(0);
        // commit writes at once, so the value is already saved when the activity reads it during
        // creation.
        app.getSharedPreferences("Anime365", Context.MODE_PRIVATE).edit().putInt("display_mode", 1).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // display_mode 1 becomes themeIndex 1, and the splash root gets the night background
        // color.
        assertEquals(1, SiteConfig.themeIndex);
        ColorDrawable background = (ColorDrawable) splash.findViewById(R.id.rlSplash).getBackground();
        assertEquals(app.getResources().getColor(R.color.night_bg_item), background.getColor());
    }
}
