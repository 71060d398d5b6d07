/*
 * Checks the detail screens of four Home tab sites and the favourite heart. Each test starts from
 * a title built by the Home tab's own loaders and opens it through AppUtils.openDetail, as a list
 * tap would. check runs one row per site: the shown texts, play and the link given to the player,
 * and the watch-history row. Then, where the site has them, it drives the episode strip and the
 * related grid, which replay or reload on the same screen. Screens are read only after the
 * loader's callback sets its flag and after the spinner goes away. Stored history and favourites
 * are read back through AnimeDatabase.
 */
package com.pelrizo.animetv.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrizo.animetv.watchings.PlayAHActivity;
import com.pelrizo.animetv.watchings.PlayATVNActivity;
import com.pelrizo.animetv.watchings.PlayAVNActivity;
import com.pelrizo.animetv.watchings.PlayAVSActivity;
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
import unnamed.AppUtils;
import unnamed.ListCallback;
import unnamed.LoadHomeTask;
import unnamed.LoadRankingTask;
import unnamed.Movie;
import unnamed.VideoSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.movie;
import static sitestub.SiteStandIn.waitFor;

/** The Home tab sites' detail screens and the favourite heart. */
@RunWith(RobolectricTestRunner.class)
public class DetailHomeSitesTest {

    public static final String NAME = "Hiệp Sĩ Bóng Đêm";

