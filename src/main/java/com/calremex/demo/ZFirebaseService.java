/*
 * Every incoming FCM message starts MainService with action 3, which triggers re-registration; the
 * message's content is not passed on.
 */
package com.calremex.demo;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class ZFirebaseService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {
        Log.d("FCM", "From: " + remoteMessage.getFrom());

        // 3: push arrived
        MainService.startMainService(getBaseContext(), 3, null);
    }
}
