package com.pelrizo.animetv.watchings;

/**
 * HH247's title and watch pages have TOPHD's markup, so its player is TOPHD's.
 */
public class PlayHH247Activity extends PlayATopHDActivity {
}
