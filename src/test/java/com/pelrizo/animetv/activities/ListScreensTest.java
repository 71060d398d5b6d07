/*
 * Robolectric tests of the list screens. Each screen is opened through afterLoad, which counts the
 * AsyncTasks it starts and waits for them to finish. Every item is then tapped, and the Movie each
 * intent carries is grouped by site into sorted title sets that are compared with expected sets
 * built from six title constants. tapChip switches the genre and year screens, and scrolling the
 * new-updates grid loads a further page. Two more tests cover each screen without network and
 * MainActivity's Category tiles.
 */
package com.pelrizo.animetv.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelrizo.animetv.MainActivity;
import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AppConfig;
import unnamed.Movie;
import unnamed.VideoSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.movie;
import static sitestub.SiteStandIn.openEach;
import static sitestub.SiteStandIn.waitFor;
import static unnamed.VideoSource.*;

/** The list screens through their loaders against the site stand-in, and the Category tiles. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * Short keys for the six titles that the listings carry. Expected results are sets of these
     * names, not of links.
     */
    static final String HSBD = "Hiệp Sĩ Bóng Đêm", HSR = "Hiệp Sĩ Rồng", CGMH = "Cô Gái Mùa Hạ",
            TPMM = "Thành Phố Máy Móc", KKPD = "Kiếm Khách Phương Đông", MTT = "Mèo Thám Tử";

    /**
     * The number of AsyncTasks started but not yet finished. The executor installed by afterLoad
     * and its wait share this counter.
     */
    private static final AtomicInteger loading = new AtomicInteger();

    /** Runs the action and waits until the AsyncTasks it started have reported back. */
    static <T> T afterLoad(Callable<T> action) throws Exception {
        // Each task runs on the real thread pool while being counted, so the wait can tell when
        // loading is over. The override is installed before the action runs, so tasks started
        // during the action are counted.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            loading.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decremented in finally, so a task that throws still lets the wait reach
                    // zero.
                    loading.decrementAndGet();
                }
            });
        });
        T result = action.call();
        waitFor(() -> loading.get() == 0);
        return result;
    }

    static <T extends Activity> T open(final Class<T> screen) throws Exception {
        // create, start and resume all run inside afterLoad, so loaders started in any of them are
        // waited for.
        return afterLoad(() -> Robolectric.buildActivity(screen).setup().get());
    }

    /** Taps every item; each opens the screen of its site for that title. Gives the titles by site. */
    static Map<VideoSource, Set<String>> listed(Activity screen, int listId, int itemId) {
        // EnumMap and TreeSet give site and title order, and Set equality ignores order anyway.
        // The results therefore equal EnumSet and set() expectations whatever order the list
        // shows.
        Map<VideoSource, Set<String>> bySite = new EnumMap<>(VideoSource.class);
        List<Intent> opened = openEach(screen, (RecyclerView) screen.findViewById(listId), itemId);
        for (Intent intent : opened) {
            Movie m = movie(intent);
            // Every item must open a detail or info screen, or a play screen, in the app's
            // package.
            assertTrue(intent.getComponent().getClassName().matches("com\\.pelrizo\\.animetv\\.(detail\\.(Detail|Info)|watchings\\.Play).*"));
            // Page links must begin with AppConfig.host.
            assertTrue(m.getThumbnail().startsWith(AppConfig.host));
            // A title listed twice on one site counts once.
            bySite.computeIfAbsent(m.getSource(), k -> new TreeSet<>()).add(m.getOriginalTitle());
        }
        return bySite;
    }

    static Map<VideoSource, Set<String>> listed(Activity screen) {
        // Most screens use rvVideo with lnMovie items. The top chart uses lnVideo items and the
        // curated screens use rvVideoHot.
        return listed(screen, R.id.rvVideo, R.id.lnMovie);
    }

    static Set<String> set(String... titles) {
        return new TreeSet<>(Arrays.asList(titles));
    }

    /**
     * The union over all sites, used where only which titles appear matters, not which site listed
     * them.
     */
    static Set<String> all(Map<VideoSource, Set<String>> bySite) {
        Set<String> titles = new TreeSet<>();
        for (Set<String> each : bySite.values()) {
            titles.addAll(each);
        }
        return titles;
    }

    static void tapChip(Activity screen, int index) {
        RecyclerView chips = (RecyclerView) screen.findViewById(R.id.rvCate);
        // measure(0, 0) is an unspecified spec, and the 40000-wide layout leaves room for every
        // chip to be bound. findViewHolderForAdapterPosition then finds the chip at index instead
        // of null.
        chips.measure(0, 0);
        chips.layout(0, 0, 40000, 200);
        chips.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.lnPlaylist).performClick();
    }

    @Test
    public void newUpdatesMixEightSitesAndScrollingLoadsTheNextPage() throws Exception {
        final AnimeNewUpdateActivity screen = open(AnimeNewUpdateActivity.class);
        Map<VideoSource, Set<String>> page1 = listed(screen);
        // The first page mixes eight sites, and AH alone gives four titles.
        assertEquals(EnumSet.of(AH, AVS, AVN, AVG, AHiA, TOPHD, AH69, ATVN), page1.keySet());
        assertEquals(set(HSBD, HSR, CGMH, TPMM), page1.get(AH));

        final RecyclerView grid = (RecyclerView) screen.findViewById(R.id.rvVideo);
        // Scrolling up first and then far down makes each call a new scroll that ends at the
        // bottom, so a second call can trigger loading again.
        Callable<Void> scrollToEnd = () -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 900, 300);
            grid.scrollBy(0, -100000);
            grid.scrollBy(0, 100000);
            return null;
        };
        // Offline, the end of the list only says so; back online, the next scroll loads page 2.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network can be restored after the offline attempt.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        afterLoad(scrollToEnd);
        assertEquals(screen.getString(R.string.not_connection_internet), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        afterLoad(scrollToEnd);
        Map<VideoSource, Set<String>> page2 = listed(screen);
        // Page 2 adds KKPD and MTT for AH and ATVN. AVN has five titles, without TPMM.
        assertEquals(set(HSBD, HSR, CGMH, TPMM, KKPD, MTT), page2.get(AH));
        assertEquals(set(HSBD, HSR, CGMH, TPMM, KKPD, MTT), page2.get(ATVN));
        assertEquals(set(HSBD, HSR, CGMH, KKPD, MTT), page2.get(AVN));
    }

    @Test
    public void topChartRanksAvsAvnAndAtvn() throws Exception {
        final TopChartActivity screen = open(TopChartActivity.class);
        // The chart's items use lnVideo, and only three sites are ranked.
        Map<VideoSource, Set<String>> day = listed(screen, R.id.rvVideo, R.id.lnVideo);
        assertEquals(EnumSet.of(AVS, AVN, ATVN), day.keySet());
        // AVS's chart lists five titles, without MTT.
        assertEquals(set(HSBD, HSR, CGMH, TPMM, KKPD), day.get(AVS));
    }

    @Test
    public void genreChipsListTheirGenreAndAnEmptyGenreSaysSo() throws Exception {
        final AnimeGenreActivity screen = open(AnimeGenreActivity.class);
        Map<VideoSource, Set<String>> action = listed(screen);
        // The screen opens on its first genre, which five sites fill with four titles.
        assertEquals(EnumSet.of(AH, AVS, AVN, ATVN, AVG), action.keySet());
        assertEquals(set(HSBD, HSR, TPMM, KKPD), all(action));

        // "Thợ săn tiền thưởng": no site holds a title of it
        afterLoad(() -> {
            tapChip(screen, 2);
            return null;
        });
        // The empty genre gives the updating toast and an empty adapter.
        assertEquals(screen.getString(R.string.anime_updating), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.rvVideo)).getAdapter().getItemCount());

        // "Hài hước"
        afterLoad(() -> {
            tapChip(screen, 4);
            return null;
        });
        Map<VideoSource, Set<String>> comedy = listed(screen);
        // Four sites, and MTT is the only title.
        assertEquals(EnumSet.of(AH, AVN, ATVN, AVG), comedy.keySet());
        assertEquals(set(MTT), all(comedy));
    }

    @Test
    public void seasonScreenListsWinter2019() throws Exception {
        // The screen opens on winter 2019, which four sites list with HSBD and HSR.
        Map<VideoSource, Set<String>> winter = listed(open(AnimeBySeasonActivity.class));
        assertEquals(EnumSet.of(ATVN, AH, AVN, AVS), winter.keySet());
        assertEquals(set(HSBD, HSR), all(winter));
    }

    @Test
    public void yearScreenListsTheYearFromAhAndAvn() throws Exception {
        final AnimeByYearActivity screen = open(AnimeByYearActivity.class);
        Map<VideoSource, Set<String>> y2019 = listed(screen);
        assertEquals(set(HSBD, HSR), y2019.get(AH));
        assertEquals(set(HSBD, HSR), y2019.get(AVN));

        // "Khác": before 2012
        afterLoad(() -> {
            // Index 8 is the last year chip.
            tapChip(screen, 8);
            return null;
        });
        Map<VideoSource, Set<String>> older = listed(screen);
        assertEquals(set(MTT), older.get(AH));
        assertEquals(set(MTT), older.get(AVN));
    }

    @Test
    public void foreignScreenListsChineseCartoonsFromAhAndAvn() throws Exception {
        Map<VideoSource, Set<String>> chinese = listed(open(AnimeNgoaiActivity.class));
        assertEquals(set(KKPD), chinese.get(AH));
        assertEquals(set(KKPD), chinese.get(AVN));
    }

    @Test
    public void seriesAndMoviesScreensListTheirKind() throws Exception {
        // AH, AVS and AVN each list the same four series, and ATVN and AVG are checked only as
        // present sites.
        Map<VideoSource, Set<String>> series = listed(open(PhimBoActivity.class));
        assertEquals(EnumSet.of(AH, AVS, AVN, ATVN, AVG), series.keySet());
        for (VideoSource site : EnumSet.of(AH, AVS, AVN)) {
            assertEquals(set(HSBD, HSR, CGMH, KKPD), series.get(site));
        }

        Map<VideoSource, Set<String>> movies = listed(open(PhimLeActivity.class));
        assertEquals(EnumSet.of(AH, AVS, AVN, ATVN, AVG), movies.keySet());
        // Each site's movies differ: AVN lacks TPMM and AVS lacks MTT.
        assertEquals(set(TPMM, MTT), movies.get(AH));
        assertEquals(set(TPMM, MTT), movies.get(ATVN));
        assertEquals(set(MTT), movies.get(AVN));
        assertEquals(set(TPMM), movies.get(AVS));
    }

    @Test
    public void curatedScreensListTheirFeeds() throws Exception {
        // The curated screens list into rvVideoHot. The Japanese feed must leave out KKPD, the
        // title the foreign screen lists as Chinese.
        Set<String> japanese = all(listed(open(AnimeJapaneseActivity.class), R.id.rvVideoHot, R.id.lnMovie));
        assertTrue(japanese.containsAll(set(HSBD, HSR, CGMH, TPMM, MTT)) && !japanese.contains(KKPD));
        // containsAll lets these feeds carry extra titles beyond the six.
        assertTrue(all(listed(open(AnimeLegendActivity.class), R.id.rvVideoHot, R.id.lnMovie)).containsAll(set(HSBD, HSR, CGMH, TPMM, KKPD, MTT)));
        assertTrue(all(listed(open(UserRecommendActivity.class), R.id.rvVideoHot, R.id.lnMovie)).containsAll(set(HSBD, HSR, CGMH, TPMM, KKPD, MTT)));

        // The upcoming feed, then ATVN's upcoming page
        AnimeTrailerActivity trailers = open(AnimeTrailerActivity.class);
        RecyclerView grid = (RecyclerView) trailers.findViewById(R.id.rvVideoHot);
        Map<VideoSource, Set<String>> upcoming = listed(trailers, R.id.rvVideoHot, R.id.lnMovie);
        // Two items but one title: HSR comes once from the feed and once from ATVN's page, and the
        // title set merges them.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(set(HSR), all(upcoming));
        assertTrue(upcoming.containsKey(ATVN));
    }

    @Test
    public void withoutNetworkEachScreenOnlySaysSo() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Each of the twelve screens is opened offline. The screen's simple name is the assertion
        // message, so a failure names the screen.
        for (Class<? extends Activity> screen : Arrays.asList(AnimeNewUpdateActivity.class, TopChartActivity.class,
                AnimeGenreActivity.class, AnimeBySeasonActivity.class, AnimeByYearActivity.class, AnimeNgoaiActivity.class,
                PhimBoActivity.class, PhimLeActivity.class, AnimeJapaneseActivity.class, AnimeLegendActivity.class,
                AnimeTrailerActivity.class, UserRecommendActivity.class)) {
            ShadowToast.reset();
            // Not wrapped in afterLoad, since the connection toast is expected at once.
            Activity a = Robolectric.buildActivity(screen).setup().get();
            assertEquals(screen.getSimpleName(), a.getString(R.string.not_connection_internet), ShadowToast.getTextOfLatestToast());
            // Screens use either rvVideo or rvVideoHot, so the list is looked up under whichever
            // id exists.
            RecyclerView list = (RecyclerView) a.findViewById(a.findViewById(R.id.rvVideo) != null ? R.id.rvVideo : R.id.rvVideoHot);
            // The adapter may never have been set when nothing loaded, so null also passes.
            assertTrue(screen.getSimpleName(), list.getAdapter() == null || list.getAdapter().getItemCount() == 0);
        }
    }

    @Test
    public void categoryTilesOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tiles and screens are parallel arrays: the tile at index i must start the screen at
        // index i.
        int[] tiles = {R.id.lnTheLoai, R.id.lnHoatHinh, R.id.lnHuyenThoai, R.id.lnMua, R.id.lnPhimBo, R.id.lnPhimLe,
                R.id.lnNam, R.id.lnTrailer, R.id.lnAnimeNhat, R.id.lnDeXuat};
        Class<?>[] screens = {AnimeGenreActivity.class, AnimeNgoaiActivity.class, AnimeLegendActivity.class,
                AnimeBySeasonActivity.class, PhimBoActivity.class, PhimLeActivity.class, AnimeByYearActivity.class,
                AnimeTrailerActivity.class, AnimeJapaneseActivity.class, UserRecommendActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            // getNextStartedActivity consumes the recorded intent, so each tap is checked against
            // its own start.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
