/*
 * Checks the AZING program screen, which lists a program's seasons and episodes and starts the
 * AZING player. open builds a feed entry whose thumbnail is tenthSiteUrl + "phim/<slug>/" and
 * routes it through AppUtils.openDetail as a list tap would. It checks that the resulting intent
 * targets InfoAZINGActivity, launches that activity, and waits until the episode list has an
 * adapter. episodes lays the list out so its rows exist, and tap clicks a view and checks that the
 * AZING player was started. The tests cover a program with two seasons, a film without seasons,
 * and a missing page.
 */
package com.pelrizo.animetv.detail;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrizo.animetv.watchings.PlayAZINGActivity;
import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AnimeDatabase;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.Movie;
import unnamed.VideoSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.movie;
import static sitestub.SiteStandIn.waitFor;

/** The AZING program screen with its seasons and episodes. */
@RunWith(RobolectricTestRunner.class)
public class InfoAzingTest {

    public static final String NAME = "Hiệp Sĩ Bóng Đêm";

    /** A feed entry of the AZING site, as the feed loaders build it, opened as its tap does. */
    public static InfoAZINGActivity open(String slug, String name) throws Exception {
        Movie movie = new Movie();
        movie.setOriginalTitle(name);
        movie.setThumbnail(AppConfig.tenthSiteUrl + "phim/" + slug + "/");
        movie.setDescription(AppConfig.host + "/img/" + slug + ".png");
        movie.setSource(VideoSource.AZING);
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // openDetail chooses the screen from the title's source; a plain View is passed as its
        // third argument.
        AppUtils.openDetail(list, movie, new View(list));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(InfoAZINGActivity.class.getName(), intent.getComponent().getClassName());
        final InfoAZINGActivity info = Robolectric.buildActivity(InfoAZINGActivity.class, intent).setup().get();
        // The list gets its adapter only after the page has loaded, so waiting for the adapter
        // waits for the load.
        waitFor(() -> ((RecyclerView) info.findViewById(R.id.rvVideo)).getAdapter() != null);
        return info;
    }

    /** The episode list, laid out in full. */
    public static RecyclerView episodes(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.rvVideo);
        list.measure(0, 0);
        // The tall layout box makes the rows down to index 5 exist as children.
        list.layout(0, 0, 4000, 20000);
        return list;
    }

    /** Taps a button or episode and returns the player's intent. */
    public static Intent tap(Activity a, View view) {
        view.performClick();
        // getNextStartedActivity removes the intent it returns, so each tap reads only the player
        // it started.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayAZINGActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void showsTheProgramAndItsSeasonsAndOpensThePlayer() throws Exception {
        final InfoAZINGActivity info = open("hiep-si-bong-dem", NAME);
        assertEquals(NAME, text(info, R.id.tvTitle));
        assertEquals("Nhật Bản", text(info, R.id.tvNation));
        assertEquals("2019", text(info, R.id.tvYear));
        assertEquals("Hành động, Phiêu lưu, Siêu nhiên", text(info, R.id.tvCategory));
        assertEquals("12 tập", text(info, R.id.tvChap));
        assertTrue(text(info, R.id.tvContent).startsWith("Một hiệp sĩ trẻ"));
        assertEquals("Vietsub", text(info, R.id.tvSeason));
        // the season's three pages
        RecyclerView list = episodes(info);
        assertEquals(12, list.getAdapter().getItemCount());
        // Row 5 is episode 6, so the player gets the title Tập 6, pos_video 5 and pos_season 0 for
        // the first season.
        Intent intent = tap(info, list.getChildAt(5).findViewById(R.id.lnVideo));
        assertEquals("Tập 6", movie(intent).getOriginalTitle());
        assertEquals(5, intent.getIntExtra("pos_video", -1));
        assertEquals(0, intent.getIntExtra("pos_season", -1));
        // Once the player is opened, AppUtils.entries holds two entries.
        assertEquals(2, AppUtils.entries.size());

        // the season picker loads the other server's season; watch starts at its first episode
        info.findViewById(R.id.ivSeason).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // A season load shows pbLoadingMain rather than pbLoading, so the wait watches that view.
        waitFor(() -> info.findViewById(R.id.pbLoadingMain).getVisibility() == View.GONE);
        assertEquals("Dự phòng", text(info, R.id.tvSeason));
        // list is the same RecyclerView, now holding the second season's 10 episodes.
        assertEquals(10, list.getAdapter().getItemCount());
        intent = tap(info, info.findViewById(R.id.lnWatching));
        assertEquals("Tập 1", movie(intent).getOriginalTitle());
        assertEquals(0, intent.getIntExtra("pos_video", -1));
        assertEquals(1, intent.getIntExtra("pos_season", -1));
        AnimeDatabase db = new AnimeDatabase(info);
        // History is stored under the program page URL, not the episode link.
        assertTrue(db.isInMovieHistory(AppConfig.tenthSiteUrl + "phim/hiep-si-bong-dem/"));
        db.close();
    }

    @Test
    public void aFilmWithoutSeasonsListsItsWatchLink() throws Exception {
        InfoAZINGActivity info = open("meo-tham-tu", "Mèo Thám Tử");
        assertEquals(View.GONE, info.findViewById(R.id.tvSeason).getVisibility());
        assertEquals(1, episodes(info).getAdapter().getItemCount());
        Intent intent = tap(info, info.findViewById(R.id.lnWatching));
        // With no seasons, the single row links to the watch page xem-phim/<slug>/0/1.html.
        assertEquals(AppConfig.tenthSiteUrl + "xem-phim/meo-tham-tu/0/1.html", movie(intent).getThumbnail());
        // AppUtils.videos holds that one video, and entries stays empty because there are no
        // seasons.
        assertEquals(1, AppUtils.videos.size());
        assertEquals(0, AppUtils.entries.size());
        // the favourite keeps the film's own page, as the favourites list reopens it
        info.findViewById(R.id.lnFavorite).performClick();
        // The favourite stores the phim/<slug>/ page URL rather than the watch link the player was
        // given.
        assertEquals(AppConfig.tenthSiteUrl + "phim/meo-tham-tu/", new AnimeDatabase(info).getFavorites().get(0).getThumbnail());
    }

    @Test
    public void aMissingPageShowsPlaceholdersAndNoEpisodes() throws Exception {
        InfoAZINGActivity info = open("khong-co", "Không có");
        // A page that cannot be found leaves the updating placeholders and shows the
        // not_found_chap toast.
        assertEquals("Đang cập nhật", text(info, R.id.tvYear));
        assertEquals("Đang cập nhật", text(info, R.id.tvContent));
        assertEquals(info.getString(R.string.not_found_chap), ShadowToast.getTextOfLatestToast());
        info.findViewById(R.id.ivSeason).performClick();
        // With no seasons, the season button and the watch button each answer with a toast, and no
        // activity is started.
        assertEquals("Không có season nào", ShadowToast.getTextOfLatestToast());
        info.findViewById(R.id.lnWatching).performClick();
        assertEquals(info.getString(R.string.movie_update_episode), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(info).getNextStartedActivity());
    }
}
