/*
 * Checks how the messaging service turns an incoming notification message into either a shown
 * notification or an opened store page. receive starts the service, delivers a message with a
 * fixed title, a body and the given click action, and returns every notification posted.
 */
package com.pelrizo.animetv.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrizo.animetv.SplashActivity;
import com.pelrizo.group.animetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private List<Notification> receive(String clickAction) {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The title sent in the message is not shown; the notification's title is the app name
        // instead.
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Tiêu đề", "Tập 5 đã có", clickAction)));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void plainMessageShowsANotificationThatOpensTheApp() {
        List<Notification> shown = receive(null);
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("Tập 5 đã có", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens SplashActivity.
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void rateMessageOpensTheStorePage() {
        assertTrue(receive("rate").isEmpty());
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.pelrizo.group.animetv", store.getDataString());
    }
}
