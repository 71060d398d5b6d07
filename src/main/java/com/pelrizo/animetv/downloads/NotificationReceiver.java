/*
 * Cancels a download when its notification action fires. It reads the download's id, title and
 * file path from the intent extras, and stops and removes the matching task in the shared
 * AppUtils.queue, deleting its file. It then clears the notification, and on Android O and later
 * the channel named after that id, and confirms with a toast. Any exception is swallowed, so a
 * malformed intent simply ends the handling early.
 */
package com.pelrizo.animetv.downloads;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import unnamed.AnimeStorage;
import unnamed.AppUtils;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Bundle.getInt returns 0 when "id" is absent, so such an intent searches the
                    // queue for id 0 and cancels notification 0.
                    int notifyId = extras.getInt("id");
                    String videoTitle = extras.getString("title");
                    String videoPath = intent.getExtras().getString("pathVideo");

                    // Kiểm tra xem modelDownload có đang download k
                    for (int i = 0; i < AppUtils.queue.size(); i++) {
                        // A running task with this id is cancelled, removed and its file deleted,
                        // then the notification and channel cleanup below runs too.
                        if (AppUtils.queue.get(i).getId() == notifyId) {
                            AppUtils.queue.get(i).getTask().cancel(true);
                            AppUtils.queue.remove(i);
                            // Xóa video file
                            AnimeStorage.deleteFile(videoPath);
                            // The break is needed because removing index i shifts later entries
                            // down, so carrying on would skip one; only the first entry with this
                            // id is handled.
                            break;
                        }
                    }

                    // Cancel thông báo download
                    if (notificationManager != null) {
                        notificationManager.cancel(notifyId);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // The channel name is built from the notification id alone. Channels
                            // exist only from API 26, hence the version check.
                            String channelId = "Channel-" + notifyId;
                            notificationManager.deleteNotificationChannel(channelId);
                        }
                        // The toast appears even when no queued task matched the id, as long as
                        // the notification manager was obtained.
                        Toast.makeText(context,"Đã hủy tải về anime "+videoTitle,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception ignored) {
        }


    }
}
