/*
 * Drives the TOPHD and HH247 player screens under Robolectric and checks what they load and show.
 * play() builds the intent a detail screen's play button sends. sources() waits until the video
 * view holds its quality map and the loading overlay is gone. list() and name() lay a RecyclerView
 * out so its rows exist and can be read or tapped. The tests check quality URLs, episode groups
 * and episode lists, episode taps, the server dialog, a missing watch page and a dropped network.
 * Each wait goes through waitFor, which idles the main looper so background loads can post their
 * results.
 */
package com.pelrizo.animetv.watchings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrizo.animetv.player.MyJZVideoPlayerStandard;
import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AppConfig;
import unnamed.Movie;
import unnamed.VideoSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.waitFor;

/** The TOPHD player and the HH247 player (TOPHD's player on HH247's pages). */
@RunWith(RobolectricTestRunner.class)
public class PlayTopHdTest {

    /** Starts the player as the detail screen's play button does: the title and its watch link. */
    private static <T extends Activity> T play(Class<T> screen, VideoSource source, String slug, String name) {
        // The site root is AppConfig.host plus the lower-cased enum name, so TOPHD gives host +
        // "/tophd/" and the title and watch links below point at that source's pages.
        String site = AppConfig.host + "/" + source.name().toLowerCase() + "/";
        Movie movie = new Movie();
        movie.setOriginalTitle(name);
        // The title page URL goes in the thumbnail field, e.g. host +
        // "/tophd/phim/hiep-si-bong-dem/".
        movie.setThumbnail(site + "phim/" + slug + "/");
        movie.setSource(source);
        // The "link" extra is episode 1's watch page, e.g. .../xem-phim/<slug>/0/1.html; setup()
        // then runs create, start and resume, so the screen is already loading when play returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("video", movie)
                .putExtra("link", site + "xem-phim/" + slug + "/0/1.html");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The quality → URL map the player was last set up with, once its sources have loaded. */
    private static Map<?, ?> sources(final Activity player) throws Exception {
        final MyJZVideoPlayerStandard video = (MyJZVideoPlayerStandard) player.findViewById(R.id.video_player);
        // Once one episode has loaded, dataSourceObjects stays non-null, so the overlay check is
        // what holds the read back until a newer load has finished.
        waitFor(() -> video.dataSourceObjects != null && player.findViewById(R.id.lnLoadingPlayer).getVisibility() == View.GONE);
        // Index 0 holds the map keyed by quality label such as "480p", with the file URL as value.
        return (LinkedHashMap<?, ?>) video.dataSourceObjects[0];
    }

    /**
     * Robolectric does not lay views out by itself; measuring and laying out over a 4000 x 20000
     * area binds enough rows for getChildAt to reach them, where a small area would leave later
     * rows unbound.
     */
    private static RecyclerView list(Activity a, int id) {
        RecyclerView list = (RecyclerView) a.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 4000, 20000);
        return list;
    }

