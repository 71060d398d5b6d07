/*
 * Drives four site detail screens under Robolectric. Each test builds a title the way the feed
 * loaders do, opens it with the open helper shared with DetailHomeSitesTest, and hands it to
 * check. check asserts the page fields, the player intent that play starts, and the history row
 * written on play. It can then also tap episode 2 and reopen the screen on the first related
 * title. tap lays a list out, clicks a row and waits for pbLoading to hide, so the asserts that
 * follow read the reloaded page. The last test covers a missing page, including one reached as a
 * related title, and a device with no active network.
 */
package com.pelrizo.animetv.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrizo.animetv.watchings.PlayA4UActivity;
import com.pelrizo.animetv.watchings.PlayABTActivity;
import com.pelrizo.animetv.watchings.PlayAHDActivity;
import com.pelrizo.animetv.watchings.PlayAVNNActivity;
import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import unnamed.AnimeDatabase;
import unnamed.AppConfig;
import unnamed.Movie;
import unnamed.VideoSource;

import static com.pelrizo.animetv.detail.DetailHomeSitesTest.NAME;
import static com.pelrizo.animetv.detail.DetailHomeSitesTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.movie;
import static sitestub.SiteStandIn.waitFor;

/** The AHD, A4U, ABT and AVNN detail screens. */
@RunWith(RobolectricTestRunner.class)
public class DetailOtherSitesTest {

    /** A title as the feed loaders (RandomListTask, JsonMoviesTask) build it from a feed item of the site's type. */
    public static Movie fed(VideoSource source, String slug, String name) {
        Movie movie = new Movie();
        movie.setOriginalTitle(name);
        // The thumbnail holds the title's page URL, built from the host, the lower-cased source
        // name and the slug. For example, AHD with slug hiep-si-bong-dem gives host +
        // "/ahd/phim/hiep-si-bong-dem/". The description holds the cover image URL.
        movie.setThumbnail(AppConfig.host + "/" + source.name().toLowerCase() + "/phim/" + slug + "/");
        movie.setDescription(AppConfig.host + "/img/" + slug + ".png");
        movie.setSource(source);
        return movie;
    }

