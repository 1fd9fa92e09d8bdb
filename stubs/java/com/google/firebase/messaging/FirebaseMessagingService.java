// Stand-in for com.google.firebase.messaging.FirebaseMessagingService. The push server can't be had here:
// a message reaches the service by calling onMessageReceived directly with the data the server would send.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
