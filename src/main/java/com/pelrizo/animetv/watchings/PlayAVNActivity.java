package com.pelrizo.animetv.watchings;

/**
 * AVN's watch page lists its servers and episodes in AHiA's markup, so its player is AHiA's.
 */
public class PlayAVNActivity extends PlayAHiAActivity {
}
