/*
 * Tests AVS's player and holds the static helpers that the ATVN player test imports. open builds a
 * Movie the way the list loaders do, lets AppUtils.openPlayer choose the player class, and returns
 * a controller for that activity. playing waits until the video view holds an expected quality→URL
 * map built by files. list, tap, control, sheet, option and choose read and drive the episode
 * lists, the player's controls and the options sheet with its picker dialogs. The main test walks
 * through episode taps, a quality change, the next-episode control and a server switch; the second
 * gives the player an episode without a data-hash and expects the Error entry.
 */
package com.pelrizo.animetv.watchings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrizo.animetv.player.MyJZVideoPlayerStandard;
import com.pelrizo.group.animetv.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.jzvd.JZMediaManager;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.Episode;
import unnamed.Movie;
import unnamed.VideoSource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.waitFor;

/** AVS's player, and the helpers the other player tests share. */
@RunWith(RobolectricTestRunner.class)
public class PlayAvsTest {

    /**
     * Every URL these helpers build uses this slug, and every expected title starts with this
     * name.
     */
    static final String SLUG = "hiep-si-bong-dem", NAME = "Hiệp Sĩ Bóng Đêm";

    /** The watch link the detail screen's play button passes: episode 1 of the first server. */
    static String link(VideoSource source) {
        // For AVS this gives host + "/avs/xem-phim/hiep-si-bong-dem/0/1.html"; toLowerCase turns
        // the enum name into the path segment.
        return AppConfig.host + "/" + source.name().toLowerCase() + "/xem-phim/" + SLUG + "/0/1.html";
    }

    /** Starts the player through AppUtils.openPlayer, with the title as the site's list loaders build it. */
    static ActivityController<Activity> open(VideoSource source) {
        Movie movie = new Movie();
        // For AVS the title page is host + "/avs/phim/hiep-si-bong-dem/", and the description
        // holds the image path.
        movie.setThumbnail(AppConfig.host + "/" + source.name().toLowerCase() + "/phim/" + SLUG + "/");
        movie.setOriginalTitle(NAME);
        movie.setDescription(AppConfig.host + "/img/" + SLUG + ".png");
        movie.setSource(source);
        // create() is enough for the caller, because it only has to start an activity whose intent
        // is read back.
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        AppUtils.openPlayer(caller, movie, link(source));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        try {
            // Class.forName lets one helper launch whichever player class openPlayer chose, and
            // setup() runs it through to resumed.
            return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            // A missing class becomes a test failure instead of a checked exception that callers
            // would have to declare.
            throw new AssertionError(e);
        }
    }

    static MyJZVideoPlayerStandard video(Activity player) {
        return (MyJZVideoPlayerStandard) player.findViewById(R.id.video_player);
    }

    /** The stand-in's video files of one episode on one server of the title: quality → URL. */
    static Map<String, String> files(String server, int episode, String... qualities) {
        // files("du-phong", 1, "360p") maps "360p" to host +
        // "/video/hiep-si-bong-dem/du-phong/1-360p.mp4".
        Map<String, String> files = new LinkedHashMap<>();
        for (String quality : qualities) {
            files.put(quality, AppConfig.host + "/video/" + SLUG + "/" + server + "/" + episode + "-" + quality + ".mp4");
        }
        return files;
    }

    /** Waits until the player is set up with these sources: the library's dataSourceObjects[0]. */
    static void playing(final Activity player, final Map<String, String> files) throws Exception {
        // The null check comes first so index 0 is never read before setup, and the loading
        // overlay must also be gone before the map counts as playing.
        waitFor(() -> video(player).dataSourceObjects != null && files.equals(video(player).dataSourceObjects[0])
                && player.findViewById(R.id.lnLoadingPlayer).getVisibility() == View.GONE);
    }

