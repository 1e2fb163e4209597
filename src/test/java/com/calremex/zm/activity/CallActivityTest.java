/*
 * Drives whole calls between the signed-in app and a Peer registered as 5551234 through the SIP
 * test server. Each test either dials through MainService and builds the CallActivity it started,
 * or lets the peer send INVITE and launches the activity the app opened. It then clicks the real
 * buttons and checks both the screen and what the peer receives. Waits run the main looper, so
 * timers, broadcasts and service threads can progress. After each test, capture must have stopped
 * before the peer and service are closed.
 */
package com.calremex.zm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.calremex.demo.AudioTrackWrapper;
import com.calremex.demo.Host;
import com.calremex.demo.MainService;
import com.calremex.zm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioEffect;

import java.lang.reflect.Field;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    MainService service;
    Host.Peer peer;

    @Before
    public void signIn() throws Exception {
        service = Host.signedIn(app);
        peer = new Host.Peer("5551234");
    }

    @After
    public void stop() {
        // AudioTrackWrapper clears its static instance once capture stops. Waiting here keeps a
        // running capture from leaking into the next test.
        Host.await("capture stop", () -> AudioTrackWrapper.instance == null);
        peer.close();
        service.onDestroy();
    }

    static String text(CallActivity call, int id) {
        TextView view = (TextView) call.findViewById(id);
        // Null when the view is absent, for example before the fragment holding it is shown.
        return view == null ? null : view.getText().toString();
    }

    static void click(final CallActivity call, final int id) {
        // Waits until the button exists and has a listener, since fragments attach them
        // asynchronously.
        Host.await("button " + id, () -> call.findViewById(id) != null && call.findViewById(id).hasOnClickListeners());
        call.findViewById(id).performClick();
        Host.idle();
    }

    static void awaitTalking(final CallActivity call) {
        // The chronometer becomes visible once the call is answered, so it serves as the talking
        // signal.
        Host.await("call timer", () -> call.findViewById(R.id.chronometer) != null
                && call.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE);
    }

    /** A call that MainService placed to number, on the screen it started, ringing at the peer. */
    ActivityController<CallActivity> outgoingCall(String number) throws Exception {
        service.dial(number);
        // The service starts the call screen asynchronously, so this waits for the start request.
        Host.await("call screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<CallActivity> screen =
                Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Host.await("dialing text", () -> ("Calling " + number).equals(text(screen.get(), R.id.calling_to)));
        // Returns only after the peer has been invited, so the caller can answer straight away.
        peer.expect("INVITE alice");
        return screen;
    }

    void answeredByPeer(CallActivity call) throws Exception {
        peer.send("ANSWER");
        awaitTalking(call);
    }

    @Test
    public void outgoingCallWithSpeakerOnWhileCallingIsAnsweredCapturesAudioAndEndsOnBothSides() throws Exception {
        // Clears the static AudioManager held by AudioTrackWrapper, so it is looked up again in
        // this test's application.
        AudioTrackWrapper.AM = null; // as in a fresh process
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Registers noise-suppression and gain-control effects on the device, so the capture can
        // find and enable them.
        for (UUID type : new UUID[]{AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_INSERT, "voice", "device"));
        }
        // The number is dialed with a dash. It still reaches the peer registered as 5551234, and
        // the screen shows it as typed.
        CallActivity call = outgoingCall("555-1234").get();
        click(call, R.id.speakerButton);
        // Speaker mode set while calling must stay on after the answer, as the next assertion
        // checks.
        Host.await("speaker on while calling", audio::isSpeakerphoneOn);
        answeredByPeer(call);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("555-1234", text(call, R.id.contact_name));
        assertEquals(View.VISIBLE, call.findViewById(R.id.holdButton).getVisibility());
        // An audio message is the 5-character AUDIO header plus 2 × 160 = 320 more characters.
        assertEquals(5 + 2 * 160, peer.expect("AUDIO").length());
        for (String effect : new String[]{"_NS", "_AGC"}) {
            // The effect fields are private, so reflection reads whether each one was enabled on
            // the running capture.
            Field field = AudioTrackWrapper.class.getDeclaredField(effect);
            field.setAccessible(true);
            assertTrue(effect, ((AudioEffect) field.get(AudioTrackWrapper.instance)).getEnabled());
        }
        View endCall = call.findViewById(R.id.endCallButton);
        int[] at = new int[2];
        endCall.getLocationInWindow(at);
        // The End call button must lie fully inside the window, so it is never cut off.
        assertTrue("End call at y=" + at[1], at[1] + endCall.getHeight() <= call.getWindow().getDecorView().getHeight());
        click(call, R.id.endCallButton);
        peer.expect("BYE");
        assertTrue(call.isFinishing());
    }

    @Test
    public void dialingAnUnknownUserEndsTheCall() throws Exception {
        // 5559999 is not in the server's users file, so the call attempt ends with the
        // NSIP_END_CALL broadcast.
        service.dial("5559999");
        Host.await("call end", () -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("NSIP_END_CALL".equals(sent.getAction())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void incomingCallAnsweredWithSpeakerMuteHoldAndDtmf() throws Exception {
        peer.send("INVITE alice");
        CallActivity call = Host.launch(CallActivity.class);
        assertEquals("NSIP_INCOMING_VOICE_CALL", call.getIntent().getAction());
        assertEquals("5551234", text(call, R.id.incoming_number));
        click(call, R.id.answerButton);
        peer.expect("ANSWERED");
        awaitTalking(call);
        peer.expect("AUDIO");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        click(call, R.id.speakerButton);
        click(call, R.id.muteButton);
        Host.await("speaker and mute", () -> audio.isSpeakerphoneOn() && audio.isMicrophoneMute());
        click(call, R.id.holdButton);
        // The hold label includes a trailing tab.
        assertEquals("On Hold\t", text(call, R.id.timer_text));
        click(call, R.id.dialpadButton);
        // Opening the dial pad hides the in-call controls.
        assertEquals(View.GONE, call.findViewById(R.id.in_call_layout).getVisibility());
        click(call, R.id.dial_button5);
        assertEquals("DTMF 5", peer.expect("DTMF"));
        click(call, R.id.dial_button_hashmark);
        assertEquals("DTMF #", peer.expect("DTMF"));
        // BYE from the peer must close the screen without any click.
        peer.send("BYE");
        Host.await("call screen closing", call::isFinishing);
    }

    @Test
    public void declineEndsTheCallersCall() throws Exception {
        peer.send("INVITE alice");
        CallActivity call = Host.launch(CallActivity.class);
        click(call, R.id.declineButton);
        peer.expect("BYE");
        assertTrue(call.isFinishing());
    }

    @Test
    public void leftCallScreenIsReopenedFromItsNotificationWithTheTimer() throws Exception {
        ActivityController<CallActivity> screen = outgoingCall("5551234");
        answeredByPeer(screen.get());
        // Leaving the screen keeps the call going. Notification 101999 holds the intent that
        // reopens it.
        screen.pause().stop();
        Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(101999);
        Intent reopen = shadowOf(ongoing.contentIntent).getSavedIntent();
        CallActivity call = Robolectric.buildActivity(CallActivity.class, reopen).setup().get();
        awaitTalking(call);
        // The new screen's timer base must equal the first screen's answer time, so the call time
        // carries on.
        assertEquals(screen.get().answerTime, ((Chronometer) call.findViewById(R.id.chronometer)).getBase());
        assertEquals("5551234", text(call, R.id.contact_name));
        // Ends the call, so the capture stops before stop() waits for it.
        peer.send("BYE");
    }
}
