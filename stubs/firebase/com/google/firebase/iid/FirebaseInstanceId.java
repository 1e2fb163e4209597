// Stand-in for Google's Firebase SDK (push service), which can't be had offline: only the members this app calls.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        if (FirebaseApp.getApplicationContext() == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return new FirebaseInstanceId(FirebaseApp.getApplicationContext());
    }

    /** The token of this install: made once as "instanceId:secret" and kept in the app's preferences. */
    public String getToken() {
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // Made locally at random; the SDK gets it from the push service and may return null
            // meanwhile.
            token = UUID.randomUUID().toString().replace("-", "").substring(0, 11) + ":"
                    + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
