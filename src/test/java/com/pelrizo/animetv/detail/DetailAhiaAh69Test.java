/*
 * Checks the AHiA and AH69 title screens, starting from a title found by the app's own search
 * task, so each screen gets a Movie built the way the search loader builds it. searched, open and
 * play are public and static. showsAndPlays checks the shown texts, the player started with its
 * link, and the watch-history row. openFirstRelated reloads the same screen through its related
 * list. The offline test finds its titles first while online, then drops the network before
 * opening the screens.
 */
package com.pelrizo.animetv.detail;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrizo.animetv.watchings.PlayAH69Activity;
import com.pelrizo.animetv.watchings.PlayAHiAActivity;
import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import unnamed.AnimeDatabase;
import unnamed.AppConfig;
import unnamed.Movie;
import unnamed.MovieSearchTask;
import unnamed.StatusCallback;
import unnamed.VideoSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.movie;
import static sitestub.SiteStandIn.waitFor;

/** The AHiA and AH69 title screens. */
@RunWith(RobolectricTestRunner.class)
public class DetailAhiaAh69Test {

    /**
     * Titles of the searched entry and of its first related entry.
     */
    private static final String NAME = "Hiệp Sĩ Bóng Đêm", RELATED = "Hiệp Sĩ Rồng";

    /** The site's title found by the app's search for the keyword, as its loader builds it. */
    public static Movie searched(String keyword, VideoSource source) throws Exception {
        // The task fills this list, which is read only after the wait below ends.
        final ArrayList<Movie> results = new ArrayList<>();
        // A one-element array, so the anonymous callback can set a flag that the wait lambda
        // reads; a plain local boolean would have to be final and could not change.
        final boolean[] done = {false};
        new MovieSearchTask(RuntimeEnvironment.getApplication(), results, new StatusCallback() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onFailure() {
            }

            // Only this callback ends the wait; onComplete and onFailure leave the flag unset.
            @Override
            public void onCancel() {
                done[0] = true;
            }
        }, 0).execute(keyword);
        waitFor(() -> done[0]);
        // Takes the first result from the wanted site and skips other sites' results for the same
        // keyword.
        for (Movie movie : results) {
            if (movie.getSource() == source) {
                return movie;
            }
        }
        // Failing here, and not returning null, stops the caller at the missing title and not at a
        // later null error.
        throw new AssertionError("no " + source + " title for " + keyword);
    }

    /** Opens the title screen as AppUtils.openDetail does and waits for its page. */
    public static Activity open(Class<? extends Activity> screen, Movie movie) throws Exception {
        // The spinner going away is taken as the sign that the page has finished loading, with or
        // without network.
        final Activity detail = Robolectric.buildActivity(screen, new Intent().putExtra("video", movie)).setup().get();
        waitFor(() -> detail.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        return detail;
    }

    /** Taps play and returns the player started. */
    public static Intent play(Activity detail) {
        detail.findViewById(R.id.ivPlay).performClick();
        // Returns null when the click started no activity, so callers fail on their next access to
        // the intent.
        return shadowOf(detail).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        // Trimmed so that padding in the layout texts does not affect the comparisons.
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    /** Checks the texts shown, taps play and checks the player started and the history row. */
    private static void showsAndPlays(Activity detail, String name, String genre, String episodes, Class<?> player, String link) {
        assertEquals(name, text(detail, R.id.titleVideo));
        assertEquals(genre, text(detail, R.id.tvCategory));
        assertEquals("2019", text(detail, R.id.tvYear));
        assertEquals(episodes, text(detail, R.id.tvTotalChap));
        Intent play = play(detail);
        assertEquals(player.getName(), play.getComponent().getClassName());
        assertEquals(link, play.getStringExtra("link"));
        assertEquals(name, movie(play).getOriginalTitle());
        // Looked up by the played movie's thumbnail: playing must have written a history row for
        // it.
        assertTrue(new AnimeDatabase(detail).isInMovieHistory(movie(play).getThumbnail()));
    }

    /** Taps the first related title, which reloads the same screen with it. */
    private static void openFirstRelated(final Activity detail) throws Exception {
        RecyclerView related = (RecyclerView) detail.findViewById(R.id.rvRelated);
        // RecyclerView creates no child views until it is measured and laid out, and the test
        // screen has not done that; the large bounds make room for the first tile.
        related.measure(0, 0);
        related.layout(0, 0, 4000, 4000);
        related.getChildAt(0).findViewById(R.id.lnMovie).performClick();
        // The same screen reloads, so the spinner is awaited again before the texts are read.
        waitFor(() -> detail.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
    }

    @Test
    public void ahiaTitleShowsPlaysAndOpensARelatedTitle() throws Exception {
        Activity detail = open(DetailAHiAActivity.class, searched("bong dem", VideoSource.AHiA));
        assertEquals("Một hiệp sĩ trẻ đi tuần đêm để bảo vệ thành phố khỏi những bóng ma.", text(detail, R.id.tvContent));
        showsAndPlays(detail, NAME, "Hành động, Phiêu lưu, Siêu nhiên", "12 tập", PlayAHiAActivity.class,
                AppConfig.ahiaUrl + "xem-phim/hiep-si-bong-dem/0/1.html");

        openFirstRelated(detail);
        showsAndPlays(detail, RELATED, "Hành động, Giả tưởng", "24 tập", PlayAHiAActivity.class,
                AppConfig.ahiaUrl + "xem-phim/hiep-si-rong/0/1.html");
    }

    @Test
    public void ah69TitleShowsPlaysAndOpensARelatedTitle() throws Exception {
        Activity detail = open(DetailAH69AActivity.class, searched("bong dem", VideoSource.AH69));
        assertEquals("Một hiệp sĩ trẻ đi tuần đêm để bảo vệ thành phố khỏi những bóng ma.", text(detail, R.id.tvContent));
        // AH69 shows its episode count as "12/12" where AHiA shows "12 tập"; the year and the link
        // pattern are the same.
        showsAndPlays(detail, NAME, "Hành động, Phiêu lưu, Siêu nhiên", "12/12", PlayAH69Activity.class,
                AppConfig.ah69Url + "xem-phim/hiep-si-bong-dem/0/1.html");

        // its related titles link relative to the site
        openFirstRelated(detail);
        showsAndPlays(detail, RELATED, "Hành động, Giả tưởng", "3/24", PlayAH69Activity.class,
                AppConfig.ah69Url + "xem-phim/hiep-si-rong/0/1.html");
    }

    @Test
    public void withoutNetworkNoTitleLoads() throws Exception {
        // Both titles are found while the network is still up.
        Movie ahia = searched("bong dem", VideoSource.AHiA), ah69 = searched("bong dem", VideoSource.AH69);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Both screens still open and finish loading; what differs offline is what they show.
        for (Activity detail : new Activity[]{open(DetailAHiAActivity.class, ahia), open(DetailAH69AActivity.class, ah69)}) {
            assertEquals(detail.getString(R.string.updating), text(detail, R.id.tvCategory));
            assertEquals(View.GONE, detail.findViewById(R.id.ivPlay).getVisibility());
            assertEquals(View.GONE, detail.findViewById(R.id.lnRelated).getVisibility());
        }
        // showedToast matches any toast shown during the test, not only the latest, since two
        // screens opened.
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.not_connection_internet)));
    }
}
