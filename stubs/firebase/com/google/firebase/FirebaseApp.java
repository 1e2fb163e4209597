// Stand-in for Google's Firebase SDK (push service), which can't be had offline: only the members this app calls.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static Context applicationContext;

    /** Keeps the application's context for FirebaseInstanceId. */
    public static FirebaseApp initializeApp(Context context) {
        applicationContext = context.getApplicationContext();
        // New each call; the SDK returns one shared default app.
        return new FirebaseApp();
    }

    /** The context given to initializeApp; null before it. */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
