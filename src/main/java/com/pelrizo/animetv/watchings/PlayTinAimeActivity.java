package com.pelrizo.animetv.watchings;

/**
 * ATIN's watch page lists its episodes in AHiA's markup, so its player is AHiA's.
 */
public class PlayTinAimeActivity extends PlayAHiAActivity {
}
