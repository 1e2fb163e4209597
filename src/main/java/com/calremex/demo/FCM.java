/*
 * When Firebase issues a new instance ID token, saves it in private preferences under FCM_TOKEN
 * and starts MainService with code 4 and the token.
 */
package com.calremex.demo;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCM extends FirebaseInstanceIdService {
    private String token = null;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FCM", "Refreshed token: " + refreshedToken);
        // A null token is ignored, and nothing is stored or started.
        if (refreshedToken != null) {
            token = refreshedToken;
            SharedPreferences.Editor editor = getSharedPreferences("com.calremex.credentials.key_file", MODE_PRIVATE).edit();
            editor.putString("FCM_TOKEN", token);
            // commit writes synchronously, so the token is saved before the service starts.
            editor.commit();
            MainService.startMainService(getBaseContext(), 4, token);
        }
    }
}
