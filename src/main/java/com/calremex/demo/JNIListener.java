/*
 * Receives single-datagram event codes on a local UDP port in a background thread and turns each
 * one into a call on MainService or a change to MainService's static call state. The constructor
 * starts the thread at once; the thread binds the socket and then loops, receiving into one shared
 * 512-byte buffer where byte 0 is the event code, byte 1 an unsigned payload length and the text
 * starts at byte 2. A code equal to the previous accepted one is dropped, except that end-call and
 * instant-message reset the remembered code. stop() clears the running flag and closes the socket,
 * which makes the blocked receive fail so the loop can see the flag and exit.
 */
package com.calremex.demo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class JNIListener {
	DatagramPacket pkt = null;
    /**
     * Shared by every iteration, so a payload is only valid until the next receive overwrites it.
     */
    byte[] buf = null;
    DatagramSocket sock = null;

    MainService service = null;
    /**
     * Static, so it holds the last accepted code across listener instances; 0 means none. Example:
     * two code-15 packets in a row with different text, and the second is dropped.
     */
    public static byte lastCode;

    /**
     * Volatile so that the write in stop(), made on another thread, is seen by the receive loop.
     */
    volatile boolean running = true;
	Thread t;
	public JNIListener(MainService parent) {
		service = parent;
		buf = new byte[512];
		lastCode = 0;
		t = new Thread(new Runnable() { 
			public void run() {
				try {
			        Logger.debug("ZUI", "JNILIST 1");
					// Created unbound so that address reuse can be set before bind, which is when
					// it takes effect.
					sock = new DatagramSocket(null);
			        Logger.debug("ZUI", "JNILIST 2");
					sock.setReuseAddress(true);
			        Logger.debug("ZUI", "JNILIST 3");
					// Any failure while creating or binding the socket ends the whole process with
					// exit status -1.
					sock.bind(new InetSocketAddress(InetAddress.getLocalHost(), 50125));
			        Logger.debug("ZUI", "JNILIST 4");
				} catch (Exception e) {
					Logger.error("ZUI", "JNILIST ERROR!!!!!" + e.toString());
					System.exit(-1);
				}
				while (running) {
			        // Clears the code byte so a zero-length datagram reads as code 0 rather than
			        // the previous packet's code.
			        buf[0] = 0;
		            // A fresh packet each time, because receive shrinks a packet's length to the
		            // size just received and a reused packet would cap later reads.
		            pkt = new DatagramPacket(buf, buf.length);
		            try {
		            	sock.receive(pkt);
		            } catch(IOException e) {
		            	Logger.error("Zalalo", "JNIListener recv err:" + e.toString());
		            	// After stop() closes the socket, receive throws and this continue is how
		            	// the loop reaches the running check and ends.
		            	continue;
		            }
		            Logger.error("Zalalo", "recvd: " + buf[0]);
		            // bcs equal codes are ignored!
		            if (lastCode == buf[0]) {
		            	Logger.error("Zalalo", "continue bcs _recent==_buf[0]");
		            	continue;
		            }
		            lastCode = buf[0]; 
		            switch (buf[0]) {
		            case 15: // status text
						// The length byte is masked to 0..255, so the read stays within the buffer
						// (at most byte 256).
						Logger.debug("ZUI", "PLUGIN_LOG_STATUS:" + new String(buf, 2, buf[1] & 0xff));
		            	service.showMessage(new String(buf, 2, buf[1] & 0xff));
		            	break;
					case 21: // registration error
						Logger.error("ZUI", "REG ERR!!!");
						service.showCredentialsError();
						break;
					case 16: // incoming call
						Logger.debug("NSIP_SERVICE", "PLUGIN_LOG_INCOMING from " + new String(buf, 2, buf[1] & 0xff));
						// Static call state and number are set before the activity is launched, so
						// code reading them sees this call.
						MainService.callState = MainService.CallState.E_INCOMING;
						MainService.incomingNumber = new String(buf, 2, buf[1] & 0xff);
						service.startIncomingCallActivity(MainService.incomingNumber);
						break;
					case 18: // end call
						Logger.debug("ZUI", "Listener got END_CALL and _CallStatus == ECallStatus.E_END");
						// Resetting the remembered code lets a later end-call through the repeat
						// filter; repeated end-calls are caught by the state check below instead.
						lastCode = 0;
						if (MainService.callState == MainService.CallState.E_END) {
							Logger.debug("ZUI", "Listener got END_CALL and _CallStatus == ECallStatus.E_END");
							continue;
						}
						MainService.callState = MainService.CallState.E_END;
						Logger.debug("ZUI", "Listener got END_CALL");
						service.endCall();
						break;
					case 19: // talking
						service.onCallAnswered();
						break;
					case 23:
						service.showMessage("Sorry, unable to run the app.");
						break;
					case 22:
						service.showMessage("Please check you internet connection.");
						break;
					case 20: // instant message
						lastCode = 0; // so the next IM is not dropped as a repeat
						buf[0] = 0;
						Logger.debug("ZUI", "Incoming IM Len:" + (buf[1] & 0xff));
						Logger.debug("ZUI", "Incoming IM:" + new String(buf, 2, buf[1] & 0xff));
						service.deliverIm(new String(buf, 2, buf[1] & 0xff));
						break;
					default:
						// Unknown codes still become lastCode, so an immediate repeat of the same
						// unknown code is dropped without this log.
						Logger.error("Zalalo", "JNIListener bad code:" + buf[0]);
		            }
				}
				Logger.debug("Zalalo", "JNIListener while done");
				pkt = null;
				sock = null; 
			}
		});
		t.start();
	}
	 
    /**
     * Does not wait for the thread; the loop ends on its own once the closed socket makes receive
     * fail.
     */
    public void stop() {
		running = false;
		sock.close();
		t = null;
    }
}
