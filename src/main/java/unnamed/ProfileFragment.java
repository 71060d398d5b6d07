/*
 * Fragment that silently signs the user back into Firebase from credentials kept by AccountStore,
 * then shows either the account header or a login prompt. onViewCreated binds views, wires clicks,
 * starts the session restore and the banner load, then applies the night theme, in that order,
 * because every later step uses the bound fields. Signed-in state lives in the static
 * SiteConfig.userAccount, which the three sign-in paths set, logout clears and updateProfileUi
 * reads. SiteConfig.themeIndex and SiteConfig.accountChanged are read too. Clicks open the login,
 * list and settings screens, a logout dialog or store pages, and ad views are destroyed in
 * onDestroyView.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.pelrizo.animetv.activities.DownloadAnimeActivity;
import com.pelrizo.animetv.activities.FavoriteMovieActivity;
import com.pelrizo.animetv.activities.HistoryMovieActivity;
import com.pelrizo.animetv.activities.LoginActivity;
import com.pelrizo.animetv.activities.SettingActivity;
import com.pelrizo.animetv.utils.FontTextView;
import com.pelrizo.group.animetv.R;
import com.squareup.picasso.Picasso;

/**
 * Profile tab: restores the signed-in account into SiteConfig.userAccount, shows the account
 * header, a banner ad and links to other screens and store pages.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {
    private LinearLayout mainLayout;
    private FontTextView loginText, userNameText;
    private FontTextView historyTitle, favoriteTitle, skipAdsTitle, downloadTitle, haiAppTitle, adsText, appVipText, featureText;
    private ImageView avatarImage, coverImage;
    private ProgressBar loadingBar;
    private ImageView settingIcon;
    private LinearLayout favoriteLayout, historyLayout, downloadLayout, haiAppLayout, skipAdsAppLayout, avatarLayout, adsFrame, adsLayout, appVipLayout, featureLayout;
    /**
     * AdMob banner created in loadBannerAd, held so onDestroyView can destroy it.
     */
    private AdView mAdView;
    /**
     * Facebook banner, assigned only when the AdMob request fails and null otherwise;
     * onDestroyView checks for that null.
     */
    private com.facebook.ads.AdView mFbAdView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must run first: setClickListeners, loadAccountAndAds and applyNightTheme all
        // dereference the fields it assigns, and would throw NullPointerException on an unbound
        // one.
        bindViews(view);
        setClickListeners();
        loadAccountAndAds();
        applyNightTheme();
    }

    /**
     * Looks up each view in fragment_profile by id. An id absent from the layout leaves its field
     * null.
     */
    public void bindViews(View view) {
        avatarImage = view.findViewById(R.id.ivAvatar);
        coverImage = view.findViewById(R.id.ivCover);
        loginText = view.findViewById(R.id.tvLogin);
        settingIcon = view.findViewById(R.id.ivSetting);
        userNameText = view.findViewById(R.id.tvNameUser);
        loadingBar = view.findViewById(R.id.pbLoading);
        favoriteLayout = view.findViewById(R.id.lnFavorite);
        historyLayout = view.findViewById(R.id.lnHistory);
        downloadLayout = view.findViewById(R.id.lnDownload);
        haiAppLayout = view.findViewById(R.id.lnAppHai);
        skipAdsAppLayout = view.findViewById(R.id.lnAppSkipAds);
        mainLayout = view.findViewById(R.id.lnMain);
        avatarLayout = view.findViewById(R.id.lnAvatar);
        adsFrame = view.findViewById(R.id.frameAds);
        adsLayout = view.findViewById(R.id.lnAds);
        appVipLayout = view.findViewById(R.id.lnAppVip);
        featureLayout = view.findViewById(R.id.lnFeature);
        historyTitle = view.findViewById(R.id.titleHistory);
        favoriteTitle = view.findViewById(R.id.titleFavorite);
        skipAdsTitle = view.findViewById(R.id.titleSkipAds);
        downloadTitle = view.findViewById(R.id.titleDownload);
        haiAppTitle = view.findViewById(R.id.titleAppHai);
        adsText = view.findViewById(R.id.tvAds);
        appVipText = view.findViewById(R.id.tvAppVip);
        featureText = view.findViewById(R.id.tvFeature);
    }

    /**
     * All eight views share this fragment as listener, so onClick tells them apart by comparing
     * the clicked view against these fields.
     */
    public void setClickListeners() {
        loginText.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        haiAppLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        skipAdsAppLayout.setOnClickListener(this);
        settingIcon.setOnClickListener(this);
    }

    public void loadAccountAndAds() {
        // restoreSession is called on every call, but the banner only loads when getDaysSinceInstall
        // returns more than 1.
        restoreSession();
        // For example, a result of 1 or less skips loadBannerAd entirely, so no ad request is
        // made.
        if (AppUtils.getDaysSinceInstall(getActivity()) > 1L)
            loadBannerAd();
    }

    private void loadBannerAd() {
        mAdView = new AdView(getActivity());
        // MEDIUM_RECTANGLE is the 300x250 AdMob size, matching the 250-high Facebook
        // RECTANGLE_HEIGHT_250 fallback built in onAdFailedToLoad.
        mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mAdView.setAdUnitId(getActivity().getResources().getString(R.string.admob_banner));
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        // Clearing the container before adding keeps a single banner in adsLayout, even if this
        // method runs again.
        adsLayout.removeAllViews();
        adsLayout.addView(mAdView);
        mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                // adsFrame is only made visible once an ad has content to show.
                adsFrame.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppUtils.logError("onError Admob");
                // This callback can arrive after the fragment has detached. Without the check,
                // getActivity() would be null in the constructor below.
                if (getActivity() == null) return;
                // Fall back to a Facebook Audience Network banner
                com.facebook.ads.AdView adView = new com.facebook.ads.AdView(getActivity(), getActivity().getResources().getString(R.string.fan_banner), com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
                // Stored so onDestroyView also destroys the fallback banner.
                mFbAdView = adView;
                // Replaces the failed AdMob view in the same container.
                adsLayout.removeAllViews();
                adsLayout.addView(adView);
                adView.setAdListener(new com.facebook.ads.AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        AppUtils.logError("onError Facebbok: " + adError.getErrorMessage() + " | " + adError.getErrorCode());
                        // Once both ad networks have failed, the whole ad frame is hidden.
                        adsFrame.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        adsFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                });
                // The listener is attached before this call, so onError or onAdLoaded reports the
                // outcome of this request.
                adView.loadAd();
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    private void restoreSession() {
        // The header starts in a loading state. Each branch below reaches updateProfileUi, which
        // hides loadingBar, either at once or from a sign-in callback. The exception is a failure
        // callback that arrives after the fragment has detached.
        loginText.setVisibility(View.VISIBLE);
        userNameText.setVisibility(View.GONE);
        avatarLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);

        // A non-null userAccount means this process already signed in, so no new sign-in call is
        // made.
        if (SiteConfig.userAccount == null) {
            String email = AccountStore.getInstance(getActivity()).getEmail();
            String password = AccountStore.getInstance(getActivity()).getPassword();
            String tokenFacebook = AccountStore.getInstance(getActivity()).getFacebookToken();
            String tokenGoogle = AccountStore.getInstance(getActivity()).getGoogleToken();

            // Order decides which stored credential is used: email and password (both non-empty),
            // then the Facebook token, then the Google token. For example, a stored email,
            // password and Facebook token lead only to signInWithEmail.
            if (!AppUtils.isNullOrEmpty(email) && !AppUtils.isNullOrEmpty(password))
                signInWithEmail(email, password);
            else if (!AppUtils.isNullOrEmpty(tokenFacebook))
                signInWithFacebook(tokenFacebook);
            else if (!AppUtils.isNullOrEmpty(tokenGoogle))
                signInWithGoogle(tokenGoogle);
            else updateProfileUi();
        } else updateProfileUi();
    }

    /**
     * Sign-in, Facebook and Google share the same outcome: success fills userAccount, and failure
     * other than a network error clears the stored account.
     */
    private void signInWithEmail(String email, String password) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The result arrives asynchronously, so onViewCreated returns while loadingBar is still
        // showing.
        auth.signInWithEmailAndPassword(email, password).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                handleAuthResult(authResult);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("AnimeTv", "Exception: " + e.toString());
                // Drops the result once the fragment has detached, since the toast and
                // AccountStore both need an activity.
                if (getActivity() == null) return;
                // A network error leaves the stored credentials in place, so the next
                // restoreSession tries again. Meanwhile the header shows the login prompt, because
                // userAccount is still null.
                if (e instanceof FirebaseNetworkException) {
                    updateProfileUi();
                    return;
                }
                Toast.makeText(getActivity(), "Phiên làm việc hết hạn. Vui lòng đăng nhập lại", Toast.LENGTH_LONG).show();
                // Clearing the store stops restoreSession from retrying the rejected credentials
                // on later visits.
                AccountStore.getInstance(getActivity()).clearAccount();
                // userAccount is still null here, so this shows the logged-out header.
                updateProfileUi();
            }
        });
    }

    private void signInWithFacebook(final String token) {
        // The stored Facebook token is turned into a Firebase credential. Failures are handled by
        // the same rules as in signInWithEmail.
        AuthCredential credential = FacebookAuthProvider.getCredential(token);
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                handleAuthResult(authResult);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("AnimeTv", "Exception: " + e.toString());
                if (getActivity() == null) return;
                if (e instanceof FirebaseNetworkException) {
                    updateProfileUi();
                    return;
                }
                Toast.makeText(getActivity(), "Phiên làm việc hết hạn. Vui lòng đăng nhập lại", Toast.LENGTH_LONG).show();
                AccountStore.getInstance(getActivity()).clearAccount();
                updateProfileUi();
            }
        });
    }

    private void signInWithGoogle(final String token) {
        // The stored token is passed as the Google ID token, with no access token.
        AuthCredential credential = GoogleAuthProvider.getCredential(token, null);
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                handleAuthResult(authResult);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("AnimeTv", "Exception: " + e.toString());
                if (getActivity() == null) return;
                if (e instanceof FirebaseNetworkException) {
                    updateProfileUi();
                    return;
                }
                Toast.makeText(getActivity(), "Phiên làm việc hết hạn. Vui lòng đăng nhập lại", Toast.LENGTH_LONG).show();
                AccountStore.getInstance(getActivity()).clearAccount();
                updateProfileUi();
            }
        });
    }

    /**
     * Copies the Firebase user's fields into a fresh UserAccount, replacing any earlier one in
     * SiteConfig. getPhotoUrl returns a Uri that may be null, so photoUrl is only set when present
     * and otherwise stays null, sending updateProfileUi to the default avatar.
     */
    private void handleAuthResult(AuthResult authResult) {
        SiteConfig.userAccount = new UserAccount();
        SiteConfig.userAccount.setUid(authResult.getUser().getUid());
        SiteConfig.userAccount.setDisplayName(authResult.getUser().getDisplayName());
        if (authResult.getUser().getPhotoUrl() != null)
            SiteConfig.userAccount.setPhotoUrl(authResult.getUser().getPhotoUrl().toString());
        SiteConfig.userAccount.setEmail(authResult.getUser().getEmail());
        updateProfileUi();
    }

    /**
     * With userAccount set it shows name and avatar; otherwise it shows the login prompt. Both
     * paths hide the loading bar.
     */
    private void updateProfileUi() {
        if (SiteConfig.userAccount != null) {
            // The shown name falls back in order: display name, then the email text before '@',
            // then a fixed anonymous label. For example, an email whose '@' is at index 4 shows
            // its first four characters.
            if (!AppUtils.isNullOrEmpty(SiteConfig.userAccount.getDisplayName()))
                userNameText.setText(SiteConfig.userAccount.getDisplayName());
            else if (!AppUtils.isNullOrEmpty(SiteConfig.userAccount.getEmail()))
                userNameText.setText(SiteConfig.userAccount.getEmail().substring(0, SiteConfig.userAccount.getEmail().indexOf("@")));
            else userNameText.setText("Ẩn danh");

            if (!AppUtils.isNullOrEmpty(SiteConfig.userAccount.getPhotoUrl())) {
                // The same photo URL feeds two Picasso requests: an oval-cropped avatar here and a
                // plain center-cropped cover below. fit() waits until each ImageView has been
                // measured, and the placeholder and error drawables cover loading and failure.
                Picasso.get().load(SiteConfig.userAccount.getPhotoUrl()).placeholder(R.drawable.thumb_account).error(R.drawable.thumb_account).fit().centerCrop().transform(new RoundedTransformationBuilder().oval(true).build()).into(avatarImage);
                Picasso.get().load(SiteConfig.userAccount.getPhotoUrl()).placeholder(R.drawable.bg_account).error(R.drawable.bg_account).fit().centerCrop().into(coverImage);
            } else {
                avatarImage.setImageResource(R.drawable.avatar);
                coverImage.setImageResource(R.drawable.bg_account);
            }
            userNameText.setVisibility(View.VISIBLE);
            loginText.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            avatarLayout.setVisibility(View.VISIBLE);
        } else {
            // The logged-out header keeps avatarLayout visible, so tapping avatarImage still opens
            // LoginActivity.
            avatarImage.setImageResource(R.drawable.thumb_account);
            coverImage.setImageResource(R.drawable.bg_account);
            userNameText.setVisibility(View.GONE);
            loginText.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            avatarLayout.setVisibility(View.VISIBLE);
        }
    }

    private void applyNightTheme() {
        // A themeIndex of 1 switches text to white and backgrounds to night resources; any other
        // value keeps the inflated colors.
        if (SiteConfig.themeIndex == 1) {
            favoriteTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            haiAppTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            downloadTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            skipAdsTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            adsText.setTextColor(getResources().getColor(R.color.colorWhite));
            appVipText.setTextColor(getResources().getColor(R.color.colorWhite));
            featureText.setTextColor(getResources().getColor(R.color.colorWhite));
            historyTitle.setTextColor(getResources().getColor(R.color.colorWhite));

            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            favoriteLayout.setBackgroundResource(R.drawable.bg_item_night);
            historyLayout.setBackgroundResource(R.drawable.bg_item_night);
            downloadLayout.setBackgroundResource(R.drawable.bg_item_night);
            adsFrame.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            appVipLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            featureLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
        }
    }

    private void showLogoutDialog() {
        if (getActivity() != null) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            // The night builder replaces the default one. Any themeIndex other than 1 keeps the
            // activity's default dialog theme.
            if (SiteConfig.themeIndex == 1)
                alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyleNight);
            alertDialog.setIcon(SiteConfig.themeIndex == 1 ? R.drawable.i_warning_night : R.drawable.i_warning);
            alertDialog.setTitle(getString(R.string.logout_title));
            alertDialog.setMessage(R.string.want_to_logout);
            alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing AccountStore keeps restoreSession from signing back in.
                    // removeAllCookie drops WebView cookies, and setCurrentAccessToken(null) drops
                    // the Facebook SDK's current token.
                    AccountStore.getInstance(getActivity()).clearAccount();
                    CookieManager.getInstance().removeAllCookie();
                    AccessToken.setCurrentAccessToken(null);
                    // With userAccount null, the next avatar tap opens login and not this dialog.
                    SiteConfig.userAccount = null;
                    FirebaseAuth.getInstance().signOut();
                    // The header is updated here directly rather than through updateProfileUi, so
                    // loadingBar and avatarLayout keep their current visibility.
                    loginText.setVisibility(View.VISIBLE);
                    userNameText.setVisibility(View.GONE);
                    avatarImage.setImageResource(R.drawable.thumb_account);
                    coverImage.setImageResource(R.drawable.bg_account);
                    Toast.makeText(getActivity(), "Đăng xuất thành công", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
            AlertDialog popup = alertDialog.create();
            popup.show();
        }
    }

    //region ============ HANDLE ON CLICK ================
    @Override
    public void onClick(View v) {
        // Views are matched by reference against the fields set in bindViews. A click on any other
        // view does nothing.
        if (v == loginText) {
            // Request code 1000 pairs with onActivityResult, which refreshes the header only when
            // the result code is 1001.
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1000);
        } else if (v == avatarImage) {
            if (SiteConfig.userAccount == null) {
                startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1000);
                getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
            } else showLogoutDialog();
        } else if (v == favoriteLayout) {
            startActivity(new Intent(getActivity(), FavoriteMovieActivity.class));
            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
        } else if (v == historyLayout) {
            startActivity(new Intent(getActivity(), HistoryMovieActivity.class));
            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
        } else if (v == downloadLayout) {
            startActivity(new Intent(getActivity(), DownloadAnimeActivity.class));
            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
        } else if (v == settingIcon) {
            startActivity(new Intent(getActivity(), SettingActivity.class));
            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
        } else if (v == skipAdsAppLayout) {
            if (getActivity() != null) {
                try {
                    String appPackage = "com.example.skipads";
                    // The market: scheme is tried first. With no app to handle it, startActivity
                    // throws ActivityNotFoundException and the catch opens the web store page
                    // instead.
                    Uri uri = Uri.parse("market://details?id=" + appPackage);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT
                    // together with MULTIPLE_TASK opens it as a separate task.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + "com.example.skipads")));
                }
            }
        } else if (v == haiAppLayout) {
            if (getActivity() != null) {
                try {
                    String appPackage = "com.example.group.haitet";
                    // Same market-then-web fallback as the skip-ads link, for a different package.
                    Uri uri = Uri.parse("market://details?id=" + appPackage);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + "com.example.group.haitet")));
                }
            }
        }
    }

    // Receive callback from login, when login success then update Ui
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request or result code, such as a cancelled login, leaves the header
        // unchanged.
        if (requestCode == 1000 && resultCode == 1001)
            updateProfileUi();
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reset before the refresh, so each sign-out triggers exactly one update here.
        if (SiteConfig.accountChanged) {
            SiteConfig.accountChanged = false;
            updateProfileUi();
        }
    }

    @Override
    public void onDestroyView() {
        // Ads are destroyed before super.onDestroyView and their references dropped, so no
        // destroyed ad view outlives the view hierarchy it was added to.
        if (mAdView != null) mAdView.destroy();
        if (mFbAdView != null) mFbAdView.destroy();
        mAdView = null;
        mFbAdView = null;
        super.onDestroyView();
    }
}
