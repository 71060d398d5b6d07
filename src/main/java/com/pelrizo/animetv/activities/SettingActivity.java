/*
 * Settings screen for rating, sharing, sending feedback, opening another store listing, switching
 * the display mode and logging out. onCreate applies the stored display mode and inflates the
 * layout. It then runs initViews, initPreferences, setListeners and applyNightTheme in that order;
 * the last three read fields that initViews fills, so initViews must come first. Each row click
 * lands in onClick, which dispatches by comparing the clicked view with those fields. Display mode
 * and login state are shared with the rest of the app through SiteConfig static fields and the
 * "Anime365" preferences file, and both dialogs read SiteConfig.themeIndex to choose night
 * styling.
 */
package com.pelrizo.animetv.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;
import com.pelrizo.animetv.SplashActivity;
import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;

import unnamed.AccountStore;
import unnamed.AppUtils;
import unnamed.SiteConfig;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Row containers found in initViews; optionLayout is only restyled in night mode and gets no
     * click listener.
     */
    private LinearLayout rateAppLayout, shareAppLayout, feedbackLayout, moreAppLayout, modeLayout, logoutLayout, versionLayout, optionLayout;
    private LinearLayout titleLayout, mainLayout;
    private FontTextView titleModeText, modeText, rateText, shareText, feedbackText, moreText, titleVersionText, subtitleVersionText;
    private ImageView backIcon;
    private ImageView modeIcon;

    /**
     * Indexed by the stored "display_mode" value, so the order must match the dialog items in
     * showModeDialog: 0 and 1 are fixed modes and 2 is the automatic one.
     */
    private String[] modeNames = {"Ban ngày", "Ban đêm", "Tự động"};

    /**
     * Both are created once in initPreferences and reused later by the mode dialog, which writes
     * through the same editor.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the mode is applied before any view is inflated.
        AppUtils.applyDisplayMode(this);
        setContentView(R.layout.activity_setting);

        // The order matters: initPreferences and setListeners dereference views that initViews
        // looks up.
        initViews();
        initPreferences();
        setListeners();

        // Runs last because it restyles views that initViews fetched and initPreferences already
        // filled.
        applyNightTheme();
    }

    /**
     * Only themeIndex 1 changes anything. For any other value the colours from the layout stay as
     * they are, so this method never restores day styling itself.
     */
    private void applyNightTheme() {
        if (SiteConfig.themeIndex == 1) {
            modeIcon.setImageResource(R.drawable.ic_tab_theme);
            modeText.setTextColor(getResources().getColor(R.color.colorGray));
            titleModeText.setTextColor(getResources().getColor(R.color.colorWhite));
            rateText.setTextColor(getResources().getColor(R.color.colorWhite));
            shareText.setTextColor(getResources().getColor(R.color.colorWhite));
            feedbackText.setTextColor(getResources().getColor(R.color.colorWhite));
            moreText.setTextColor(getResources().getColor(R.color.colorWhite));
            titleVersionText.setTextColor(getResources().getColor(R.color.colorWhite));
            subtitleVersionText.setTextColor(getResources().getColor(R.color.colorGray));

            titleLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));

            moreAppLayout.setBackgroundResource(R.drawable.bg_item_night);
            shareAppLayout.setBackgroundResource(R.drawable.bg_item_night);
            feedbackLayout.setBackgroundResource(R.drawable.bg_item_night);
            modeLayout.setBackgroundResource(R.drawable.bg_item_night);
            rateAppLayout.setBackgroundResource(R.drawable.bg_item_night);
            logoutLayout.setBackgroundResource(R.drawable.bg_item_night);
            versionLayout.setBackgroundResource(R.drawable.bg_item_night);
            optionLayout.setBackgroundResource(R.drawable.bg_item_night);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatch is by object identity against the fields set in initViews. The version row
        // opens the same store listing as the rate row, and a click on any other view does
        // nothing.
        if (view == feedbackLayout) {
            sendFeedback();
        } else if (view == rateAppLayout) {
            rateApp();
        } else if (view == shareAppLayout) {
            shareApp();
        } else if (view == moreAppLayout) {
            openMoreApps();
        } else if (view == modeLayout) {
            showModeDialog();
        } else if (view == versionLayout) {
            rateApp();
        } else if (view == logoutLayout) {
            showLogoutDialog();
        } else if (view == backIcon) {
            finish();
        }
    }

    /**
     * Every id must exist in activity_setting, because the later setup steps call methods on these
     * fields without null checks.
     */
    public void initViews() {
        rateAppLayout = (LinearLayout) findViewById(R.id.lnRateApp);
        shareAppLayout = (LinearLayout) findViewById(R.id.lnShareApp);
        feedbackLayout = (LinearLayout) findViewById(R.id.lnFeedback);
        versionLayout = (LinearLayout) findViewById(R.id.lnVersion);
        moreAppLayout = (LinearLayout) findViewById(R.id.lnMoreApp);
        modeLayout = (LinearLayout) findViewById(R.id.lnMode);
        logoutLayout = (LinearLayout) findViewById(R.id.lnLogout);
        titleLayout = (LinearLayout) findViewById(R.id.lnTitle);
        mainLayout = (LinearLayout) findViewById(R.id.lnMain);

        titleModeText = (FontTextView) findViewById(R.id.tvTitleMode);
        modeText = (FontTextView) findViewById(R.id.tvMode);
        modeIcon = (ImageView) findViewById(R.id.ivMode);
        rateText = (FontTextView) findViewById(R.id.tvRate);
        shareText = (FontTextView) findViewById(R.id.tvShare);
        feedbackText = (FontTextView) findViewById(R.id.tvFeedback);
        moreText = (FontTextView) findViewById(R.id.tvMore);
        titleVersionText = (FontTextView) findViewById(R.id.titleVersion);
        subtitleVersionText = (FontTextView) findViewById(R.id.subtitleVersion);
        backIcon = (ImageView) findViewById(R.id.ivBack);
        optionLayout = (LinearLayout) findViewById(R.id.lnOption);
    }

    public void initPreferences() {
        // display_mode is read from this file here, and showModeDialog writes it back through the
        // editor created on the next line.
        preferences = getSharedPreferences("Anime365", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // The stored int indexes modeNames directly. showModeDialog only writes 0, 1 or 2, and a
        // missing key falls back to 0, which shows the first name.
        modeText.setText(modeNames[preferences.getInt("display_mode", 0)]);

        // If the package info lookup throws, the exception is swallowed and the subtitle keeps
        // whatever text the layout gave it.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            subtitleVersionText.setText(versionName);
        } catch (Exception e) {
        }

        // The logout row is shown only while userAccount is set. Logging out clears it, so the row
        // is hidden the next time this screen opens.
        if (SiteConfig.userAccount != null) {
            logoutLayout.setVisibility(View.VISIBLE);
        } else {
            logoutLayout.setVisibility(View.GONE);
        }
    }

    public void setListeners() {
        rateAppLayout.setOnClickListener(this);
        shareAppLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        moreAppLayout.setOnClickListener(this);
        modeLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        versionLayout.setOnClickListener(this);
        backIcon.setOnClickListener(this);
    }

    private void shareApp() {
        Intent sharingIntent;
        sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        String shareUrl = "http://play.google.com/store/apps/details?id=" + getPackageName();

        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share app");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);

        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.app_name)));
    }

    /**
     * Tries the market: scheme first and falls back to the web URL when no activity handles it.
     * NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
     * opens it as its own task, so Back returns here.
     */
    private void rateApp() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * The message/rfc822 type narrows the chooser to email apps. The recipient, subject (the app
     * name) and a starter body are prefilled, and if no activity can take the chooser intent a
     * device_not_email toast is shown instead.
     */
    private void sendFeedback() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@support.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT   , "Phản hồi: . . .");
            startActivity(Intent.createChooser(intent, "Gửi email..."));
        } catch (ActivityNotFoundException anf) {
            Toast.makeText(SettingActivity.this, R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same two-step pattern as rateApp, but for a fixed listing id instead of this app's package.
     */
    private void openMoreApps() {
        try {
            Uri uri = Uri.parse("market://details?id=com.example.moreapps");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.example.moreapps")));
        }
    }

    /**
     * The single-choice list pre-checks the stored mode. Its three items follow the same 0/1/2
     * order as modeNames.
     */
    private void showModeDialog() {
        final CharSequence[] items = {getResources().getString(R.string.mode_day),
                getResources().getString(R.string.mode_night), getString(R.string.theme_auto)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Captured once when the dialog opens; the click handler compares the tapped index against
        // this value.
        final int currentMode = preferences.getInt("display_mode", 0);
        // The plain builder is replaced by one with the night dialog style only when the night
        // theme is active.
        if (SiteConfig.themeIndex == 1)
            builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
        builder.setTitle(R.string.mode_title)
                .setSingleChoiceItems(items, currentMode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Tapping the already-checked item saves nothing and only closes the
                        // dialog.
                        if (currentMode != item) {
                            preferencesEditor.putInt("display_mode", item);
                            // apply writes to disk in the background, but the new value is visible
                            // in memory at once, so the restarted screens read it.
                            preferencesEditor.apply();

                            // the automatic mode follows the system's day/night setting
                            if (item == 2)
                                SiteConfig.themeIndex = AppUtils.getNightMode();
                            else SiteConfig.themeIndex = item;
                            // Restarts through SplashActivity. CLEAR_TOP plus finishAffinity
                            // closes this screen and the others in its affinity, so every screen
                            // is rebuilt with the new themeIndex. Any exception here is ignored,
                            // and the dialog still closes.
                            try {
                                Intent intent = new Intent(SettingActivity.this, SplashActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finishAffinity();
                            } catch (Exception e) {
                            }
                        }
                        // Reached on both paths, so the dialog always closes after a tap.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * Confirmation dialog whose style and warning icon both follow SiteConfig.themeIndex. The No
     * button only cancels it.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (SiteConfig.themeIndex == 1)
            builder = new AlertDialog.Builder(this, R.style.AlertDialogStyleNight);
        builder.setIcon(SiteConfig.themeIndex == 1 ? R.drawable.i_warning_night : R.drawable.i_warning)
                .setTitle(getString(R.string.logout_title))
                .setMessage(R.string.want_to_logout);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Logout clears every session source in turn: the stored account, all WebView
                // cookies, the Facebook access token, the in-memory user and the Firebase sign-in.
                AccountStore.getInstance(SettingActivity.this).clearAccount();
                // This removes every cookie in the app's WebView store, not only the cookies of
                // one site.
                CookieManager.getInstance().removeAllCookie();
                AccessToken.setCurrentAccessToken(null);
                // A null userAccount makes initPreferences hide the logout row.
                SiteConfig.userAccount = null;

                FirebaseAuth.getInstance().signOut();
                Toast.makeText(SettingActivity.this, "Đăng xuất thành công", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                // Sets the shared accountChanged flag before this screen closes.
                SiteConfig.accountChanged = true;
                finish();
            }
        });

        builder.create().show();
    }
}
