// Stand-in for Google's Firebase SDK (push service), which can't be had offline: only the members this app calls.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The push host calls onTokenRefresh when this install's token changes. */
public class FirebaseInstanceIdService extends Service {

    /**
     * Never called here; the SDK calls it.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
