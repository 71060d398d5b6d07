// Stand-in for the StartApp SDK's full-screen ads (not served): ads never fill, so the splash
// and the back-press ad show nothing.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.ads.splash.SplashConfig;

public class StartAppAd {

    public enum AdMode {
        AUTOMATIC
    }

    public StartAppAd(Context context) {
    }

    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
    }

    public static void disableSplash() {
    }

    public void loadAd(AdMode mode) {
    }

    public void onBackPressed() {
    }
}
