package com.pelrizo.animetv.watchings;

/**
 * AH69's pages are AVN's, so its player is AVN's.
 */
public class PlayAH69Activity extends PlayAVNActivity {
}
