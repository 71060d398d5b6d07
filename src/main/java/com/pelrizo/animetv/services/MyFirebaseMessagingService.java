/*
 * Turns incoming Firebase Cloud Messaging notification payloads into either the app's rating flow
 * or a local notification that opens SplashActivity. onMessageReceived chooses the path from the
 * payload's click action, and showNotification builds the notification. The NotificationManager
 * and, on Android O and later, a single high-importance channel are created lazily and cached in
 * fields, so later messages in the same service instance reuse them. Messages with only a data
 * part and no notification part produce nothing.
 */
package com.pelrizo.animetv.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrizo.animetv.SplashActivity;
import com.pelrizo.group.animetv.R;

import unnamed.AppUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Filled on the first showNotification call and reused afterwards by the Android O branch.
     */
    private NotificationManager notificationManager;
    /**
     * Created only while null, so the channel's name and description come from the first message
     * shown by this service instance.
     */
    private NotificationChannel channel;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getNotification() is null for data-only messages, which are dropped here.
        if (remoteMessage.getNotification() != null) {
            @SuppressWarnings("unused")
            String title = remoteMessage.getNotification().getTitle();
            String message = remoteMessage.getNotification().getBody();
            @SuppressWarnings({"VariableNotUsedInsideIf", "ConstantConditions"})
            String action = remoteMessage.getNotification().getClickAction();

            // isNullOrEmpty is checked before equals so a null action falls through to the notification.
            // The notification uses the app name as its title instead of the payload title.
            if (!AppUtils.isNullOrEmpty(action) && action.equals("rate")) {
                AppUtils.rateApp(this);
            } else {
                showNotification(getResources().getString(R.string.app_name), message);
            }
        }
    }

    private void showNotification(String title, String content) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Used as the PendingIntent request code on both branches, but as the notification id only
        // on the pre-O branch.
        final int id = 1251;
        final String CHANNEL_ID = "0";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (channel == null) {

                // The channel name is the title passed in, which onMessageReceived always sets to
                // the app name.
                channel = new NotificationChannel(CHANNEL_ID, title,
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(content);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

            // setFlags replaces the CLEAR_TOP added earlier, leaving CLEAR_TOP plus SINGLE_TOP. An
            // existing SplashActivity at the top of the stack then receives the intent instead of
            // a new instance being started.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_ONE_SHOT lets the pending intent fire only once. The same request code is used
            // each time, so a new message's intent takes over that slot.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT);

            builder
                    .setContentTitle(title)
                    .setSmallIcon(getNotificationIcon())
                    .setContentText(content)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_app))
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                    .setContentIntent(pendingIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            Notification notification = builder.build();
            // Posted with id 0, so each new message replaces the previous notification from this
            // branch instead of stacking.
            notificationManager.notify(0, notification);

        } else {

            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The builder without a channel id serves pre-O devices, which have no channels.
            // BigTextStyle lets a long body expand beyond one line.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setColor(ContextCompat.getColor(getBaseContext(), R.color
                            .colorPrimary))
                    .setSound(soundUri)
                    .setSmallIcon(getNotificationIcon())
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText(content));

            // This local variable shadows the cached field and is fetched fresh on each call.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses id 1251, so each message replaces the previous notification from this branch.
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    private @SuppressWarnings("all")
    int getNotificationIcon() {
        // Either branch of the choice below returns R.drawable.logo_app.
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        return useWhiteIcon ? R.drawable.logo_app : R.drawable.logo_app;
    }

}
