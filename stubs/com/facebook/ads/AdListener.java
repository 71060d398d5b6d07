// Stand-in for Facebook Audience Network (served; ad services are not run here): what an ad reports; only onError is ever
// called here.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
