/*
 * Checks that a push message and a token refresh each make MainService register with the SIP
 * server again. Both Firebase services only ask for a service start, and deliverStart hands that
 * start to the signed-in service the way the device would. Each step snapshots serverLog first, so
 * that only a REGISTER printed after the trigger counts. The expected token is the instance token
 * with every ':' replaced by "nsip".
 */
package com.calremex.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    Application app = RuntimeEnvironment.getApplication();
    MainService service;

    @Before
    public void signIn() throws Exception {
        // Signs alice in before each test, so each trigger re-registers an account that is already
        // known.
        service = Host.signedIn(app);
    }

    @After
    public void stop() {
        // Tears down the service created in signIn, so its work does not reach the next test.
        service.onDestroy();
    }

    /** Hands the start request that the app made last to MainService, as the device does. */
    void deliverStart(int action) {
        // Takes the oldest unconsumed start request. It must carry the expected NSIP_ACTION, which
        // is also passed as the start id.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(action, start.getIntExtra("NSIP_ACTION", 0));
        service.onStartCommand(start, 0, action);
    }

    @Test
    public void pushArrivalAndTokenRefreshRegisterAgainWithTheNewToken() {
        int from = Host.serverLog.size();
        Robolectric.buildService(ZFirebaseService.class).create().get().onMessageReceived(new RemoteMessage("push host"));
        // A push message asks for a start with action 3.
        deliverStart(3);
        // The push registration carries the token field as shown here.
        Host.await("register on push", () -> Host.logged(from, "REGISTER alice token= "));

        int refreshed = Host.serverLog.size();
        Robolectric.buildService(FCM.class).create().get().onTokenRefresh();
        // A token refresh asks for a start with action 4.
        deliverStart(4);
        String token = FirebaseInstanceId.getInstance().getToken().replace(":", "nsip");
        Host.await("register with the new token", () -> Host.logged(refreshed, "REGISTER alice token=" + token + " "));
    }
}