    /** The title as the Home tab's loader builds it: the top chart for ATVN, the new-updates grid for the others. */
    public static Movie listed(VideoSource source) throws Exception {
        final ArrayList<Movie> movies = new ArrayList<>();
        final boolean[] loaded = {false};
        // Either finishing callback ends the wait, since only one of the two tasks runs per call.
        ListCallback callback = new ListCallback() {
            public void onHomeStart() {
            }

            public void onHomeProgress() {
            }

            public void onHomeLoaded() {
                loaded[0] = true;
            }

            public void onRankingStart() {
            }

            public void onRankingLoaded() {
                loaded[0] = true;
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        if (source == VideoSource.ATVN) {
            new LoadRankingTask(app, movies, callback).execute();
        } else {
            new LoadHomeTask(app, movies, callback).execute();
        }
        waitFor(() -> loaded[0]);
        // The first matching title wins; titles from other sites or with another name are skipped.
        for (Movie m : movies) {
            if (m.getSource() == source && NAME.equals(m.getOriginalTitle())) {
                return m;
            }
        }
        throw new AssertionError(NAME + " not listed for " + source);
    }

    /** Opens the screen as a list tap does, through AppUtils.openDetail, and waits for its page. */
    public static Activity open(Movie movie, Class<? extends Activity> screen) throws Exception {
        // A bare Activity is enough to host openDetail; the started intent is read back from its
        // shadow and not launched.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh View stands in as the tapped view, with no layout or image.
        AppUtils.openDetail(list, movie, new View(list));
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Checks that openDetail routes this site's movie to the expected screen, before that
        // screen is built from the same intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        final Activity detail = Robolectric.buildActivity(screen, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        return detail;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    /**
     * For example, watch("avs", "hiep-si-bong-dem", 2) gives AppConfig.host +
     * "/avs/xem-phim/hiep-si-bong-dem/0/2.html".
     */
    private static String watch(String site, String slug, int episode) {
        return AppConfig.host + "/" + site + "/xem-phim/" + slug + "/0/" + episode + ".html";
    }

    /** Taps the play button and returns the link handed to the site's player. */
    private static String play(Activity detail, Class<?> player) {
        // Play must be visible first, so a hidden button fails here and not at the missing intent.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ivPlay).getVisibility());
        detail.findViewById(R.id.ivPlay).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(player.getName(), intent.getComponent().getClassName());
        // The player must receive the title the screen shows, not only the link.
        assertEquals(text(detail, R.id.titleVideo), movie(intent).getOriginalTitle());
        return intent.getStringExtra("link");
    }

    /** Lays the list out, taps item `index` and waits for the page it loads. */
    private static void tap(final Activity detail, int listId, int index, int clickId) throws Exception {
        RecyclerView list = (RecyclerView) detail.findViewById(listId);
        list.measure(0, 0);
        // Laid out tall so the item at the given index has a child view to click, since
        // RecyclerView creates children only on layout.
        list.layout(0, 0, 4000, 20000);
        list.getChildAt(index).findViewById(clickId).performClick();
        waitFor(() -> detail.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
    }

    private void check(VideoSource source, Class<? extends Activity> screen, Class<?> player, String site, String episodeCount,
                       boolean episodes, boolean related) throws Exception {
        Movie listed = listed(source);
        Activity detail = open(listed, screen);
        assertEquals(NAME, text(detail, R.id.titleVideo));
        assertEquals("2019", text(detail, R.id.tvYear));
        assertEquals("Hành động, Phiêu lưu, Siêu nhiên", text(detail, R.id.tvCategory));
        assertEquals(episodeCount, text(detail, R.id.tvTotalChap));
        assertEquals("Một hiệp sĩ trẻ đi tuần đêm để bảo vệ thành phố khỏi những bóng ma.", text(detail, R.id.tvContent));

        // Taken before playing, so a history time written by the play is at least this value.
        long before = System.currentTimeMillis();
        assertEquals(watch(site, "hiep-si-bong-dem", 1), play(detail, player));
        List<Movie> history = new AnimeDatabase(detail).getMovieHistory(0);
        assertEquals(1, history.size());
        assertEquals(listed.getThumbnail(), history.get(0).getThumbnail());
        assertEquals(NAME, history.get(0).getOriginalTitle());
        // The history row's url holds a millisecond time, hence the parse and the comparison with
        // the time taken before play.
        assertTrue(Long.parseLong(history.get(0).getUrl()) >= before);

        // The flags set which parts each site has: AH has episodes only, AVS has both, AVN has
        // related only, and ATVN has episodes only.
        assertEquals(episodes ? View.VISIBLE : View.GONE, detail.findViewById(R.id.lnEpisode).getVisibility());
        if (episodes) {
            // Index 1 is the second episode, hence episode 2 in the expected link.
            tap(detail, R.id.rvEpisode, 1, R.id.lnPlaylist);
            assertEquals(watch(site, "hiep-si-bong-dem", 2), play(detail, player));
            // played again: the same history row, its date renewed
            history = new AnimeDatabase(detail).getMovieHistory(0);
            assertEquals(1, history.size());
            assertTrue(Long.parseLong(history.get(0).getUrl()) >= before);
        }

        assertEquals(related ? View.VISIBLE : View.GONE, detail.findViewById(R.id.lnRelated).getVisibility());
        if (related) {
            RecyclerView grid = (RecyclerView) detail.findViewById(R.id.rvRelated);
            // The first related tile shows its progress as "3/24" before it is opened.
            assertEquals("3/24", ((TextView) grid.getChildAt(0).findViewById(R.id.chapMovie)).getText().toString().trim());
            // Tapping a related tile reloads this same screen with that title, so the same detail
            // is read afterwards.
            tap(detail, R.id.rvRelated, 0, R.id.lnMovie);
            assertEquals("Hiệp Sĩ Rồng", text(detail, R.id.titleVideo));
            assertEquals("Hành động, Giả tưởng", text(detail, R.id.tvCategory));
            assertEquals(watch(site, "hiep-si-rong", 1), play(detail, player));
            if (episodes) {
                // the strip now lists the related title's episodes and plays them
                assertEquals(3, ((RecyclerView) detail.findViewById(R.id.rvEpisode)).getAdapter().getItemCount());
                tap(detail, R.id.rvEpisode, 1, R.id.lnPlaylist);
                assertEquals(watch(site, "hiep-si-rong", 2), play(detail, player));
            }
        }
    }

    @Test
    public void ahDetail() throws Exception {
        check(VideoSource.AH, DetailAHActivity.class, PlayAHActivity.class, "ah", "12/12 tập", true, false);
    }

    @Test
    public void avsDetail() throws Exception {
        check(VideoSource.AVS, DetailAVSActivity.class, PlayAVSActivity.class, "avs", "12 tập", true, true);
    }

    @Test
    public void avnDetail() throws Exception {
        check(VideoSource.AVN, DetailAVNActivity.class, PlayAVNActivity.class, "avn", "12/12", false, true);
    }

    @Test
    public void atvnDetail() throws Exception {
        check(VideoSource.ATVN, DetailATVNActivity.class, PlayATVNActivity.class, "atvn", "12/12", true, false);
    }

    @Test
    public void heartAddsThenRemovesTheFavourite() throws Exception {
        // The stored favourite is matched by the listed title's thumbnail and name.
        Movie listed = listed(VideoSource.AVS);
        Activity detail = open(listed, DetailAVSActivity.class);
        detail.findViewById(R.id.ivFavorite).performClick();
        assertEquals("Đã thêm vào danh sách ưa thích", ShadowToast.getTextOfLatestToast());
        List<Movie> favourites = new AnimeDatabase(detail).getFavorites();
        assertEquals(1, favourites.size());
        assertEquals(listed.getThumbnail(), favourites.get(0).getThumbnail());
        assertEquals(NAME, favourites.get(0).getOriginalTitle());

        // a screen opened later starts from the stored state, so its first tap removes
        Activity again = open(listed, DetailAVSActivity.class);
        again.findViewById(R.id.ivFavorite).performClick();
        assertEquals("Xóa anime này khỏi mục ưa thích", ShadowToast.getTextOfLatestToast());
        // The removal is read through a new AnimeDatabase built on the first screen.
        assertFalse(new AnimeDatabase(detail).isFavorite(listed.getThumbnail()));
    }

    @Test
    public void offlineTheScreenKeepsItsPlaceholdersAndNoPlay() throws Exception {
        // The title is listed before the network is cut, so only the detail page is loaded
        // offline.
        Movie listed = listed(VideoSource.AVN);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity detail = open(listed, DetailAVNActivity.class);
        assertTrue(ShadowToast.showedToast(detail.getString(R.string.not_connection_internet)));
        assertEquals(View.GONE, detail.findViewById(R.id.ivPlay).getVisibility());
        // The title still shows, taken from the passed movie, while the year keeps the updating
        // placeholder.
        assertEquals(NAME, text(detail, R.id.titleVideo));
        assertEquals(detail.getString(R.string.updating), text(detail, R.id.tvYear));
    }
}
