/*
 * Tests the AZING player started from InfoAZINGActivity, whose screen and rows come from
 * InfoAzingTest's open, episodes and tap helpers. play builds the player from the tapped intent
 * and waits until a source is set and loading is hidden. source reads the first source map, or
 * null before any exists, and video builds the single-entry "HD0" map expected for a file. The
 * tests play one episode of a series and then another from the player's own list, play a film from
 * the watch button with the season label hidden, and start the player offline.
 */
package com.pelrizo.animetv.watchings;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.pelrizo.animetv.detail.InfoAZINGActivity;
import com.pelrizo.animetv.player.MyJZVideoPlayerStandard;
import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.LinkedHashMap;

import unnamed.AppConfig;

import static com.pelrizo.animetv.detail.InfoAzingTest.NAME;
import static com.pelrizo.animetv.detail.InfoAzingTest.episodes;
import static com.pelrizo.animetv.detail.InfoAzingTest.open;
import static com.pelrizo.animetv.detail.InfoAzingTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.waitFor;

/** The AZING player, opened from the program screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayAzingTest {

    private static PlayAZINGActivity play(Intent intent) throws Exception {
        final PlayAZINGActivity player = Robolectric.buildActivity(PlayAZINGActivity.class, intent).setup().get();
        // source returns null until dataSourceObjects is set, so the wait never indexes a null
        // array.
        waitFor(() -> source(player) != null && player.findViewById(R.id.lnLoadingPlayer).getVisibility() == View.GONE);
        return player;
    }

    private static Object source(PlayAZINGActivity player) {
        Object[] sources = ((MyJZVideoPlayerStandard) player.findViewById(R.id.video_player)).dataSourceObjects;
        // The null check lets the offline test assert that no source was ever set.
        return sources == null ? null : sources[0];
    }

    private static LinkedHashMap<String, String> video(String file) {
        // Every expected source is one entry keyed HD0: video("meo-tham-tu/vietsub/1-480p.mp4")
        // maps HD0 to host + "/video/meo-tham-tu/vietsub/1-480p.mp4".
        return new LinkedHashMap<>(Collections.singletonMap("HD0", AppConfig.host + "/video/" + file));
    }

    @Test
    public void playsTheTappedEpisodeOfTheSeasonAndThenAnother() throws Exception {
        InfoAZINGActivity info = open("hiep-si-bong-dem", NAME);
        // Child 5 of the info screen's list is episode 6.
        final PlayAZINGActivity player = play(tap(info, episodes(info).getChildAt(5).findViewById(R.id.lnVideo)));
        assertEquals(video("hiep-si-bong-dem/vietsub/6-480p.mp4"), source(player));
        assertEquals("Vietsub", ((TextView) player.findViewById(R.id.tvSeason)).getText().toString());
        // The same list helper reads the player's own episode list, which holds all 12 episodes.
        assertEquals(12, episodes(player).getAdapter().getItemCount());

        // Child 8 is episode 9.
        episodes(player).getChildAt(8).findViewById(R.id.lnVideo).performClick();
        // Only the loading overlay is waited for here, because a source was already set for the
        // first episode.
        waitFor(() -> player.findViewById(R.id.lnLoadingPlayer).getVisibility() == View.GONE);
        assertEquals(video("hiep-si-bong-dem/vietsub/9-480p.mp4"), source(player));
    }

    @Test
    public void playsAFilmFromTheWatchButton() throws Exception {
        InfoAZINGActivity info = open("meo-tham-tu", "Mèo Thám Tử");
        PlayAZINGActivity player = play(tap(info, info.findViewById(R.id.lnWatching)));
        assertEquals(video("meo-tham-tu/vietsub/1-480p.mp4"), source(player));
        // A film has no season, so the season label is hidden.
        assertEquals(View.GONE, player.findViewById(R.id.tvSeason).getVisibility());
    }

    @Test
    public void withoutNetworkNoSourceIsSetUp() throws Exception {
        InfoAZINGActivity info = open("hiep-si-bong-dem", NAME);
        // The intent is built while online; the network is cleared only before the player starts.
        Intent intent = tap(info, episodes(info).getChildAt(0).findViewById(R.id.lnVideo));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        PlayAZINGActivity player = Robolectric.buildActivity(PlayAZINGActivity.class, intent).setup().get();
        waitFor(() -> player.findViewById(R.id.lnLoadingPlayer).getVisibility() == View.GONE);
        assertEquals(player.getString(R.string.not_connection_internet), ShadowToast.getTextOfLatestToast());
        assertNull(source(player));
    }
}
