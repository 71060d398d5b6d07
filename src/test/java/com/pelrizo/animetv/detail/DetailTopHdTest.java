/*
 * Checks the TOPHD and HH247 detail screens, which read the same page markup. The TOPHD title
 * comes from running the real MovieSearchTask and taking its first TOPHD result; the HH247 title
 * is built by fromFeed. open starts a screen with the title in the video extra and returns only
 * once pbLoading hides. showsPlaysAndOpensRelated checks the fields, the list sizes, the play
 * intent and the history row, then taps the first related title and checks that the screen reloads
 * in place. Further tests cover an episode tap that changes the play link, and a missing page or
 * no network leaving play hidden.
 */
package com.pelrizo.animetv.detail;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrizo.animetv.watchings.PlayATopHDActivity;
import com.pelrizo.animetv.watchings.PlayHH247Activity;
import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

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

/** TOPHD detail and HH247 detail: the same page markup, read by two screens. */
@RunWith(RobolectricTestRunner.class)
public class DetailTopHdTest {

    private static final String NAME = "Hiệp Sĩ Bóng Đêm";

    /** A TOPHD title as the search screen's loader builds it from the site's search page. */
    private static Movie searched() throws Exception {
        ArrayList<Movie> found = new ArrayList<>();
        // The callback does nothing; completion is detected by polling the task's status instead.
        final MovieSearchTask task = new MovieSearchTask(RuntimeEnvironment.getApplication(), found, new StatusCallback() {
            public void onComplete() {
            }

            public void onFailure() {
            }

            public void onCancel() {
            }
        }, 0);
        // The query runs as it would from the search screen, and the results are added to found.
        task.execute("hiep si bong dem");
        // execute runs in the background, so found is read only once the task reports FINISHED.
        waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // The search can return titles from several sources; the first TOPHD one is used, and if
        // there is none the test fails.
        for (Movie m : found) {
            if (m.getSource() == VideoSource.TOPHD) {
                return m;
            }
        }
        throw new AssertionError("no TOPHD result");
    }

    /** A title as the feed loaders build it from a feed entry {name, link, cover, type}. */
    private static Movie fromFeed(VideoSource type, String slug, String name) {
        Movie m = new Movie();
        m.setOriginalTitle(name);
        // The thumbnail is the page URL host/<source in lower case>/phim/<slug>/, the same shape
        // the feed loaders give; the description holds the cover image URL.
        m.setThumbnail(AppConfig.host + "/" + type.name().toLowerCase() + "/phim/" + slug + "/");
        m.setDescription(AppConfig.host + "/img/" + slug + ".png");
        m.setSource(type);
        return m;
    }

