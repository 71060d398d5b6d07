/*
 * Checks the AVG player reached from the series list screen. listed taps every row of
 * PhimBoActivity's list, keeps the intent for the AVG title, and checks that it targets
 * PlayAVGActivity with the title page as its thumbnail. play starts the player from that intent
 * and waits for its sources, and episodes lays out the player's list so its rows exist. One test
 * reads the season label, the single listed episode and the "Error" entry, then picks the second
 * season from the dialog and expects an empty list and a toast; the other starts the player
 * offline.
 */
package com.pelrizo.animetv.watchings;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrizo.animetv.activities.PhimBoActivity;
import com.pelrizo.animetv.player.MyJZVideoPlayerStandard;
import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.LinkedHashMap;

import unnamed.AppConfig;
import unnamed.VideoSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.movie;
import static sitestub.SiteStandIn.openEach;
import static sitestub.SiteStandIn.waitFor;

/** The AVG player, which AVG list items open in place of a detail screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayAvgTest {

    /**
     * Must equal the AVG item's original title in the list, or listed finds nothing.
     */
    private static final String NAME = "Hiệp Sĩ Bóng Đêm";

    /** Taps every item of the series list and returns the AVG title's intent. */
    private static Intent listed() throws Exception {
        final PhimBoActivity list = Robolectric.buildActivity(PhimBoActivity.class).setup().get();
        // The list screen loads by itself; the progress bar going away marks its rows as ready to
        // tap.
        waitFor(() -> list.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        Intent found = null;
        for (Intent intent : openEach(list, (RecyclerView) list.findViewById(R.id.rvVideo), R.id.lnMovie)) {
            // Later matches overwrite earlier ones, so the last matching row wins; with no match,
            // found stays null and the class assertion throws.
            if (movie(intent).getSource() == VideoSource.AVG && NAME.equals(movie(intent).getOriginalTitle())) {
                found = intent;
            }
        }
        // one screen per tap
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(PlayAVGActivity.class.getName(), found.getComponent().getClassName());
        // The thumbnail carries the title page URL, avgUrl + "phim/hiep-si-bong-dem/".
        assertEquals(AppConfig.avgUrl + "phim/hiep-si-bong-dem/", movie(found).getThumbnail());
        return found;
    }

    private static PlayAVGActivity play(Intent intent) throws Exception {
        final PlayAVGActivity player = Robolectric.buildActivity(PlayAVGActivity.class, intent).setup().get();
        final MyJZVideoPlayerStandard video = (MyJZVideoPlayerStandard) player.findViewById(R.id.video_player);
        // Both conditions must hold, so the tests read the state after loading has finished, not a
        // partly set-up player.
        waitFor(() -> video.dataSourceObjects != null && player.findViewById(R.id.lnLoadingPlayer).getVisibility() == View.GONE);
        return player;
    }

    private static Object source(PlayAVGActivity player) {
        // Indexes without a null check, so it is only called once play has waited for the sources.
        return ((MyJZVideoPlayerStandard) player.findViewById(R.id.video_player)).dataSourceObjects[0];
    }

    private static RecyclerView episodes(PlayAVGActivity player) {
        RecyclerView list = (RecyclerView) player.findViewById(R.id.rvVideo);
        // Laying out with a tall frame binds the rows, so getChildAt returns them.
        list.measure(0, 0);
        list.layout(0, 0, 4000, 20000);
        return list;
    }

    @Test
    public void listsTheSeasonsAndThePageEpisodeAndPlaysTheErrorEntryWithoutTheHiddenApi() throws Exception {
        final PlayAVGActivity player = play(listed());
        TextView season = (TextView) player.findViewById(R.id.tvSeason);
        // The label shows season 1 covering episodes 1 to 10.
        assertEquals("Phần 1 [1-10]", season.getText().toString());
        RecyclerView list = episodes(player);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(NAME, ((TextView) list.getChildAt(0).findViewById(R.id.titleVideo)).getText().toString());
        // the episode JSON and the sources sit behind hidden addresses: the error entry plays
        assertEquals(new LinkedHashMap<>(Collections.singletonMap("Error", AppConfig.getConfigQ())), source(player));

        // another season is asked of the hidden API only: nothing is listed
        player.findViewById(R.id.ivSeason).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two seasons are offered; position 1 selects the second.
        assertEquals(2, dialog.getListView().getCount());
        // A null view is enough to fire the dialog's item listener for that position.
        dialog.getListView().performItemClick(null, 1, 1);
        waitFor(() -> player.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        // The label switches to season 2, episodes 11 to 12, even though no episodes load.
        assertEquals("Phần 2 [11-12]", season.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("Không tìm thấy video nào trong season này", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkNoSourceIsSetUp() throws Exception {
        // listed runs while still online, so the intent is found before the network is cleared.
        Intent intent = listed();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cleared before the player is built, so its very first load runs offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        PlayAVGActivity player = Robolectric.buildActivity(PlayAVGActivity.class, intent).setup().get();
        waitFor(() -> player.findViewById(R.id.lnLoadingPlayer).getVisibility() == View.GONE);
        assertEquals(player.getString(R.string.not_connection_internet), ShadowToast.getTextOfLatestToast());
        assertNull(((MyJZVideoPlayerStandard) player.findViewById(R.id.video_player)).dataSourceObjects);
    }
}
