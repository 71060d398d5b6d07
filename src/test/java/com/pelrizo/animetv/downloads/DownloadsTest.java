/*
 * Checks episode downloads started from a player's options sheet, in both download modes. player
 * opens a site's player on episode 1's link and waits until the video view has its sources and the
 * loading view has hidden; download then opens the options sheet and taps its download row. In the
 * default mode the request goes to the system DownloadManager, but only once the storage
 * permission is granted. With mode_download set to 1, the app runs its own task, tracked in the
 * shared AppUtils.queue. That task reports through notifications, whose cancel action stops a
 * single task. setUp mounts external storage and empties the queue before each test, so that queue
 * indexes start at 0.
 */
package com.pelrizo.animetv.downloads;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.pelrizo.animetv.activities.DownloadAnimeActivity;
import com.pelrizo.animetv.player.MyJZVideoPlayerStandard;
import com.pelrizo.animetv.watchings.PlayAHActivity;
import com.pelrizo.animetv.watchings.PlayAVSActivity;
import com.pelrizo.group.animetv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import org.apache.commons.io.FileUtils;

import unnamed.AnimeStorage;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.DownloadEntry;
import unnamed.Movie;
import unnamed.VideoSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sitestub.SiteStandIn.waitFor;

/** Download an episode from a player, cancel an in-app download, and its notifications. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * This is the path under AppConfig.host that the system download request must fetch.
     */
    private static final String VIDEO = "/video/hiep-si-bong-dem/vietsub/1-480p.mp4";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // External storage is mounted so the download code finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppUtils.queue.clear();
    }

    private PlayAVSActivity player() throws Exception {
        return player(PlayAVSActivity.class, VideoSource.AVS);
    }

    /** The site's player as AppUtils.openPlayer starts it, once episode 1's sources are loaded. */
    private <T extends Activity> T player(Class<T> screen, VideoSource source) throws Exception {
        // site is host/<source name in lower case>; for example, AVS gives host + "/avs".
        String site = AppConfig.host + "/" + source.name().toLowerCase();
        Movie movie = new Movie();
        movie.setOriginalTitle("Hiệp Sĩ Bóng Đêm");
        movie.setThumbnail(site + "/phim/hiep-si-bong-dem/");
        movie.setSource(source);
        Intent intent = new Intent(app, screen).putExtra("video", movie)
                .putExtra("link", site + "/xem-phim/hiep-si-bong-dem/0/1.html");
        final T player = Robolectric.buildActivity(screen, intent).setup().get();
        final MyJZVideoPlayerStandard video = (MyJZVideoPlayerStandard) player.findViewById(R.id.video_player);
        // Downloading needs the loaded sources in dataSourceObjects, so the wait covers both those
        // sources and the loading view hiding.
        waitFor(() -> video.dataSourceObjects != null && player.findViewById(R.id.lnLoadingPlayer).getVisibility() == View.GONE);
        return player;
    }

    /** The player's options sheet, then its download row. */
    private static void download(Activity player) {
        player.findViewById(R.id.player_more).performClick();
        // The options sheet is the latest dialog, and its lnDownload row starts the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.lnDownload).performClick();
    }

    private static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void systemDownloadManagerGetsTheEpisodeForTheAnimeFolder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PlayAVSActivity player = player();
        download(player);

        ShadowDownloadManager manager = downloads(player);
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals(AppConfig.host + VIDEO, request.getUri().toString());
        String expected = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Anime 365/Hiệp Sĩ Bóng Đêm_Tập-1.mp4").getPath();
        // The system request saves to the public Downloads directory under Anime 365, named
        // <title>_Tập-1.mp4.
        assertEquals(expected, new File(request.getDestination().getPath()).getPath());
        assertEquals(player.getString(R.string.start_download), ShadowToast.getTextOfLatestToast());
        // The system path does not use the in-app queue.
        assertTrue(AppUtils.queue.isEmpty());
    }

    /** Without the storage permission it is asked for first; denied, nothing downloads; granted, it does. */
    @Test
    public void storagePermissionIsAskedBeforeDownloading() throws Exception {
        PlayAVSActivity player = player();
        download(player);

        // The permission request uses code 1 and asks only for WRITE_EXTERNAL_STORAGE.
        ShadowActivity.PermissionsRequest asked = shadowOf(player).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(0, downloads(player).getRequestCount());

        // The result callback is called directly with the answer; a denial shows grant_permission
        // and requests nothing.
        player.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(player.getString(R.string.grant_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads(player).getRequestCount());

        // A grant on the same request code then hands the download to the manager.
        player.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads(player).getRequestCount());
    }

    /**
     * mode_download 1: the app's own task writes the whole file into the anime folder, lists it in the
     * queue and ends with a notification that opens the downloads screen. A running download's
     * notification carries "Hủy": one tap cancels that task alone, even one of another player,
     * deletes its file, removes the notification and its channel, and says so.
     */
    @Test
    public void inAppDownloadWritesTheFileAndItsCancelActionStopsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // mode_download 1 in the Anime365 preferences selects the in-app task; commit writes the
        // value before the player reads it.
        app.getSharedPreferences("Anime365", Context.MODE_PRIVATE).edit().putInt("mode_download", 1).commit();
        // The downloads screen's "delete all" removes the whole folder; a later download makes it again.
        FileUtils.deleteDirectory(new File(AnimeStorage.getInstance(app).getAnimeDir()));
        PlayAVSActivity player = player();
        download(player);

        assertEquals(1, AppUtils.queue.size());
        final DownloadEntry entry = AppUtils.queue.get(0);
        final int id = entry.getId();
        waitFor(() -> entry.getTask().getStatus() == AsyncTask.Status.FINISHED);
        // The notification is posted under the entry's id, and its channel is named Channel-<id>.
        Notification done = notifications().getNotification(id);
        assertEquals("Tải về thành công", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Channel-" + id, done.getChannelId());
        Intent opens = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(DownloadAnimeActivity.class.getName(), opens.getComponent().getClassName());
        // The in-app task names the file with underscores and Tập1, unlike the Tập-1 name used by
        // the system request.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/Anime 365/Hiệp_Sĩ_Bóng_Đêm_Tập1.mp4");
        assertEquals(65536, file.length());
        // No system request is made in this mode.
        assertEquals(0, downloads(player).getRequestCount());

        // AH's episode, cancelled while it runs through its notification's own action.
        download(player(PlayAHActivity.class, VideoSource.AH));
        // The second queue entry is the AH task; its id differs from the first, so their
        // notifications and channels do not clash.
        final DownloadEntry running = AppUtils.queue.get(1);
        assertNotEquals(id, running.getId());
        // The progress notification appears only after the task has started, so the test waits for
        // it.
        waitFor(() -> notifications().getNotification(running.getId()) != null);
        Notification progress = notifications().getNotification(running.getId());
        assertTrue(progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Đang tải"));
        assertEquals("Hủy", progress.actions[0].title.toString());
        // The cancel action's intent carries the partial file's path in pathVideo.
        File partial = new File(shadowOf(progress.actions[0].actionIntent).getSavedIntent().getStringExtra("pathVideo"));
        assertTrue(partial.exists());
        // Sending the action cancels only this task: the finished first entry stays queued, the
        // notification and channel are removed, the partial file is deleted, and the finished file
        // is kept.
        progress.actions[0].actionIntent.send();
        waitFor(() -> running.getTask().getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(running.getTask().isCancelled());
        assertEquals(1, AppUtils.queue.size());
        assertNull(notifications().getNotification(running.getId()));
        assertNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("Channel-" + running.getId()));
        assertEquals("Đã hủy tải về anime Hiệp Sĩ Bóng Đêm_Tập-1", ShadowToast.getTextOfLatestToast());
        assertFalse(partial.exists());
        assertTrue(file.exists());
    }
}