    /**
     * index is a position among the laid-out children, so list() must have run on this
     * RecyclerView first.
     */
    private static String name(RecyclerView list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.name)).getText().toString();
    }

    /** Lists the server's twelve episodes in one group, plays episode 1, then the tapped episode 2. */
    private static void playsEpisodesOfTheTitle(Class<? extends Activity> screen, VideoSource source) throws Exception {
        Activity player = play(screen, source, "hiep-si-bong-dem", "Hiệp Sĩ Bóng Đêm");
        String video = AppConfig.host + "/video/hiep-si-bong-dem/vietsub/";
        // Each URL is built from the episode number and quality, e.g. episode 1 at 720p is
        // .../vietsub/1-720p.mp4, and exactly two qualities are offered.
        Map<?, ?> urls = sources(player);
        assertEquals(2, urls.size());
        assertEquals(video + "1-480p.mp4", urls.get("480p"));
        assertEquals(video + "1-720p.mp4", urls.get("720p"));
        // rvPlaylist holds the groups of episodes, rvChapter the episodes of the selected group.
        RecyclerView groups = list(player, R.id.rvPlaylist), episodes = list(player, R.id.rvChapter);
        assertEquals(1, groups.getAdapter().getItemCount());
        // Twelve episodes fit in one group, so the single label spans 1 to 12.
        assertEquals("Tập 1 - 12", name(groups, 0));
        assertEquals(12, episodes.getAdapter().getItemCount());

        // Child 1 is the second row, episode 2.
        episodes.getChildAt(1).findViewById(R.id.lnPlaylist).performClick();
        final TextView title = (TextView) player.findViewById(R.id.tvTitleVideo);
        // Waiting for the title first proves the tap was handled, so sources() below waits out the
        // new load instead of returning episode 1's map.
        waitFor(() -> title.getText().toString().equals("Tập 2"));
        urls = sources(player);
        assertEquals(video + "2-480p.mp4", urls.get("480p"));
        assertEquals(video + "2-720p.mp4", urls.get("720p"));
    }

    @Test
    public void topHdPlaysEpisodesOfTheTitle() throws Exception {
        playsEpisodesOfTheTitle(PlayATopHDActivity.class, VideoSource.TOPHD);
    }

    @Test
    public void serverWithMostEpisodesComesFirstInGroupsOfHundred() throws Exception {
        // The title's first server shown is the one with the most episodes, so the first file
        // comes from the "thuyet-minh" path.
        Activity player = play(PlayATopHDActivity.class, VideoSource.TOPHD, "hai-tac-bien-xanh", "Hải Tặc Biển Xanh");
        assertEquals(AppConfig.host + "/video/hai-tac-bien-xanh/thuyet-minh/1-720p.mp4", sources(player).get("720p"));
        RecyclerView groups = list(player, R.id.rvPlaylist);
        // 125 episodes split into groups of a hundred give two groups: 1 to 100 and 101 to 125.
        assertEquals(2, groups.getAdapter().getItemCount());
        assertEquals("Tập 1 - 100", name(groups, 0));
        assertEquals("Tập 101 - 125", name(groups, 1));
        // Not laid out here: a frame then has nothing to redo while the group's task refills it
        assertEquals(100, ((RecyclerView) player.findViewById(R.id.rvChapter)).getAdapter().getItemCount());

        // Tapping the second group refills the episode list in the background; pbLoading hides
        // once it is filled.
        groups.getChildAt(1).findViewById(R.id.lnPlaylist).performClick();
        final View loading = player.findViewById(R.id.pbLoading);
        waitFor(() -> loading.getVisibility() == View.GONE);
        RecyclerView episodes = list(player, R.id.rvChapter);
        assertEquals(25, episodes.getAdapter().getItemCount());
        // The group's first row is episode 101, labelled by its number alone.
        assertEquals("101", name(episodes, 0));

        // The server dialog marks the server shown; the other lists and plays its own episodes
        assertEquals("Thuyết minh", ((TextView) PlayAvsTest.sheet(player).findViewById(R.id.tvServer)).getText().toString());
        // The dialog has the shown server checked at position 1; choosing position 0 switches to
        // the other server, whose list has 60 episodes.
        Dialog servers = PlayAvsTest.option(player, R.id.lnServer);
        assertEquals(1, ((AlertDialog) servers).getListView().getCheckedItemPosition());
        PlayAvsTest.choose(servers, 0);
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(60, list(player, R.id.rvChapter).getAdapter().getItemCount());
        // Tapping that server's first episode loads its files; waitFor keeps calling sources()
        // until the vietsub 480p URL appears.
        list(player, R.id.rvChapter).getChildAt(0).findViewById(R.id.lnPlaylist).performClick();
        waitFor(() -> (AppConfig.host + "/video/hai-tac-bien-xanh/vietsub/1-480p.mp4").equals(sources(player).get("480p")));
    }

    @Test
    public void missingWatchPageOrNoNetworkPlaysNothing() throws Exception {
        // HH247 has no watch page for this title, so the player toasts episode_broken, lists no
        // episodes and never sets up the video view.
        Activity player = play(PlayHH247Activity.class, VideoSource.HH247, "meo-tham-tu", "Mèo Thám Tử");
        final View loading = player.findViewById(R.id.pbLoading);
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(player.getString(R.string.episode_broken), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) player.findViewById(R.id.rvChapter)).getAdapter().getItemCount());
        assertNull(((MyJZVideoPlayerStandard) player.findViewById(R.id.video_player)).dataSourceObjects);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees no connection, so the TOPHD player toasts
        // not_connection_internet and lists nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        player = play(PlayATopHDActivity.class, VideoSource.TOPHD, "hiep-si-bong-dem", "Hiệp Sĩ Bóng Đêm");
        final View loading2 = player.findViewById(R.id.pbLoading);
        waitFor(() -> loading2.getVisibility() == View.GONE);
        assertTrue(ShadowToast.showedToast(player.getString(R.string.not_connection_internet)));
        assertEquals(0, ((RecyclerView) player.findViewById(R.id.rvChapter)).getAdapter().getItemCount());
    }
}
