package com.pelrizo.animetv.watchings;

/**
 * AH's watch page lists its servers and episodes in AHiA's markup, so its player is AHiA's.
 */
public class PlayAHActivity extends PlayAHiAActivity {
}
