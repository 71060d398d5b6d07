package com.pelrizo.animetv.watchings;

/**
 * ACLIP's watch page lists its episodes in AHiA's markup, so its player is AHiA's.
 */
public class PlayACLIPActivity extends PlayAHiAActivity {
}
