// Stand-in for Google's Firebase SDK (push service), which can't be had offline: only the members this app calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The push host calls onMessageReceived for each push that reaches this app. */
public class FirebaseMessagingService extends Service {

    /**
     * Never called here; the SDK calls it per push.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