    private static <T extends Activity> T open(Class<T> screen, Movie movie) throws Exception {
        // The screen reads its title from the video extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("video", movie);
        // setup takes the activity through create, start and resume, which begins the page load.
        final T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Returns only after the load ends, so callers see either the filled page or its
        // placeholders.
        waitFor(() -> activity.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    private static View item(Activity a, int listId, int index) {
        RecyclerView list = (RecyclerView) a.findViewById(listId);
        // Measure and layout create the row views; the tall box lets getChildAt reach the
        // requested index.
        list.measure(0, 0);
        list.layout(0, 0, 4000, 20000);
        return list.getChildAt(index);
    }

    /** Shows the title's page, plays its first episode, then reopens itself for a related title. */
    private static void showsPlaysAndOpensRelated(Class<? extends Activity> screen, Movie movie, String prefix,
                                                  Class<?> player) throws Exception {
        final Activity detail = open(screen, movie);
        assertEquals(NAME, text(detail, R.id.titleVideo));
        assertEquals("2019", text(detail, R.id.tvYear));
        assertEquals("Hành động, Phiêu lưu, Siêu nhiên", text(detail, R.id.tvCategory));
        assertEquals("12/12 tập", text(detail, R.id.tvTotalChap));
        assertEquals("Một hiệp sĩ trẻ đi tuần đêm để bảo vệ thành phố khỏi những bóng ma.", text(detail, R.id.tvContent));
        // The twelve episode rows match the 12/12 count, and the page lists four related titles.
        assertEquals(12, ((RecyclerView) detail.findViewById(R.id.rvEpisode)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lnEpisode).getVisibility());
        assertEquals(4, ((RecyclerView) detail.findViewById(R.id.rvRelated)).getAdapter().getItemCount());

        detail.findViewById(R.id.ivPlay).performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(player.getName(), play.getComponent().getClassName());
        // The first episode's link is host/<prefix>/xem-phim/<slug>/0/1.html, so the two sites
        // differ only in the prefix.
        assertEquals(AppConfig.host + "/" + prefix + "/xem-phim/hiep-si-bong-dem/0/1.html", play.getStringExtra("link"));
        assertEquals(NAME, movie(play).getOriginalTitle());
        // Playing stores the title in history under the listed page URL.
        List<Movie> history = new AnimeDatabase(detail).getMovieHistory(0);
        assertEquals(movie.getThumbnail(), history.get(0).getThumbnail());
        assertEquals(NAME, history.get(0).getOriginalTitle());

        View related = item(detail, R.id.rvRelated, 0);
        assertEquals("Hiệp Sĩ Rồng", ((TextView) related.findViewById(R.id.nameMovie)).getText().toString());
        // Tapping the related row reloads this same activity, so the asserts after the wait read
        // the related title's page.
        related.findViewById(R.id.lnMovie).performClick();
        waitFor(() -> detail.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals("Hiệp Sĩ Rồng", text(detail, R.id.titleVideo));
        assertEquals("Cậu bé được rồng chọn làm hiệp sĩ cuối cùng của vương quốc.", text(detail, R.id.tvContent));
        // The related title has 3 of 24 episodes out, and the strip lists only those 3.
        assertEquals("3/24 tập", text(detail, R.id.tvTotalChap));
        assertEquals(3, ((RecyclerView) detail.findViewById(R.id.rvEpisode)).getAdapter().getItemCount());
    }

    @Test
    public void topHdShowsTitlePlaysAndOpensRelated() throws Exception {
        showsPlaysAndOpensRelated(DetailATopHDActivity.class, searched(), "tophd", PlayATopHDActivity.class);
    }

    @Test
    public void hh247ShowsTitlePlaysAndOpensRelated() throws Exception {
        showsPlaysAndOpensRelated(DetailHH247Activity.class, fromFeed(VideoSource.HH247, "hiep-si-bong-dem", NAME), "hh247", PlayHH247Activity.class);
    }

    @Test
    public void topHdEpisodeTapBecomesThePlayLink() throws Exception {
        final Activity detail = open(DetailATopHDActivity.class, searched());
        // Row index 2 is episode 3; after its load, play uses 0/3.html instead of 0/1.html.
        item(detail, R.id.rvEpisode, 2).findViewById(R.id.lnPlaylist).performClick();
        waitFor(() -> detail.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        detail.findViewById(R.id.ivPlay).performClick();
        assertEquals(AppConfig.host + "/tophd/xem-phim/hiep-si-bong-dem/0/3.html",
                shadowOf(detail).getNextStartedActivity().getStringExtra("link"));
    }

    @Test
    public void missingPageOrNoNetworkLeavesPlayHidden() throws Exception {
        // An HH247 slug with no page: play stays hidden, the movie_update_episode toast is the
        // latest one, and the content keeps its placeholder.
        Activity detail = open(DetailHH247Activity.class, fromFeed(VideoSource.HH247, "meo-tham-tu", "Mèo Thám Tử"));
        assertEquals(View.GONE, detail.findViewById(R.id.ivPlay).getVisibility());
        assertEquals(detail.getString(R.string.movie_update_episode), ShadowToast.getTextOfLatestToast());
        assertEquals(detail.getString(R.string.updating), text(detail, R.id.tvContent));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, the TOPHD screen shows the no-connection toast and keeps the
        // updating placeholder.
        shadowOf(cm).setActiveNetworkInfo(null);
        detail = open(DetailATopHDActivity.class, fromFeed(VideoSource.TOPHD, "hiep-si-bong-dem", NAME));
        assertTrue(ShadowToast.showedToast(detail.getString(R.string.not_connection_internet)));
        assertEquals(View.GONE, detail.findViewById(R.id.ivPlay).getVisibility());
        assertEquals(detail.getString(R.string.updating), text(detail, R.id.tvYear));
    }
}
