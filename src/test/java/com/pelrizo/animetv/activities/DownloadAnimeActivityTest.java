/*
 * Robolectric tests of the downloaded-videos screen. setUp mounts external storage and writes
 * three files into Download/Anime 365, each with its own size and modified time. open builds the
 * screen and waits until its loading bar is gone. The helpers lay the list out so that every row
 * exists, and tap the options sheet, the confirm button and a row's popup menu. The tests check
 * listing, both sort orders, deleting one file, deleting all files, and how the type_player
 * preference decides where a file is played.
 */
package com.pelrizo.animetv.activities;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrizo.animetv.player.MyJZVideoPlayerStandard;
import com.pelrizo.animetv.watchings.PlayOfflineActivity;
import com.pelrizo.group.animetv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.movie;
import static sitestub.SiteStandIn.waitFor;

/** The downloaded-videos screen and playing a downloaded video. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAnimeActivityTest {

    private Application app;
    private File folder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Without the mounted state, the screen would not read the download folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStorageDirectory(), "Download/Anime 365");
        folder.mkdirs();
        long now = System.currentTimeMillis();
        // The times make the newest-first order Tap_3, Tap_2, Tap_1. Their sizes show as 300 B, 2
        // KB (2048) and 5 MB (5 × 1024 × 1024).
        write("Tap_1.mp4", 300, now - 60000);
        write("Tap_3.mp4", 2048, now);
        write("Tap_2.mp4", 5 * 1024 * 1024, now - 30000);
    }

    private void write(String name, int size, long modified) throws Exception {
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        // Set after closing the file, because writing updates the modified time.
        file.setLastModified(modified);
    }

    /** The screen as the Profile tab's downloads tile opens it, once its list is loaded. */
    private DownloadAnimeActivity open() throws Exception {
        final DownloadAnimeActivity screen = Robolectric.buildActivity(DownloadAnimeActivity.class,
                new Intent(app, DownloadAnimeActivity.class)).setup().get();
        // The list loads in the background, so the rows exist only once the bar is hidden.
        waitFor(() -> screen.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        return screen;
    }

    private static RecyclerView list(DownloadAnimeActivity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rvVideoNew);
        // A large layout makes every row a child of the RecyclerView, because getChildAt only sees
        // rows that were laid out.
        list.measure(0, 0);
        list.layout(0, 0, 4000, 20000);
        return list;
    }

    /** Each row as "title size". */
    private static List<String> rows(DownloadAnimeActivity screen) {
        RecyclerView list = list(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.titleVideo)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.viewVideo)).getText());
        }
        return rows;
    }

    /** Opens the options sheet (the toolbar's more icon) and taps one of its rows. */
    private static void option(DownloadAnimeActivity screen, int row) {
        screen.findViewById(R.id.ivDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps a row's option icon and picks an entry of its popup menu (0 play, 1 delete). */
    private static void menu(DownloadAnimeActivity screen, int row, int entry) {
        list(screen).getChildAt(row).findViewById(R.id.ivOption).performClick();
        // The popup menu opens in its own window, so the last view added to the window manager is
        // searched for its ListView.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
        ListView items = find(windows.get(windows.size() - 1));
        // The item id passed equals the position, 0 for play and 1 for delete.
        items.performItemClick(null, entry, entry);
    }

    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Searches depth first and returns the first ListView found, or null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void listsNewestFirstSortsAndDeletes() throws Exception {
        DownloadAnimeActivity screen = open();
        assertEquals(Arrays.asList("Tap_3 2 KB", "Tap_2 5 MB", "Tap_1 300 B"), rows(screen));

        option(screen, R.id.lnSort);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Tap_1 300 B", "Tap_2 5 MB", "Tap_3 2 KB"), rows(screen));
        option(screen, R.id.lnSort);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Tap_3 2 KB", "Tap_2 5 MB", "Tap_1 300 B"), rows(screen));

        // Row 1 in newest-first order is Tap_2, and entry 1 deletes it after the confirmation.
        menu(screen, 1, 1);
        yes();
        final File deleted = new File(folder, "Tap_2.mp4");
        // Waits for the file to be gone and for the list to reload before the rows are read.
        waitFor(() -> !deleted.exists() && screen.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Tap_3 2 KB", "Tap_1 300 B"), rows(screen));
        assertEquals(screen.getString(R.string.delete_downloaded_success), ShadowToast.getTextOfLatestToast());

        option(screen, R.id.lnDelete);
        yes();
        // Deleting everything removes the folder itself, not just its files.
        waitFor(() -> !folder.exists() && screen.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals(0, list(screen).getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.delete_all_downloaded_success), ShadowToast.getTextOfLatestToast());

        // Nothing left: the reopened screen says so.
        open();
        assertEquals(app.getString(R.string.not_video_downloaded), ShadowToast.getTextOfLatestToast());
    }

    /** type_player 1 (the default) plays the file in PlayOfflineActivity; 0 hands it to an outside player. */
    @Test
    public void opensAFileInTheOfflinePlayerOrAnOutsideOne() throws Exception {
        DownloadAnimeActivity screen = open();
        String path = new File(folder, "Tap_3.mp4").getPath();
        // Tapping row 0 (Tap_3) starts PlayOfflineActivity. The movie it carries has the file path
        // as its thumbnail and the file name without ".mp4" as its title.
        list(screen).getChildAt(0).findViewById(R.id.lnVideo).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayOfflineActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(path, movie(intent).getThumbnail());
        assertEquals("Tap_3", movie(intent).getOriginalTitle());

        PlayOfflineActivity player = Robolectric.buildActivity(PlayOfflineActivity.class, intent).setup().get();
        MyJZVideoPlayerStandard video = (MyJZVideoPlayerStandard) player.findViewById(R.id.video_player);
        assertEquals(path, video.getCurrentUrl());
        // The player must not have shown a toast with this text while loading the file.
        assertFalse(ShadowToast.showedToast("Không thể phát video này"));

        // commit saves the value at once, and the screen is opened again so that it reads the new
        // type_player value.
        app.getSharedPreferences("Anime365", Context.MODE_PRIVATE).edit().putInt("type_player", 0).commit();
        screen = open();
        menu(screen, 0, 0);
        intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(path, intent.getData().toString());
        assertEquals("video/mp4", intent.getType());
        // The intent has no component, so the system chooses the player from the path data and the
        // video/mp4 type.
        assertTrue(intent.getComponent() == null);
    }
}
