/*
 * Tests the A4U, AHD and AVNN players by starting each one directly with the intent a detail
 * screen's play button passes: the Movie as "video" and a watch link as "link". playsEpisodes runs
 * the common path. It waits via playing until the video view holds episode 1's label→URL map,
 * checks for 12 episodes, taps the second row and waits for episode 2's map. The last test covers
 * a watch page that does not exist for AHD and for A4U, then AVNN with no active network.
 */
package com.pelrizo.animetv.watchings;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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

/** The A4U, AHD and AVNN players. */
@RunWith(RobolectricTestRunner.class)
public class PlayOtherSitesTest {

    private static final String NAME = "Hiệp Sĩ Bóng Đêm";

    /** Starts the player as the detail screen's play button does: the title and the page's play link. */
    private static Activity play(Class<? extends Activity> screen, VideoSource source, String slug, String link) {
        Movie movie = new Movie();
        movie.setOriginalTitle(NAME);
        // For AHD with slug hiep-si-bong-dem this is host + "/ahd/phim/hiep-si-bong-dem/".
        movie.setThumbnail(AppConfig.host + "/" + source.name().toLowerCase() + "/phim/" + slug + "/");
        movie.setSource(source);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("video", movie)
                .putExtra("link", AppConfig.host + "/" + source.name().toLowerCase() + "/xem-phim/" + link);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The stand-in's video files of Hiệp Sĩ Bóng Đêm's "Vietsub" server: quality (or label) → URL. */
    private static Map<String, String> videos(int episode, String... labels) {
        Map<String, String> videos = new LinkedHashMap<>();
        for (String label : labels) {
            // An "Auto" label maps to the 480p file: videos(2, "Auto") gives "Auto" → host +
            // "/video/hiep-si-bong-dem/vietsub/2-480p.mp4".
            videos.put(label, AppConfig.host + "/video/hiep-si-bong-dem/vietsub/" + episode + "-"
                    + (label.equals("Auto") ? "480p" : label) + ".mp4");
        }
        return videos;
    }

    /** Waits until the player is set up with exactly these sources (the library's dataSourceObjects[0]). */
    private static void playing(final Activity player, final Map<String, String> videos) throws Exception {
        final MyJZVideoPlayerStandard video = (MyJZVideoPlayerStandard) player.findViewById(R.id.video_player);
        // The null check comes first so index 0 is not read before setup, and the hidden overlay
        // means loading has finished.
        waitFor(() -> video.dataSourceObjects != null && videos.equals(video.dataSourceObjects[0])
                && player.findViewById(R.id.lnLoadingPlayer).getVisibility() == View.GONE);
    }

    private static RecyclerView episodes(Activity player) {
        RecyclerView list = (RecyclerView) player.findViewById(R.id.rvChapter);
        list.measure(0, 0);
        // Laying out with a tall frame binds the rows, so getChildAt(1) finds the second episode.
        list.layout(0, 0, 4000, 20000);
        return list;
    }

    /** Lists the twelve episodes of the server with most, plays episode 1, then the tapped episode 2. */
    private static void playsEpisodes(Class<? extends Activity> screen, VideoSource source, String link, String... labels)
            throws Exception {
        Activity player = play(screen, source, "hiep-si-bong-dem", link);
        playing(player, videos(1, labels));
        RecyclerView list = episodes(player);
        assertEquals(12, list.getAdapter().getItemCount());
        // Child 1 is episode 2.
        list.getChildAt(1).findViewById(R.id.lnPlaylist).performClick();
        playing(player, videos(2, labels));
    }

    @Test
    public void ahdPlaysTheJwplayerPlaylist() throws Exception {
        // AHD offers two qualities for each episode.
        playsEpisodes(PlayAHDActivity.class, VideoSource.AHD, "hiep-si-bong-dem-1/0-1.html", "480p", "720p");
    }

    @Test
    public void a4uPlaysTheFramesVideo() throws Exception {
        // A4U and AVNN each set up a single Auto entry.
        playsEpisodes(PlayA4UActivity.class, VideoSource.A4U, "hiep-si-bong-dem/0/1.html", "Auto");
    }

    @Test
    public void avnnPlaysThePlayerEndpointsVideo() throws Exception {
        playsEpisodes(PlayAVNNActivity.class, VideoSource.AVNN, "hiep-si-bong-dem/tap-1-10001", "Auto");
    }

    /**
     * A watch page that is not there: AHD still sets up its one "Error" entry (the hidden error
     * video), A4U says the episode is broken; offline, the toast says so and nothing is listed.
     */
    @Test
    public void missingWatchPageOrNoNetworkPlaysNothing() throws Exception {
        Activity player = play(PlayAHDActivity.class, VideoSource.AHD, "co-gai-mua-ha", "co-gai-mua-ha-3/0-1.html");
        Map<String, String> error = new LinkedHashMap<>();
        error.put("Error", AppConfig.getConfigQ());
        // AHD still hands over a one-entry map keyed Error with the getConfigQ URL, and lists no
        // episodes.
        playing(player, error);
        assertEquals(0, episodes(player).getAdapter().getItemCount());

        player = play(PlayA4UActivity.class, VideoSource.A4U, "thanh-pho-may-moc", "thanh-pho-may-moc/0/1.html");
        final View loading = player.findViewById(R.id.pbLoading);
        // A4U sets no source, so the hidden progress bar is what marks the load as done.
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(player.getString(R.string.episode_broken), ShadowToast.getTextOfLatestToast());
        assertNull(((MyJZVideoPlayerStandard) player.findViewById(R.id.video_player)).dataSourceObjects);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The shadow keeps the network cleared for the AVNN start below; the AHD and A4U players
        // above ran online.
        shadowOf(cm).setActiveNetworkInfo(null);
        player = play(PlayAVNNActivity.class, VideoSource.AVNN, "hiep-si-bong-dem", "hiep-si-bong-dem/tap-1-10001");
        final View loading2 = player.findViewById(R.id.pbLoading);
        waitFor(() -> loading2.getVisibility() == View.GONE);
        assertTrue(ShadowToast.showedToast(player.getString(R.string.not_connection_internet)));
        // Offline, AVNN lists no episodes.
        assertEquals(0, episodes(player).getAdapter().getItemCount());
    }
}
