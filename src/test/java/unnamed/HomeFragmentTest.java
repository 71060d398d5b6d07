/*
 * Checks the main screen's home content against the feed served at AppConfig.host: the banner
 * slider and its dots, the new-updates grid, the top-chart strip, and the screen with no network.
 * The grid and strip tests tap every laid-out item through openEach. They reduce the started
 * intents to the set of their video sources, so each test asserts which sites a section mixes
 * rather than how many items it has.
 */
package unnamed;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrizo.animetv.MainActivity;
import com.pelrizo.animetv.activities.SearchActivity;
import com.pelrizo.group.animetv.R;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.movie;
import static sitestub.SiteStandIn.openEach;
import static sitestub.SiteStandIn.waitFor;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private MainActivity start() {
        // setup() runs create, start and resume, so the home content is already loading when the
        // test starts waiting.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Each tapped item must open a detail screen whose title page lies under AppConfig.host; the
     * EnumSet drops repeats, so the result says which sources appeared, not how often.
     */
    private static Set<VideoSource> sources(List<Intent> opened) {
        Set<VideoSource> sources = EnumSet.noneOf(VideoSource.class);
        for (Intent intent : opened) {
            assertTrue(intent.getComponent().getClassName().startsWith("com.pelrizo.animetv.detail.Detail"));
            assertTrue(movie(intent).getThumbnail().startsWith(AppConfig.host));
            sources.add(movie(intent).getSource());
        }
        return sources;
    }

    @Test
    public void bannerSliderShowsTheFeedWithDotsAndOpensATitle() throws Exception {
        final MainActivity main = start();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The pager gets its adapter only after the banner feed has loaded in the background.
        waitFor(() -> pager.getAdapter() != null);
        int slides = pager.getAdapter().getCount();
        assertTrue(slides > 1);
        // The indicator holds one dot per slide.
        assertEquals(slides, ((WormDotsIndicator) main.findViewById(R.id.worm_dots_indicator)).getChildCount());

        // Tapping the first slide's image opens that slide's title, matched by the name shown on
        // it.
        ViewGroup slide = (ViewGroup) pager.getChildAt(0);
        slide.findViewById(R.id.imgMovie).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(((TextView) slide.findViewById(R.id.tvName)).getText().toString(), movie(detail).getOriginalTitle());
        // a detail screen, or the player of a site without one (AVG)
        assertTrue(detail.getComponent().getClassName().matches("com\\.pelrizo\\.animetv\\.(detail\\.(Detail|Info)|watchings\\.Play).*"));
    }

    @Test
    public void newUpdatesGridMixesAhAvsAndAvn() throws Exception {
        final MainActivity main = start();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.rvVideoNew);
        waitFor(() -> main.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        // The grid's items must come from exactly AH, AVS and AVN.
        assertEquals(EnumSet.of(VideoSource.AH, VideoSource.AVS, VideoSource.AVN), sources(openEach(main, grid, R.id.lnMovie)));

        main.findViewById(R.id.tvMore).performClick();
        // The more link and the search row each open their own screen.
        assertEquals("com.pelrizo.animetv.activities.AnimeNewUpdateActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.lnSearch).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void topChartStripMixesAvsAtvnAndAvn() throws Exception {
        final MainActivity main = start();
        final RecyclerView strip = (RecyclerView) main.findViewById(R.id.rvVideoTopChart);
        waitFor(() -> main.findViewById(R.id.pbLoadingTopChart).getVisibility() == View.GONE);
        // The strip's items must come from exactly AVS, ATVN and AVN.
        assertEquals(EnumSet.of(VideoSource.AVS, VideoSource.ATVN, VideoSource.AVN), sources(openEach(main, strip, R.id.lnVideo)));

        main.findViewById(R.id.tvMoreTopChart).performClick();
        assertEquals("com.pelrizo.animetv.activities.TopChartActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkNothingLoads() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network the home screen loads nothing: it toasts not_connection_internet,
        // hides the spinner and leaves the grid empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = start();
        assertEquals(main.getString(R.string.not_connection_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.pbLoading).getVisibility());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.rvVideoNew)).getAdapter().getItemCount());
    }
}
