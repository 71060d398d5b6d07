package com.pelrizo.animetv.watchings;

/**
 * ABT's title and watch pages have ATVN's markup, so its player is ATVN's.
 */
public class PlayABTActivity extends PlayATVNActivity {
}
