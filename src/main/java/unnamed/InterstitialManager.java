/*
 * Loads and shows one Facebook Audience Network full-screen ad from a lazily created shared
 * instance, using the placement id in the fan_full string resource. loadInterstitial must run
 * before showInterstitial, which shows the ad only once it has loaded and is still valid. Each
 * listener callback only writes a log message.
 */
package unnamed;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.pelrizo.group.animetv.R;

public class InterstitialManager {

    private Context context;
    private InterstitialAd interstitialAd;
    public static InterstitialManager instance;

    public InterstitialManager(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context is kept for the life of the process and used for every later
     * load.
     */
    public static InterstitialManager getInstance(Context context) {
        if (instance == null)
            instance = new InterstitialManager(context);
        return instance;
    }

    public void loadInterstitial() {
        // Each call creates a new ad object, which replaces the one that showInterstitial and
        // destroyInterstitial act on.
        interstitialAd = new InterstitialAd(context, context.getResources().getString(R.string.fan_full));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                AppUtils.logError("Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                AppUtils.logError("Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                AppUtils.logError("Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                AppUtils.logError("Interstitial ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                AppUtils.logError("Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                AppUtils.logError("Interstitial ad impression logged!");
            }
        });
        interstitialAd.loadAd();
    }

    /**
     * Returns true only when show() was called. It returns false when nothing was loaded, the load
     * has not finished or failed, or the loaded ad was invalidated, so callers can carry on
     * without the ad.
     */
    public boolean showInterstitial() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            if (interstitialAd.isAdInvalidated()) {
                return false;
            } else {
                interstitialAd.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing before the first load.
     */
    public void destroyInterstitial() {
        if (interstitialAd != null)
            interstitialAd.destroy();
    }

}
