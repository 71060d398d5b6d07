/*
 * Robolectric tests of MainActivity: its three tabs and their icons, the update dialog that the
 * remote config VERSION value controls, and the back-press flow that asks for a rating. setUp
 * resets the static theme and empties the remote config defaults, so each test starts from the
 * same state and has VERSION only when it sets one itself. start builds the activity through
 * create, start and resume, then runs the main looper so that work posted during startup has
 * finished before the checks.
 */
package com.pelrizo.animetv;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelrizo.group.animetv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import unnamed.SiteConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // themeIndex is static and lasts across tests, so a value left by another test would
        // change the colors here.
        SiteConfig.themeIndex = 0;
        // With empty defaults, VERSION exists only in the tests that set it.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>emptyMap());
    }

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks that startup posted, such as the tab setup and the dialogs.
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void showsThreeTabsWithTheirIcons() {
        MainActivity main = start();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.title_home), tabs.getTabAt(0).getText().toString());
        assertEquals(main.getString(R.string.title_category), tabs.getTabAt(1).getText().toString());
        assertEquals(main.getString(R.string.title_user), tabs.getTabAt(2).getText().toString());
        // At startup tab 0 has its selected icon.
        assertEquals(R.drawable.i_tab_home_select, shadowOf(tabs.getTabAt(0).getIcon()).getCreatedFromResId());

        // Selecting tab 2 must move the pager to page 2 and give tab 0 its plain icon back.
        tabs.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(R.drawable.i_tab_home, shadowOf(tabs.getTabAt(0).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.i_tab_user_select, shadowOf(tabs.getTabAt(2).getIcon()).getCreatedFromResId());
    }

    @Test
    public void offersTheUpdateOnlyWhenTheRemoteVersionDiffers() {
        // With VERSION "1.0", no dialog may appear. With "2.0", the update dialog shows, and its
        // button opens the store page while the activity keeps running.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("VERSION", "1.0"));
        start();
        assertNull(ShadowDialog.getLatestDialog());

        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("VERSION", "2.0"));
        MainActivity main = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tvUpdate).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.pelrizo.group.animetv", store.getDataString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backAsksForARatingUntilRatedThenNeedsTwoPresses() {
        MainActivity main = start();
        // The first back press, with nothing rated yet, shows the rating dialog. Its button saves
        // rate_app as true, opens the store and finishes the activity.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tvUpdate).performClick();
        assertTrue(app.getSharedPreferences("Anime365", Context.MODE_PRIVATE).getBoolean("rate_app", false));
        assertEquals("market://details?id=com.pelrizo.group.animetv", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());

        // rate_app stays true in the preferences, so a new activity asks for no rating and needs
        // two back presses to close.
        main = start();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // Three seconds pass, so the next press counts as a first press again and doesn't close
        // the activity; only the press after it finishes.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
