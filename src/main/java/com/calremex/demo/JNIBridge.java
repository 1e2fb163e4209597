/*
 * Connects MainService to the native call layer: it forwards toast text to the service and
 * declares the native init, register, dial, answer, hang-up, DTMF and messaging calls.
 */
package com.calremex.demo;

public class JNIBridge {
    public static JNIBridge instance = null;

    MainService service = null;
    public JNIBridge(MainService parent) {
        service = parent;
        // Each construction replaces the static instance with the newest bridge.
        instance = this;
    }

    /**
     Send a toast message to MainService
     @param text the text to be shown
     */
    public void sendToService(String text){
        service.showToast(0, text);
    }

    public native int JNIclose();

    public native int init(String credentials);

    public native int register(String credentials);

    public native int dial(String number, String credentials);

    public native int hangUp();

    public native int answer();

    public native int sendDTMF(char tone);

    public native int sendIM(String to, String body, String credentials);

}
