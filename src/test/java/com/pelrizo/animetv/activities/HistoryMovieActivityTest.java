/*
 * Robolectric tests of the watch-history screen. Three titles on each of eleven sites fill 33 rows
 * through addMovieHistory, each with a rising play time, and the expected newest-first order is
 * built alongside. The screen is then opened, its first 30 items and the three that a scroll adds
 * are checked through the intents each tap starts, and clear-all is confirmed through the ivDelete
 * dialog. A second test covers an empty history.
 */
package com.pelrizo.animetv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import unnamed.AnimeDatabase;
import unnamed.Movie;
import unnamed.SiteConfig;
import unnamed.VideoSource;

import static com.pelrizo.animetv.activities.FavoriteMovieActivityTest.listed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sitestub.SiteStandIn.movie;
import static sitestub.SiteStandIn.openEach;
import static sitestub.SiteStandIn.waitFor;
import static unnamed.VideoSource.*;

/** The watch history, newest first, 30 a page with more on scroll, and clear-all. */
@RunWith(RobolectricTestRunner.class)
public class HistoryMovieActivityTest {

    /**
     * Collects the Movie from each tapped item. It also checks that the started screen's class
     * name, from its last dot on and lowercased, contains the site name; for example, an AH title
     * must open a class whose simple name contains "ah".
     */
    private static List<Movie> opened(HistoryMovieActivity screen) {
        List<Movie> movies = new ArrayList<>();
        for (Intent intent : openEach(screen, (RecyclerView) screen.findViewById(R.id.rvVideoNew), R.id.lnMovie)) {
            String screenName = intent.getComponent().getClassName();
            assertTrue(screenName.substring(screenName.lastIndexOf('.')).toLowerCase()
                    .contains(movie(intent).getSource().name().toLowerCase()));
            movies.add(movie(intent));
        }
        return movies;
    }

    @Test
    public void listsPlayedTitlesNewestFirstPagesOnScrollAndClears() throws Exception {
        // The theme index is static and this class has no @Before method, so the test sets the
        // first theme itself.
        SiteConfig.themeIndex = 0;
        AnimeDatabase db = new AnimeDatabase(RuntimeEnvironment.getApplication());
        String[][] titles = {{"hiep-si-bong-dem", "Hiệp Sĩ Bóng Đêm"}, {"hiep-si-rong", "Hiệp Sĩ Rồng"},
                {"co-gai-mua-ha", "Cô Gái Mùa Hạ"}};
        // Eleven sites, so three titles give 33 rows: three more than one page holds.
        VideoSource[] sites = {AH, ATVN, AVN, AVS, TOPHD, HH247, AHiA, AH69, A4U, AVNN, AVG};
        List<String> newestFirst = new ArrayList<>();
        // Each row's time is one millisecond later than the row before, so every row added later
        // is strictly newer.
        long played = 1700000000000L;
        for (String[] title : titles) {
            for (VideoSource site : sites) {
                // As a detail screen's play button stores it: the time played in url
                Movie m = listed(site, title[0], title[1]);
                // The HSBD row on AH gets "1700000000000" and the CGMH row on AVG, the 33rd, gets
                // "1700000000032".
                m.setUrl("" + played++);
                db.addMovieHistory(m);
                // Inserting at index 0 reverses the order of addition, so index 0 ends up as the
                // last row added, CGMH on AVG.
                newestFirst.add(0, m.getThumbnail());
            }
        }

        final HistoryMovieActivity screen = Robolectric.buildActivity(HistoryMovieActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HistoryMovieActivity.class)).setup().get();
        final RecyclerView grid = (RecyclerView) screen.findViewById(R.id.rvVideoNew);
        waitFor(() -> grid.getAdapter() != null);
        List<Movie> page = opened(screen);
        // Only the newest 30 of the 33 rows load up front.
        assertEquals(30, page.size());
        for (int i = 0; i < 30; i++) {
            assertEquals(newestFirst.get(i), page.get(i).getThumbnail());
        }
        assertEquals("Cô Gái Mùa Hạ", page.get(0).getOriginalTitle());

        // An explicit measure and layout gives the grid a 900 by 300 size. The scroll can then
        // move past the bound rows and reach the end that triggers the next page.
        grid.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 900, 300);
        grid.scrollBy(0, 100000);
        // The remaining 3 of the 33 rows arrive.
        waitFor(() -> grid.getAdapter().getItemCount() == 33);
        // Index 32 is the oldest row, HSBD on AH.
        assertEquals("Hiệp Sĩ Bóng Đêm", opened(screen).get(32).getOriginalTitle());

        screen.findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Đã xóa lịch sử xem", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid.getAdapter().getItemCount());
        // Reading the history again from 0 returns nothing, so the rows were removed from the
        // database and not only from the grid.
        assertTrue(db.getMovieHistory(0).isEmpty());
    }

    @Test
    public void anEmptyHistorySaysSoAndHasNothingToClear() throws Exception {
        final HistoryMovieActivity screen = Robolectric.buildActivity(HistoryMovieActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HistoryMovieActivity.class)).setup().get();
        waitFor(() -> ((RecyclerView) screen.findViewById(R.id.rvVideoNew)).getAdapter() != null);
        // An empty history shows its toast as soon as loading ends.
        assertEquals("Chưa có lịch sử xem", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Clearing with nothing stored gives the same message the favourites screen uses when it
        // has nothing to delete.
        assertEquals("Bạn không có bộ phim nào", ShadowToast.getTextOfLatestToast());
    }
}
