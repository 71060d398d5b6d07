/*
 * Exercises behaviour shared by the player screens through the AVS player, reusing PlayAvsTest's
 * helpers to open the screen, check which files play and tap controls and rows. Robolectric's
 * media player shadow reports each file as one minute long. render() hands the library a surface
 * and fires the first-frame event so it reaches its playing state. seek() taps a seek control and
 * waits for the position to move by the control's step. Tests open the screen several times in one
 * run and depend on state carried between openings: the saved resume position, episodes marked as
 * watched, and the network shadow turned off and back on.
 */
package com.pelrizo.animetv.watchings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrizo.group.animetv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import cn.jzvd.JZMediaManager;
import cn.jzvd.JZMediaSystem;
import cn.jzvd.JZVideoPlayer;
import unnamed.AnimeDatabase;
import unnamed.DownloadProgress;
import unnamed.VideoSource;

import static com.pelrizo.animetv.watchings.PlayAvsTest.NAME;
import static com.pelrizo.animetv.watchings.PlayAvsTest.control;
import static com.pelrizo.animetv.watchings.PlayAvsTest.files;
import static com.pelrizo.animetv.watchings.PlayAvsTest.link;
import static com.pelrizo.animetv.watchings.PlayAvsTest.list;
import static com.pelrizo.animetv.watchings.PlayAvsTest.open;
import static com.pelrizo.animetv.watchings.PlayAvsTest.playing;
import static com.pelrizo.animetv.watchings.PlayAvsTest.sheet;
import static com.pelrizo.animetv.watchings.PlayAvsTest.tap;
import static com.pelrizo.animetv.watchings.PlayAvsTest.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.waitFor;

