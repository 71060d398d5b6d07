// Stand-in for the StartApp SDK (not served): what a banner reports; only onFailedToReceiveAd is
// ever called here.
package com.startapp.android.publish.ads.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View banner);

    void onFailedToReceiveAd(View banner);

    void onClick(View banner);
}
