/*
 * Drives ATVN's player through PlayAvsTest's shared helpers. open starts it via
 * AppUtils.openPlayer, playing waits for a given quality→URL map, list lays out a RecyclerView,
 * tap clicks a row, and option and choose pick from the options sheet. The first test checks one
 * group of 12 episodes, moves to episode 2, then switches server and plays episode 3 of the second
 * server's 10. The second test starts the player with no active network.
 */
package com.pelrizo.animetv.watchings;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import unnamed.VideoSource;

import static com.pelrizo.animetv.watchings.PlayAvsTest.NAME;
import static com.pelrizo.animetv.watchings.PlayAvsTest.choose;
import static com.pelrizo.animetv.watchings.PlayAvsTest.files;
import static com.pelrizo.animetv.watchings.PlayAvsTest.list;
import static com.pelrizo.animetv.watchings.PlayAvsTest.open;
import static com.pelrizo.animetv.watchings.PlayAvsTest.option;
import static com.pelrizo.animetv.watchings.PlayAvsTest.playing;
import static com.pelrizo.animetv.watchings.PlayAvsTest.tap;
import static com.pelrizo.animetv.watchings.PlayAvsTest.text;
import static com.pelrizo.animetv.watchings.PlayAvsTest.title;
import static com.pelrizo.animetv.watchings.PlayAvsTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.waitFor;

/** ATVN's player: its POST by episode id goes to a hidden URL, so the episode page's inline sources play. */
@RunWith(RobolectricTestRunner.class)
public class PlayAtvnTest {

    @Test
    public void playsTheChosenEpisodeAndServer() throws Exception {
        // get() yields the activity that open's controller has already set up.
        Activity player = open(VideoSource.ATVN).get();
        playing(player, files("vietsub", 1, "480p", "720p"));
        RecyclerView groups = list(player, R.id.rvPlaylist);
        assertEquals(1, groups.getAdapter().getItemCount());
        assertEquals("Tập 1 - 12", text(groups.getChildAt(0), R.id.name));
        RecyclerView episodes = list(player, R.id.rvChapter);
        assertEquals(12, episodes.getAdapter().getItemCount());

        // Position 1 is episode 2.
        tap(episodes, 1);
        playing(player, files("vietsub", 2, "480p", "720p"));
        assertEquals(NAME + " - Tập 2", title(player));

        // Row 1 of the server picker is the second server; choose returns both labels as shown
        // before the click.
        assertEquals(Arrays.asList("Vietsub", "Dự phòng"), choose(option(player, R.id.lnServer), 1));
        // The second server lists 10 episodes, and waiting for that count confirms the switch
        // before the tap.
        waitFor(() -> list(player, R.id.rvChapter).getAdapter().getItemCount() == 10);
        // Position 2 on the new list is episode 3, which has a single 360p file.
        tap(list(player, R.id.rvChapter), 2);
        playing(player, files("du-phong", 3, "360p"));
    }

    @Test
    public void withoutNetworkNothingLoads() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        Activity player = open(VideoSource.ATVN).get();
        // Two toasts are expected: the no-connection message first and the broken-episode message
        // last.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.showedToast(player.getString(R.string.not_connection_internet)));
        assertEquals(player.getString(R.string.episode_broken), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(player, R.id.rvChapter).getAdapter().getItemCount());
        // No source map was ever handed to the video player, so the array is still null.
        assertNull(video(player).dataSourceObjects);
    }
}
