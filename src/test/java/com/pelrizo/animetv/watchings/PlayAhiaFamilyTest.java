/*
 * Exercises the AHiA-family players (AHiA, ACLIP and ATIN) under Robolectric, building the player
 * intent in one of two ways: through the title screen's play button, or through a Legend feed item
 * opened with AppUtils.openDetail. The shared plays helper then starts whichever activity that
 * intent names and checks the episode count. It compares the player's first data source with the
 * expected quality→URL map for episode 1 and, when more than one episode is listed, taps the
 * second row and expects episode 2's map. A separate test gives the player its title page as the
 * watch link, once online and once with no active network.
 */
package com.pelrizo.animetv.watchings;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelrizo.animetv.detail.DetailAHiAActivity;
import com.pelrizo.animetv.player.MyJZVideoPlayerStandard;
import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.LatestLoadTask;
import unnamed.LoadCallback;
import unnamed.Movie;
import unnamed.VideoSource;

import static com.pelrizo.animetv.detail.DetailAhiaAh69Test.open;
import static com.pelrizo.animetv.detail.DetailAhiaAh69Test.play;
import static com.pelrizo.animetv.detail.DetailAhiaAh69Test.searched;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.waitFor;

/** The AHiA player, and ACLIP's and ATIN's, which are AHiA's. */
@RunWith(RobolectricTestRunner.class)
public class PlayAhiaFamilyTest {

    /** The player that the site's title screen starts with its play button. */
    private static Intent fromTitleScreen(Class<? extends Activity> screen, VideoSource source) throws Exception {
        return play(open(screen, searched("bong dem", source)));
    }

    /** The player that a Legend list item of the site opens, as AppUtils.openDetail does. */
    private static Intent fromFeed(VideoSource source) throws Exception {
        // The list is filled by LatestLoadTask and is only read after the finish callback has
        // fired.
        final ArrayList<Movie> items = new ArrayList<>();
        // A one-element array lets the anonymous callback set a flag the test can read, because a
        // captured local must be effectively final.
        final boolean[] done = {false};
        new LatestLoadTask(RuntimeEnvironment.getApplication(), items, new LoadCallback() {
            @Override
            public void onLoadStart() {
            }

            @Override
            public void onItemLoaded() {
            }

            @Override
            public void onLoadFinished() {
                done[0] = true;
            }
        }).execute();
        // Waits for the load to finish before filtering, so the loop below sees every loaded item.
        waitFor(() -> done[0]);
        // A bare Activity serves as the caller, so the intent it starts can be read back from its
        // shadow.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // Every item of the wanted source is opened, but only the first intent queued is returned,
        // so with several matches only the first one's player is checked.
        for (Movie movie : items) {
            if (movie.getSource() == source) {
                AppUtils.openDetail(list, movie, new View(list));
            }
        }
        // Null when no item of the source was loaded, which makes plays fail on getComponent.
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * Builds the expected quality→URL map: path "meo-tham-tu/vietsub/", episode 1 and quality
     * "480p" give "480p" → host + "/video/meo-tham-tu/vietsub/1-480p.mp4".
     */
    private static Map<String, String> videos(String path, int episode, String... qualities) {
        Map<String, String> videos = new LinkedHashMap<>();
        for (String quality : qualities) {
            videos.put(quality, AppConfig.host + "/video/" + path + episode + "-" + quality + ".mp4");
        }
        return videos;
    }

    private static Activity start(Intent intent) throws Exception {
        // Resolves the class from the intent, so one helper can launch any of the three players.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Starts the player from the intent and checks it lists the episodes of the server with most
     * of them and hands the video player the first episode's files, then the second's when chosen.
     */
    private static void plays(Class<?> player, Intent intent, int listed, String path, String... qualities) throws Exception {
        // Fails before launching if the intent targets another player class.
        assertEquals(player.getName(), intent.getComponent().getClassName());
        Activity activity = start(intent);
        final MyJZVideoPlayerStandard video = (MyJZVideoPlayerStandard) activity.findViewById(R.id.video_player);
        // The video view turning visible is the signal that the list and sources can be read.
        waitFor(() -> video.getVisibility() == View.VISIBLE);
        RecyclerView episodes = (RecyclerView) activity.findViewById(R.id.rvChapter);
        assertEquals(listed, episodes.getAdapter().getItemCount());
        // dataSourceObjects[0] is the map the player was handed; map equality compares keys and
        // URLs, not order.
        assertEquals(videos(path, 1, qualities), video.dataSourceObjects[0]);
        if (listed > 1) {
            // Measuring and laying out with a large frame makes the RecyclerView bind its rows;
            // without this, getChildAt finds no children.
            episodes.measure(0, 0);
            episodes.layout(0, 0, 4000, 20000);
            // Child 1 is the second episode row, and its lnPlaylist view takes the click.
            episodes.getChildAt(1).findViewById(R.id.lnPlaylist).performClick();
            waitFor(() -> video.getVisibility() == View.VISIBLE);
            assertEquals(videos(path, 2, qualities), video.dataSourceObjects[0]);
        }
    }

    @Test
    public void ahiaPlaysTheTitlesEpisodes() throws Exception {
        // AHiA lists 12 episodes and offers two qualities for each.
        plays(PlayAHiAActivity.class, fromTitleScreen(DetailAHiAActivity.class, VideoSource.AHiA), 12, "hiep-si-bong-dem/vietsub/", "480p", "720p");
    }

    @Test
    public void aclipPlaysTheFeedItemsEpisodesFromItsFullestServer() throws Exception {
        // ACLIP is expected to list the 100 episodes of its fullest server, with a single 720p
        // file for each.
        plays(PlayACLIPActivity.class, fromFeed(VideoSource.ACLIP), 100, "hai-tac-bien-xanh/thuyet-minh/", "720p");
    }

    @Test
    public void tinAimePlaysTheFeedItem() throws Exception {
        // ATIN lists a single episode, so plays skips the second-episode tap.
        plays(PlayTinAimeActivity.class, fromFeed(VideoSource.ATIN), 1, "meo-tham-tu/vietsub/", "480p");
    }

    @Test
    public void pageWithoutEpisodesOrNoNetworkPlaysNothing() throws Exception {
        Intent intent = fromTitleScreen(DetailAHiAActivity.class, VideoSource.AHiA);
        String broken = RuntimeEnvironment.getApplication().getString(R.string.episode_broken);
        // The online pass runs first; the offline pass clears the active network, and the shadow
        // keeps it cleared for the rest of the test.
        for (boolean online : new boolean[]{true, false}) {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (!online) {
                shadowOf(cm).setActiveNetworkInfo(null);
            }
            // Reset so that each pass checks only its own toasts.
            ShadowToast.reset();
            // online: the title page, which lists no servers
            final Activity player = start(new Intent(intent).putExtra("link", ((Movie) intent.getSerializableExtra("video")).getThumbnail()));
            waitFor(() -> player.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
            assertEquals(0, ((RecyclerView) player.findViewById(R.id.rvChapter)).getAdapter().getItemCount());
            assertEquals(View.GONE, player.findViewById(R.id.video_player).getVisibility());
            // The broken-episode toast is expected in both passes, and the no-connection toast
            // only in the offline one.
            assertTrue(ShadowToast.showedToast(broken));
            assertEquals(!online, ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.not_connection_internet)));
        }
    }
}
