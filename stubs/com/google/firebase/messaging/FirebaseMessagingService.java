// Stand-in for Firebase Cloud Messaging (served, AndroidX-era; see README): the service that receives pushed messages;
// nothing pushes here, so a message arrives only when a caller hands one to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
