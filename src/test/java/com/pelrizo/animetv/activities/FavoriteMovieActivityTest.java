/*
 * Robolectric tests of the favourites screen. Favourites are written straight into AnimeDatabase,
 * the screen is built and awaited with open, and each row is tapped through openEach to read back
 * the Movie its detail intent carries. The ivDelete button opens a sheet whose delete, upload and
 * download rows the sheet and confirm helpers drive, and each confirmation ends in a toast the
 * test waits for. Signed-in state is the static SiteConfig.userAccount, and the cloud copy is the
 * Firestore AnimeFavorite document named by the user's uid, so setUp resets that static state
 * before every test.
 */
package com.pelrizo.animetv.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.firestore.FirebaseFirestore;
import com.pelrizo.animetv.detail.DetailAHActivity;
import com.pelrizo.animetv.detail.DetailAVSActivity;
import com.pelrizo.group.animetv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AnimeDatabase;
import unnamed.AppConfig;
import unnamed.Movie;
import unnamed.SiteConfig;
import unnamed.UserAccount;
import unnamed.VideoSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.movie;
import static sitestub.SiteStandIn.openEach;
import static sitestub.SiteStandIn.waitFor;

/** The favourites stored from the detail screens, their list, delete-all and the cloud copy. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteMovieActivityTest {
    /**
     * Four titles from two sites. HSR_AVS is the only AVS title, so it is the one that must open
     * the AVS detail screen. MTT_AH is kept out of the first upload, so the later download can be
     * seen to add only the titles a list lacks.
     */
    static final Movie HSBD_AH = listed(VideoSource.AH, "hiep-si-bong-dem", "Hiệp Sĩ Bóng Đêm"),
            HSR_AVS = listed(VideoSource.AVS, "hiep-si-rong", "Hiệp Sĩ Rồng"),
            CGMH_AH = listed(VideoSource.AH, "co-gai-mua-ha", "Cô Gái Mùa Hạ"),
            MTT_AH = listed(VideoSource.AH, "meo-tham-tu", "Mèo Thám Tử");

    /** A title as the list loaders build it: page link, name, poster and site. */
    static Movie listed(VideoSource source, String slug, String name) {
        // Builds a Movie that carries the title's page link in thumbnail and its poster in
        // description. The tests therefore identify titles by comparing thumbnails.
        Movie m = new Movie();
        // For example, AH with "meo-tham-tu" gives host + "/ah/phim/meo-tham-tu/": the enum name
        // is lowercased to form the site's path segment.
        m.setThumbnail(AppConfig.host + "/" + source.name().toLowerCase() + "/phim/" + slug + "/");
        m.setOriginalTitle(name);
        m.setDescription(AppConfig.host + "/img/" + slug + ".png");
        m.setSource(source);
        return m;
    }

    /**
     * Built on the same application context the screen uses, so rows added here are the ones the
     * screen loads, as the first test shows.
     */
    private AnimeDatabase db;

    @Before
    public void setUp() {
        // The fields are static, so without this reset one test's signed-in user would carry into
        // the next. Tests that need a user set one themselves.
        SiteConfig.userAccount = null;
        SiteConfig.themeIndex = 0;
        db = new AnimeDatabase(RuntimeEnvironment.getApplication());
    }

    /** Opens the screen as the Profile tile does and waits for the stored list. */
    private FavoriteMovieActivity open() throws Exception {
        // setup runs create, start and resume. The stored list loads asynchronously and the
        // adapter only appears once it has been read, so waiting for the adapter keeps later taps
        // from seeing an empty list.
        final FavoriteMovieActivity screen = Robolectric.buildActivity(FavoriteMovieActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FavoriteMovieActivity.class)).setup().get();
        waitFor(() -> list(screen).getAdapter() != null);
        return screen;
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.rvVideoNew);
    }

    private static List<String> shown(Activity screen) {
        List<String> links = new ArrayList<>();
        // Taps every item row in list order and keeps each page link, giving the on-screen order
        // that the download checks compare against.
        for (Intent intent : openEach(screen, list(screen), R.id.lnMovie)) {
            links.add(movie(intent).getThumbnail());
        }
        return links;
    }

    /** Opens the "more" sheet and taps one of its rows; gives whether upload and download were offered. */
    private static boolean[] sheet(Activity screen, int row) {
        // The delete icon opens the "more" sheet rather than deleting anything directly.
        screen.findViewById(R.id.ivDelete).performClick();
        // Row visibility is read now, while this sheet is still the latest dialog. Tapping a row
        // below makes a confirmation dialog the latest one.
        Dialog sheet = ShadowDialog.getLatestDialog();
        boolean[] offered = {sheet.findViewById(R.id.lnUpload).getVisibility() == View.VISIBLE,
                sheet.findViewById(R.id.lnDownload).getVisibility() == View.VISIBLE};
        // The delete row is shown whether or not a user is signed in, so every use of the helper
        // checks it.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.lnDelete).getVisibility());
        sheet.findViewById(row).performClick();
        return offered;
    }

    /** Taps a sheet row, says yes to its confirmation and waits for the toast that ends it. */
    private static void confirm(Activity screen, int row, final String toast) throws Exception {
        // Clearing first stops the wait from matching an older toast with the same text. For
        // example, in the third test the empty-list toast already shown on open is the same text
        // the empty upload must produce.
        ShadowToast.reset();
        sheet(screen, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitFor polls, so database or Firestore work behind the confirmation can finish off the
        // main thread before the assertions run.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void listsTheStoredFavouritesOpensThemAndDeletesAllWhenSignedOut() throws Exception {
        db.addFavorite(HSBD_AH);
        db.addFavorite(HSR_AVS);
        FavoriteMovieActivity screen = open();

        // The first item opens the AH detail screen and the second the AVS one, matching insertion
        // order, and each carries the stored Movie with its title and site intact.
        List<Intent> opened = openEach(screen, list(screen), R.id.lnMovie);
        assertEquals(2, opened.size());
        assertEquals(DetailAHActivity.class.getName(), opened.get(0).getComponent().getClassName());
        assertEquals(HSBD_AH.getThumbnail(), movie(opened.get(0)).getThumbnail());
        assertEquals("Hiệp Sĩ Bóng Đêm", movie(opened.get(0)).getOriginalTitle());
        assertEquals(DetailAVSActivity.class.getName(), opened.get(1).getComponent().getClassName());
        assertEquals(VideoSource.AVS, movie(opened.get(1)).getSource());

        // Signed out, the sheet hides both cloud rows, so the offered flags are {false, false}.
        assertTrue(Arrays.equals(new boolean[]{false, false}, sheet(screen, R.id.lnDelete)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the confirmation queued before the toast and the
        // adapter count are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Đã xóa danh sách yêu thích", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(screen).getAdapter().getItemCount());
        // The rows are gone from the database as well as from the adapter.
        assertTrue(db.getFavorites().isEmpty());
    }

    @Test
    public void signedInUploadsThenDownloadsOnlyTheMissingTitles() throws Exception {
        // Any user with a uid makes the sheet offer upload and download. The uid also names the
        // Firestore document that is read back below.
        UserAccount user = new UserAccount();
        user.setUid("favourite-user");
        SiteConfig.userAccount = user;
        db.addFavorite(HSBD_AH);
        db.addFavorite(HSR_AVS);
        db.addFavorite(CGMH_AH);
        FavoriteMovieActivity screen = open();

        screen.findViewById(R.id.ivDelete).performClick();
        Dialog offered = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, offered.findViewById(R.id.lnUpload).getVisibility());
        assertEquals(View.VISIBLE, offered.findViewById(R.id.lnDownload).getVisibility());
        // Closed so that confirm's own tap on ivDelete opens a fresh sheet.
        offered.dismiss();
        confirm(screen, R.id.lnUpload, "Đã tải danh sách yêu thích lên máy chủ");
        // The uploaded list is one string under the "favorite" field, so finding a title's name in
        // it shows that title was uploaded.
        String stored = (String) FirebaseFirestore.getInstance().collection("AnimeFavorite")
                .document("favourite-user").get().getResult().getData().get("favorite");
        assertTrue(stored.contains("Cô Gái Mùa Hạ"));

        // The local list is emptied first, so the download that follows must restore all three
        // titles by itself.
        confirm(screen, R.id.lnDelete, "Đã xóa danh sách yêu thích");
        assertTrue(db.getFavorites().isEmpty());
        confirm(screen, R.id.lnDownload, "Đã tải danh sách yêu thích từ máy chủ");
        List<String> all = Arrays.asList(HSBD_AH.getThumbnail(), HSR_AVS.getThumbnail(), CGMH_AH.getThumbnail());
        // The titles come back in the order they were uploaded: HSBD, HSR, CGMH.
        assertEquals(all, shown(screen));
        assertEquals(3, db.getFavorites().size());

        // A list that already holds some titles gets only the ones it lacks
        db.clearFavorites();
        db.addFavorite(HSR_AVS);
        db.addFavorite(MTT_AH);
        // Reopened so the screen reloads the database after the direct edits above.
        screen = open();
        confirm(screen, R.id.lnDownload, "Đã tải danh sách yêu thích từ máy chủ");
        // The two local titles keep their places and the two missing ones, HSBD and CGMH, are
        // appended in uploaded order. HSR is already present and is not added again, so the count
        // is 4 rather than 5.
        assertEquals(Arrays.asList(HSR_AVS.getThumbnail(), MTT_AH.getThumbnail(), HSBD_AH.getThumbnail(),
                CGMH_AH.getThumbnail()), shown(screen));
        assertEquals(4, db.getFavorites().size());
    }

    @Test
    public void anEmptyListOffersTheCloudCopyOnlyWhenSignedInAndEachStepSaysWhatFailed() throws Exception {
        // No user and no favourites: the screen shows its empty toast on open and hides the
        // download panel.
        FavoriteMovieActivity screen = open();
        assertEquals("Chưa có phim yêu thích", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.lnDownloadAnime).getVisibility());

        UserAccount user = new UserAccount();
        user.setUid("user-with-nothing-stored");
        SiteConfig.userAccount = user;
        // With a user signed in, the same empty list offers the download panel instead.
        screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lnDownloadAnime).getVisibility());
        screen.findViewById(R.id.tvDownloadAnime).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No document exists for this uid, so the download reports that nothing is stored. The
        // panel stays visible and the list stays empty.
        waitFor(() -> "Bạn không có anime ưa thích nào trên server.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lnDownloadAnime).getVisibility());
        assertEquals(0, list(screen).getAdapter().getItemCount());

        // Uploading an empty list only repeats the empty toast and writes nothing, which the
        // exists check below confirms.
        confirm(screen, R.id.lnUpload, "Chưa có phim yêu thích");
        assertFalse(FirebaseFirestore.getInstance().collection("AnimeFavorite")
                .document("user-with-nothing-stored").get().getResult().exists());
        // Deleting with nothing stored gives its own message rather than the deleted toast.
        confirm(screen, R.id.lnDelete, "Bạn không có bộ phim nào");

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both cloud rows stop at once with the connection toast and raise
        // no confirmation, so a plain sheet tap is enough.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int row : new int[]{R.id.lnUpload, R.id.lnDownload}) {
            ShadowToast.reset();
            sheet(screen, row);
            assertEquals("Không có kết nối Internet", ShadowToast.getTextOfLatestToast());
        }
    }
}
