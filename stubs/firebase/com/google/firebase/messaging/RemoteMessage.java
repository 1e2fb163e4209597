// Stand-in for Google's Firebase SDK (push service), which can't be had offline: only the members this app calls.
package com.google.firebase.messaging;

/** One push message, as the push host hands it to FirebaseMessagingService. */
public class RemoteMessage {
    private final String from;

    /**
     * Takes the sender only; the SDK's takes a Bundle.
     */
    public RemoteMessage(String from) {
        this.from = from;
    }

    /** The sender of the push. */
    public String getFrom() {
        return from;
    }
}