    static RecyclerView list(Activity player, int id) {
        RecyclerView list = (RecyclerView) player.findViewById(id);
        // A tall frame makes the RecyclerView bind its rows, so tap can reach them with
        // getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 4000, 20000);
        return list;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void tap(RecyclerView list, int position) {
        // Only works on a list passed through list(), since rows that are not laid out are not
        // children.
        list.getChildAt(position).findViewById(R.id.lnPlaylist).performClick();
    }

    /** Taps one of the player's own controls. */
    static void control(Activity player, int id) {
        // The control is looked up inside the video view, not in the activity's own layout.
        video(player).findViewById(id).performClick();
    }

    /** The options sheet, opened with its control. */
    static Dialog sheet(Activity player) {
        control(player, R.id.player_more);
        // The latest dialog is taken to be the sheet that the more control has just opened.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps one of the options sheet's rows; gives the dialog that row opened, if any. */
    static Dialog option(Activity player, int row) {
        sheet(player).findViewById(row).performClick();
        // If the row opens nothing, the sheet itself is returned, as it is still the latest
        // dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** The items of a picker dialog, after choosing the one at `choice`. */
    static List<Object> choose(Dialog picker, int choice) {
        ListView items = ((AlertDialog) picker).getListView();
        // Labels are copied before the click, so the returned list shows what was offered.
        Object[] shown = new Object[items.getAdapter().getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = items.getAdapter().getItem(i).toString();
        }
        // A null view is enough to fire the list's item listener at that position.
        items.performItemClick(null, choice, choice);
        return Arrays.asList(shown);
    }

    static String title(Activity player) {
        return video(player).titleTextView.getText().toString();
    }

    @Test
    public void playsTheChosenEpisodeQualityAndServer() throws Exception {
        Activity player = open(VideoSource.AVS).get();
        playing(player, files("vietsub", 1, "480p", "720p"));
        assertEquals(NAME + " - Tập 1", title(player));
        RecyclerView groups = list(player, R.id.rvPlaylist);
        assertEquals(1, groups.getAdapter().getItemCount());
        assertEquals("Tập 1 - 12", text(groups.getChildAt(0), R.id.name));
        // The group row's subtitle gives its episode count.
        assertEquals("12 videos", text(groups.getChildAt(0), R.id.sub));
        RecyclerView episodes = list(player, R.id.rvChapter);
        assertEquals(12, episodes.getAdapter().getItemCount());

        // Position 2 is episode 3.
        tap(episodes, 2);
        playing(player, files("vietsub", 3, "480p", "720p"));
        assertEquals(NAME + " - Tập 3", title(player));

        assertEquals(Arrays.asList("480p", "720p"), choose(option(player, R.id.lnQuality), 1));
        // Index 1 is the second key, 720p, and the media manager now holds that file's URL.
        assertEquals(1, video(player).currentUrlMapIndex);
        assertEquals(files("vietsub", 3, "720p").get("720p"), JZMediaManager.getCurrentDataSource());

        // The next episode starts again from the first quality, under its own title
        control(player, R.id.player_next);
        // player_next moves from episode 3 to episode 4.
        playing(player, files("vietsub", 4, "480p", "720p"));
        assertEquals(0, video(player).currentUrlMapIndex);
        assertEquals(NAME + " - Tập 4", title(player));

        assertEquals(Arrays.asList("Vietsub", "Dự phòng"), choose(option(player, R.id.lnServer), 1));
        // The second server lists 10 episodes, and waiting for that count ensures the list was
        // rebuilt before the tap.
        waitFor(() -> list(player, R.id.rvChapter).getAdapter().getItemCount() == 10);
        // Position 0 on the new server is episode 1, which has only a 360p file.
        tap(list(player, R.id.rvChapter), 0);
        playing(player, files("du-phong", 1, "360p"));
    }

    /** The player endpoint refuses an episode without its data-hash: the code's "Error" entry is set up instead. */
    @Test
    public void anEpisodeWithoutVideoPlaysTheErrorEntry() throws Exception {
        PlayAVSActivity player = (PlayAVSActivity) open(VideoSource.AVS).get();
        playing(player, files("vietsub", 1, "480p", "720p"));
        // Jsoup fetches the same watch page the player loads and takes its second episode link,
        // whose href, text and data-id fill the Episode.
        Element listed = Jsoup.connect(link(VideoSource.AVS)).get().select("ul.list-episode li.episode a").get(1);
        Episode unplayable = new Episode();
        unplayable.setId(listed.attr("href"));
        unplayable.setTitle(listed.text());
        unplayable.setSourceUrl(listed.attr("data-id"));
        // Calls the player's item handler directly with position 1, bypassing the list.
        player.onItemClick(unplayable, 1);

        // A singletonMap is enough here, because map equality compares contents, not map types.
        playing(player, Collections.singletonMap("Error", AppConfig.getConfigQ()));
        assertEquals(NAME + " - Tập 2", title(player));
        // The options sheet's quality label shows Error, the only key.
        assertEquals("Error", ((TextView) sheet(player).findViewById(R.id.tvQuality)).getText().toString());
    }
}
