/*
 * Exercises the settings screen: the display-mode choice and the restart through the splash
 * screen, the rows that start outside activities, and logging out as seen from the main screen's
 * profile tab. Account and theme live in static fields of AccountStore and SiteConfig and in the
 * signed-in auth user, so setUp resets all of them before each test, keeping a login or theme from
 * one test out of the next. Outgoing intents are read back from the Robolectric shadow instead of
 * being launched, and dialogs are driven through ShadowDialog.
 */
package com.pelrizo.animetv.activities;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.pelrizo.animetv.MainActivity;
import com.pelrizo.animetv.SplashActivity;
import com.pelrizo.group.animetv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountStore;
import unnamed.SiteConfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * The store link that both the rate row and the version row must open.
     */
    private static final String STORE = "market://details?id=com.pelrizo.group.animetv";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With no account in memory and no signed-in user, a fresh settings screen hides its
        // logout row, as the second test checks.
        AccountStore.instance = null;
        SiteConfig.userAccount = null;
        SiteConfig.accountChanged = false;
        SiteConfig.themeIndex = 0;
        FirebaseAuth.getInstance().signOut();
    }

    private static SettingActivity start() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Clicks the row and returns the next intent the screen started, or null if the click started
     * none.
     */
    private static Intent tap(SettingActivity settings, int id) {
        settings.findViewById(id).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void nightThemeIsStoredAndTheAppRestartsInIt() {
        SettingActivity settings = start();
        assertEquals("Ban ngày", ((TextView) settings.findViewById(R.id.tvMode)).getText().toString());
        settings.findViewById(R.id.lnMode).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second entry of the mode list, which the checks below show is stored as 1.
        dialog.getListView().performItemClick(null, 1, 1);
        // Runs the work the click posted to the main thread, so the preference write and the
        // finish happen before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals(1, app.getSharedPreferences("Anime365", Context.MODE_PRIVATE).getInt("display_mode", 0));
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

        // Reset first, so the check below proves the splash screen reads the stored mode back and
        // does not see a value left over from the click.
        SiteConfig.themeIndex = 0;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        assertEquals(1, SiteConfig.themeIndex);
        assertEquals(app.getResources().getColor(R.color.night_bg_item),
                ((ColorDrawable) splash.findViewById(R.id.rlSplash).getBackground()).getColor());
        // A new settings screen now builds its mode label from the stored value.
        assertEquals("Ban đêm", ((TextView) start().findViewById(R.id.tvMode)).getText().toString());
    }

    @Test
    public void rowsOpenTheStoreShareAndMail() {
        SettingActivity settings = start();
        assertEquals(View.GONE, settings.findViewById(R.id.lnLogout).getVisibility());
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.subtitleVersion)).getText().toString());
        assertEquals(STORE, tap(settings, R.id.lnRateApp).getDataString());
        assertEquals(STORE, tap(settings, R.id.lnVersion).getDataString());
        assertEquals("market://details?id=com.example.moreapps", tap(settings, R.id.lnMoreApp).getDataString());

        // Share and feedback start a chooser, and the real intent sits in its EXTRA_INTENT, so
        // that inner intent is what gets checked.
        Intent share = tap(settings, R.id.lnShareApp).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.pelrizo.group.animetv", share.getStringExtra(Intent.EXTRA_TEXT));
        Intent mail = tap(settings, R.id.lnFeedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void logoutClearsTheAccountAndTheProfileTabShowsTheLoginPrompt() {
        // Both the auth user and the stored credentials are set up so that the main screen starts
        // signed in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("out@settings.example", "secret1");
        app.getSharedPreferences("AnimeTVAccount", Context.MODE_PRIVATE).edit()
                .putString("email", "out@settings.example").putString("password", "secret1").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the main screen finish its posted work, after which the login prompt is hidden.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.get().findViewById(R.id.tvLogin).getVisibility());

        main.get().findViewById(R.id.ivSetting).performClick();
        // Paused and stopped as if the settings screen had been launched over it, so that the
        // later restart replays the return.
        main.pause().stop();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.lnLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Đăng xuất thành công", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        assertNull(SiteConfig.userAccount);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logout must leave the credentials file empty, not just drop the password.
        assertTrue(app.getSharedPreferences("AnimeTVAccount", Context.MODE_PRIVATE).getAll().isEmpty());

        // Back on the main screen, the login prompt shows, the user name is hidden, and the
        // account-changed flag is false once the tab has refreshed.
        main.restart().start().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.tvLogin).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.tvNameUser).getVisibility());
        assertFalse(SiteConfig.accountChanged);
    }
}
