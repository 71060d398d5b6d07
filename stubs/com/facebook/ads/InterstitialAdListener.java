// Stand-in for Facebook Audience Network (served; ad services are not run here): what a full-screen ad reports.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
