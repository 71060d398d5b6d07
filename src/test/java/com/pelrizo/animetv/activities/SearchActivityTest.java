/*
 * Drives the search screen through its keyword box: each search types a keyword and fires the IME
 * search action, and results are read from the video list or, per site, through
 * ListScreensTest.listed. One test checks that every site answering a shared keyword lists the
 * same two titles. Another checks that an unmatched keyword and a lost network both end with an
 * empty list and the spinner hidden. The last checks that typed keywords come back as newest-first
 * suggestions on the next screen.
 */
package com.pelrizo.animetv.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import unnamed.VideoSource;

import static com.pelrizo.animetv.activities.ListScreensTest.HSBD;
import static com.pelrizo.animetv.activities.ListScreensTest.HSR;
import static com.pelrizo.animetv.activities.ListScreensTest.afterLoad;
import static com.pelrizo.animetv.activities.ListScreensTest.listed;
import static com.pelrizo.animetv.activities.ListScreensTest.set;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.waitFor;
import static unnamed.VideoSource.*;

/** Search across the sites of the live branch (SiteConfig.startPage 1) and the keyword history. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** Opens the screen as the Home tab does, once it has read the history. */
    private static SearchActivity open() throws Exception {
        return afterLoad(() -> Robolectric.buildActivity(SearchActivity.class).setup().get());
    }

    /**
     * Returns true only so the call can serve as a value-returning lambda, as afterLoad(() ->
     * search(...)) needs; it does not report whether a search ran.
     */
    private static boolean search(SearchActivity screen, String keyword) {
        AutoCompleteTextView box = (AutoCompleteTextView) screen.findViewById(R.id.edtSearch);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return true;
    }

    /**
     * Reads the count from the result list's adapter at the moment of the call, without waiting
     * for any load to finish.
     */
    private static int results(SearchActivity screen) {
        return ((RecyclerView) screen.findViewById(R.id.rvVideo)).getAdapter().getItemCount();
    }

    @Test
    public void aSharedKeywordListsBothTitlesFromEverySiteThatHoldsThem() throws Exception {
        final SearchActivity screen = open();
        // Wrapped in afterLoad so the listing below is read only after the search's loading.
        afterLoad(() -> search(screen, "Hiệp Sĩ"));
        Map<VideoSource, Set<String>> found = listed(screen);
        // AVG's search API is hidden, so its search page answers
        assertEquals(EnumSet.of(AH, AVN, AVS, ATVN, AHiA, TOPHD, AH69, AVG), found.keySet());
        // Each site in the set must list exactly the two shared titles, no more and no fewer.
        for (Set<String> titles : found.values()) {
            assertEquals(set(HSBD, HSR), titles);
        }
    }

    @Test
    public void aKeywordNobodyHoldsAndNoNetworkEndWithNoItem() throws Exception {
        final SearchActivity screen = open();
        final View loading = screen.findViewById(R.id.pbLoading);
        search(screen, "Doraemon");
        // Checked at once: the spinner shows as soon as the search starts, before any site
        // answers.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(0, results(screen));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next search ends right away with a toast, the spinner hidden
        // and the list still empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        search(screen, "Hiệp Sĩ");
        assertEquals(screen.getString(R.string.not_connection_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(0, results(screen));
    }

    @Test
    public void pastKeywordsAreOfferedNewestFirstNextTime() throws Exception {
        final SearchActivity first = open();
        // The keyword is kept before the search starts; offline, no search runs on past the test
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The repeat is the point: searches for Hiệp Sĩ, Rồng, Hiệp Sĩ must give [Hiệp Sĩ, Rồng],
        // with the repeated keyword moved to the front and not stored twice.
        for (String keyword : new String[]{"Hiệp Sĩ", "Rồng", "Hiệp Sĩ"}) {
            search(first, keyword);
        }
        first.finish();

        // A second screen reads the stored history, so its suggestion adapter shows what the first
        // screen kept.
        ListAdapter offered = ((AutoCompleteTextView) open().findViewById(R.id.edtSearch)).getAdapter();
        assertEquals(2, offered.getCount());
        assertEquals("Hiệp Sĩ", offered.getItem(0));
        assertEquals("Rồng", offered.getItem(1));
    }
}