/** What every player does (resume, watched marks and the player's controls), through AVS's player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFeaturesTest {

    /**
     * The qualities each episode comes in, passed to files() to build the expected file URLs.
     */
    private static final String[] QUALITIES = {"480p", "720p"};

    /** Every video file the player opens is a minute long. */
    @Before
    public void minuteLongVideos() {
        // MediaInfo(60000, 0) means a 60000 ms duration and no preparation delay, so the 10 s seek
        // steps in these tests stay inside the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static MediaPlayer media() {
        // The library's shared media manager holds the system MediaPlayer behind its interface;
        // this reaches it so its shadow can be driven, and it is null until a video has been
        // opened.
        return ((JZMediaSystem) JZMediaManager.instance().jzMediaInterface).mediaPlayer;
    }

    /** The screen's surface appears and the first frame renders, as on a device: the library then plays. */
    private static void render(Activity player) throws Exception {
        JZMediaManager.instance().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        waitFor(() -> media() != null && shadowOf(media()).getState() == ShadowMediaPlayer.State.STARTED);
        // The library moves to its playing state only after the rendering-start info event, so the
        // test fires it once the shadow reports STARTED.
        shadowOf(media()).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        waitFor(() -> video(player).currentState == JZVideoPlayer.CURRENT_STATE_PLAYING);
    }

    /** Taps a seek control and waits for the seek to land. */
    private static void seek(Activity player, int control, long from, int by) throws Exception {
        control(player, control);
        // Allows 1000 ms of slack because playback keeps moving; e.g. from 20000 by -10000 waits
        // for a position within a second of 10000.
        waitFor(() -> Math.abs(JZMediaManager.getCurrentPosition() - (from + by)) < 1000);
    }

    private static String offer() throws Exception {
        // The resume offer is a dialog shown as the screen opens; its tvContent text names the
        // episode and the time.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString();
    }

    private static void leave(ActivityController<Activity> player) {
        // Back must finish the screen before the lifecycle is driven down to destroy, which is the
        // leave that stores the position.
        player.get().onBackPressed();
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
    }

    /**
     * Leaving stores the position; reopening offers it. Declined, the first episode plays from the
     * start and the next leave replaces it; accepted, the player seeks there.
     */
    @Test
    public void leavingSavesThePositionThatReopeningOffers() throws Exception {
        ActivityController<Activity> first = open(VideoSource.AVS);
        playing(first.get(), files("vietsub", 1, QUALITIES));
        render(first.get());
        // Forward, forward, rewind in 10 s steps: 0 to 10000 to 20000 and back to 10000 ms.
        seek(first.get(), R.id.player_forward, 0, 10000);
        seek(first.get(), R.id.player_forward, 10000, 10000);
        seek(first.get(), R.id.player_rewind, 20000, -10000);
        leave(first);
        AnimeDatabase db = new AnimeDatabase(first.get());
        // The stored record's size field holds the position in ms, checked to within 1000.
        assertEquals(10000, db.getEpisodeRecent(link(VideoSource.AVS)).getSize(), 1000);

        ActivityController<Activity> second = open(VideoSource.AVS);
        // 00:10 is the 10000 ms saved above, shown as minutes:seconds.
        assertEquals("Bạn đang xem dở tập 1 tại vị trí 00:10. Bạn có muốn xem tiếp không?", offer());
        // Cancelling the offer plays episode 1 from the start, so no seek is queued.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        playing(second.get(), files("vietsub", 1, QUALITIES));
        assertEquals(0, video(second.get()).seekToInAdvance);
        render(second.get());
        // Three forward steps reach 30000 ms, and this leave replaces the earlier 10000.
        seek(second.get(), R.id.player_forward, 0, 10000);
        seek(second.get(), R.id.player_forward, 10000, 10000);
        seek(second.get(), R.id.player_forward, 20000, 10000);
        leave(second);

        ActivityController<Activity> third = open(VideoSource.AVS);
        assertEquals("Bạn đang xem dở tập 1 tại vị trí 00:30. Bạn có muốn xem tiếp không?", offer());
        DownloadProgress saved = db.getEpisodeRecent(link(VideoSource.AVS));
        // Accepting queues a seek to the saved position before playback starts, and once rendering
        // begins the position reaches it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvWatch).performClick();
        playing(third.get(), files("vietsub", 1, QUALITIES));
        assertEquals(saved.getSize(), video(third.get()).seekToInAdvance);
        render(third.get());
        waitFor(() -> Math.abs(JZMediaManager.getCurrentPosition() - saved.getSize()) < 1000);
    }

    /**
     * Previous/next stay inside the list, the auto-next switch plays the next episode when one ends,
     * the lock control holds and frees the orientation, and the episodes played are marked on return.
     */
    @Test
    public void controlsMoveBetweenEpisodesLockTheScreenAndMarkWhatWasPlayed() throws Exception {
        ActivityController<Activity> first = open(VideoSource.AVS);
        Activity player = first.get();
        playing(player, files("vietsub", 1, QUALITIES));
        // At episode 1 there is no previous episode, so previous only toasts chap_begin.
        control(player, R.id.player_previous);
        assertEquals(player.getString(R.string.chap_begin), ShadowToast.getTextOfLatestToast());

        // Row 2 is episode 3; next and previous then move to 4 and back to 3.
        tap(list(player, R.id.rvChapter), 2);
        playing(player, files("vietsub", 3, QUALITIES));
        control(player, R.id.player_next);
        playing(player, files("vietsub", 4, QUALITIES));
        control(player, R.id.player_previous);
        playing(player, files("vietsub", 3, QUALITIES));

        Dialog sheet = sheet(player);
        ((Switch) sheet.findViewById(R.id.sAutoPlay)).setChecked(true);
        sheet.dismiss();
        render(player);
        shadowOf(media()).invokeCompletionListener();
        playing(player, files("vietsub", 4, QUALITIES));

        // The lock control toggles: the first tap locks the orientation, the second returns it to
        // the sensor.
        control(player, R.id.player_lock);
        assertEquals(player.getString(R.string.enable_lock_screen), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, player.getRequestedOrientation());
        control(player, R.id.player_lock);
        assertEquals(player.getString(R.string.disable_lock_screen), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, player.getRequestedOrientation());

        control(player, R.id.player_exit);
        assertTrue(player.isFinishing());
        first.pause().stop().destroy();
        Activity again = open(VideoSource.AVS).get();
        waitFor(() -> list(again, R.id.rvChapter).getAdapter() != null);
        RecyclerView episodes = list(again, R.id.rvChapter);
        // Episodes 1, 3 and 4 (indices 0, 2 and 3) were played and must show the watched gray; 2,
        // 5 and 6 were never opened.
        int watched = again.getResources().getColor(R.color.colorGray);
        for (int i = 0; i < 6; i++) {
            int color = ((TextView) episodes.getChildAt(i).findViewById(R.id.name)).getCurrentTextColor();
            if (i == 0 || i == 2 || i == 3) {
                assertEquals("episode " + (i + 1), watched, color);
            } else {
                assertNotEquals("episode " + (i + 1), watched, color);
            }
        }
    }


    /** With the network off an episode tap only toasts; back then leaves, and with the network back the tap plays. */
    @Test
    public void withoutNetworkATapToastsAndThePlayerStaysUsable() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the network can be restored after it is cleared.
        NetworkInfo network = cm.getActiveNetworkInfo();
        ActivityController<Activity> first = open(VideoSource.AVS);
        playing(first.get(), files("vietsub", 1, QUALITIES));
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, tapping episode 2 only toasts, and the loading overlay hides again so back can
        // still finish the screen.
        tap(list(first.get(), R.id.rvChapter), 1);
        waitFor(() -> first.get().getString(R.string.not_connection_internet).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> first.get().findViewById(R.id.lnLoadingPlayer).getVisibility() == View.GONE);
        leave(first);

        shadowOf(cm).setActiveNetworkInfo(network);
        ActivityController<Activity> second = open(VideoSource.AVS);
        playing(second.get(), files("vietsub", 1, QUALITIES));
        shadowOf(cm).setActiveNetworkInfo(null);
        // The second round taps episode 2 offline, restores the network and taps it again; this
        // time its files play.
        tap(list(second.get(), R.id.rvChapter), 1);
        waitFor(() -> second.get().findViewById(R.id.lnLoadingPlayer).getVisibility() == View.GONE);
        shadowOf(cm).setActiveNetworkInfo(network);
        tap(list(second.get(), R.id.rvChapter), 1);
        playing(second.get(), files("vietsub", 2, QUALITIES));
    }
    @Test
    public void reportingABrokenLinkMailsTheEpisode() throws Exception {
        Activity player = open(VideoSource.AVS).get();
        playing(player, files("vietsub", 1, QUALITIES));
        // The options sheet's bug row starts a chooser wrapping a mail intent whose text contains
        // the title's name.
        sheet(player).findViewById(R.id.lnBug).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(NAME));
    }
}
