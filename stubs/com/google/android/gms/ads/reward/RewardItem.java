// Stand-in for AdMob (not served): a reward; none is ever given here.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
