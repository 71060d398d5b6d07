// Stand-in for AdMob (served; ad services are not run here): a reward; none is ever given here.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