    private static String text(Activity a, int id) {
        // The text is trimmed, so leading and trailing spaces from the layout or the page do not
        // affect the comparisons.
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    /** Taps play and returns the intent started, checked to be the site's player with the title. */
    private static Intent play(Activity detail, Class<?> player) {
        // The click alone does not check that play is shown, so a hidden play button must fail
        // here.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ivPlay).getVisibility());
        detail.findViewById(R.id.ivPlay).performClick();
        // getNextStartedActivity removes the intent it returns, so each call to play sees only the
        // intent its own click started.
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(player.getName(), intent.getComponent().getClassName());
        // The title handed to the player must match the one on screen now, which after a related
        // reopen is the related title.
        assertEquals(text(detail, R.id.titleVideo), movie(intent).getOriginalTitle());
        return intent;
    }

    private static void tap(final Activity detail, int listId, int index, int clickId) throws Exception {
        RecyclerView list = (RecyclerView) detail.findViewById(listId);
        // A RecyclerView has child views only after it is measured and laid out; the tall box lets
        // getChildAt(index) reach the wanted row.
        list.measure(0, 0);
        list.layout(0, 0, 4000, 20000);
        list.getChildAt(index).findViewById(clickId).performClick();
        // The click reloads the page in the background; waiting until pbLoading is GONE makes the
        // next asserts read the loaded page.
        waitFor(() -> detail.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
    }

    /**
     * Opens the screen with the title, checks what it shows and what play starts; episode2 is the
     * play link after tapping episode 2 (null: no episode strip), related the play link after
     * opening the first related title, Hiệp Sĩ Rồng (null: no related titles).
     */
    private static void check(Movie listed, Class<? extends Activity> screen, Class<?> player, String episodes, String link,
                              String episode2, String related) throws Exception {
        Activity detail = open(listed, screen);
        assertEquals(NAME, text(detail, R.id.titleVideo));
        assertEquals("2019", text(detail, R.id.tvYear));
        assertEquals("Hành động, Phiêu lưu, Siêu nhiên", text(detail, R.id.tvCategory));
        assertEquals(episodes, text(detail, R.id.tvTotalChap));
        assertEquals("Một hiệp sĩ trẻ đi tuần đêm để bảo vệ thành phố khỏi những bóng ma.", text(detail, R.id.tvContent));

        // The time is taken before play so the history row can be shown to have been written by
        // this play.
        long before = System.currentTimeMillis();
        Intent intent = play(detail, player);
        assertEquals(link, intent.getStringExtra("link"));
        assertEquals(listed.getThumbnail(), movie(intent).getThumbnail());
        // Playing records the title in history under the listed page URL, not the play link, and
        // getMovieHistory(0) must return just that one row.
        List<Movie> history = new AnimeDatabase(detail).getMovieHistory(0);
        assertEquals(1, history.size());
        assertEquals(listed.getThumbnail(), history.get(0).getThumbnail());
        assertEquals(NAME, history.get(0).getOriginalTitle());
        // The row's url field holds a time in milliseconds, so it must be no earlier than before.
        assertTrue(Long.parseLong(history.get(0).getUrl()) >= before);

        // The episode strip shows only when the page has an episode list; a null episode2 means it
        // must be GONE.
        assertEquals(episode2 != null ? View.VISIBLE : View.GONE, detail.findViewById(R.id.lnEpisode).getVisibility());
        if (episode2 != null) {
            // Row index 1 is episode 2; after tapping it, play must carry episode2 as its link.
            tap(detail, R.id.rvEpisode, 1, R.id.lnPlaylist);
            assertEquals(episode2, play(detail, player).getStringExtra("link"));
        }
        assertEquals(related != null ? View.VISIBLE : View.GONE, detail.findViewById(R.id.lnRelated).getVisibility());
        if (related != null) {
            // Opening the first related title reloads this same activity, so titleVideo and
            // tvCategory now come from the related title's page.
            tap(detail, R.id.rvRelated, 0, R.id.lnMovie);
            assertEquals("Hiệp Sĩ Rồng", text(detail, R.id.titleVideo));
            assertEquals("Hành động, Giả tưởng", text(detail, R.id.tvCategory));
            assertEquals(related, play(detail, player).getStringExtra("link"));
        }
    }

    @Test
    public void ahdDetail() throws Exception {
        String site = AppConfig.host + "/ahd/xem-phim/";
        // AHD has no episode strip but does have related titles; both play links end in
        // -1/0-1.html after their slug.
        check(fed(VideoSource.AHD, "hiep-si-bong-dem", NAME), DetailAHDActivity.class, PlayAHDActivity.class, "12/12",
                site + "hiep-si-bong-dem-1/0-1.html", null, site + "hiep-si-rong-2/0-1.html");
    }

    @Test
    public void a4uDetail() throws Exception {
        String site = AppConfig.host + "/a4u/xem-phim/hiep-si-bong-dem/0/";
        // A4U has an episode strip and no related titles; the link for episode 2 differs from
        // episode 1 only in its file name.
        check(fed(VideoSource.A4U, "hiep-si-bong-dem", NAME), DetailA4UActivity.class, PlayA4UActivity.class, "12/12", site + "1.html", site + "2.html", null);
    }

    @Test
    public void abtDetail() throws Exception {
        // ABT shows neither strip, so check stops after the first play.
        check(fed(VideoSource.ABT, "hiep-si-bong-dem", NAME), DetailABTActivity.class, PlayABTActivity.class, "12/12",
                AppConfig.host + "/abt/xem-phim/hiep-si-bong-dem/0/1.html", null, null);
    }

    @Test
    public void avnnDetail() throws Exception {
        String site = AppConfig.host + "/avnn/xem-phim/";
        // AVNN's episode count carries the word tập, and its links end in tap-1 followed by a
        // numeric id.
        check(fed(VideoSource.AVNN, "hiep-si-bong-dem", NAME), DetailAVNNActivity.class, PlayAVNNActivity.class, "12/12 tập",
                site + "hiep-si-bong-dem/tap-1-10001", null, site + "hiep-si-rong/tap-1-20001");
    }

    /** A page the site does not have leaves the placeholders and no play; offline, the toast says so. */
    @Test
    public void missingPageOrNoNetworkGivesNoPlay() throws Exception {
        // Also when it is opened as a related title: nothing of the title before it stays.
        final Activity shown = open(fed(VideoSource.AHD, "hiep-si-bong-dem", NAME), DetailAHDActivity.class);
        // The first page loaded, so play starts out visible; reopening on a missing page must hide
        // it again.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.ivPlay).getVisibility());
        ((DetailAHDActivity) shown).onItemOpenWithView(fed(VideoSource.AHD, "co-gai-mua-ha", "Cô Gái Mùa Hạ"), null);
        // Reopening runs a new load; the wait makes the asserts read its result rather than the
        // old page.
        waitFor(() -> shown.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        // Nothing of the earlier title remains: play is hidden and the year is back to the
        // updating placeholder.
        assertEquals(View.GONE, shown.findViewById(R.id.ivPlay).getVisibility());
        assertEquals(shown.getString(R.string.updating), text(shown, R.id.tvYear));

        Activity detail = open(fed(VideoSource.AHD, "co-gai-mua-ha", "Cô Gái Mùa Hạ"), DetailAHDActivity.class);
        // Opened directly, the missing page also shows the movie_update_episode toast, with no
        // related titles.
        assertTrue(ShadowToast.showedToast(detail.getString(R.string.movie_update_episode)));
        assertEquals(View.GONE, detail.findViewById(R.id.ivPlay).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.lnRelated).getVisibility());
        assertEquals(detail.getString(R.string.updating), text(detail, R.id.tvYear));

        Movie listed = fed(VideoSource.AVNN, "hiep-si-bong-dem", NAME);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen shows the not_connection_internet toast and keeps the
        // placeholders.
        shadowOf(cm).setActiveNetworkInfo(null);
        detail = open(listed, DetailAVNNActivity.class);
        assertTrue(ShadowToast.showedToast(detail.getString(R.string.not_connection_internet)));
        assertEquals(View.GONE, detail.findViewById(R.id.ivPlay).getVisibility());
        assertEquals(detail.getString(R.string.updating), text(detail, R.id.tvYear));
    }
}
