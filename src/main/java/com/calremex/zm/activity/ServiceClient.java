package com.calremex.zm.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import com.calremex.demo.CredentialsStore;
import com.calremex.demo.Logger;

/**
 * Client side of a Messenger link to a bound service. Each request is a Message whose what code
 * picks the operation. Every request method returns 0 once the message is sent, and a
 * method-specific negative code when the service is not connected or when send throws.
 */
public class ServiceClient {
    private Messenger service = null;
    private boolean bound;
    /**
     * Replies from the service arrive here. ReplyHandler is built with Handler's no-arg
     * constructor, so the thread creating this client must have a Looper.
     */
    final Messenger replyMessenger = new Messenger(new ReplyHandler());
    Activity activity;

    private ServiceConnection connection;


    public ServiceClient(Activity mainActivity) {
        activity = mainActivity;
        this.connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                Logger.debug("Zalalo", "onServiceConnected");
                // This is called when the connection with the service has been
                // established, giving us the object we can use to
                // interact with the service. We are communicating with the
                // service using a Messenger, so here we get a client-side
                // representation of that from the raw IBinder object.
                ServiceClient.this.service = new Messenger(service);
                ServiceClient.this.bound = true;
                // set up reply messenger to receive messages from service
                Message msg = null;
                try {

                    // The first registration code depends on the owning activity's type.
                    // registerActivity(true) sends the same two codes, so keep both places in
                    // step.
                    if (ServiceClient.this.activity instanceof CallActivity) {
                        msg = Message.obtain(null, 23);
                    } else if (ServiceClient.this.activity instanceof MainActivity) {
                        msg = Message.obtain(null, 17);
                    }//otherwise msg will be null and an exception will be thrown below.
                    // replyTo is what lets the service answer through replyMessenger; without it
                    // ReplyHandler gets nothing.
                    msg.replyTo = replyMessenger;
                    ServiceClient.this.service.send(msg);
                } catch (RemoteException e) {
                    Logger.error("Zalalo", "onServiceConnected " + e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Logger.debug("Zalalo", "onServiceDisconnected");
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
                ServiceClient.this.service = null;
                // From here every request method returns its unbound code until the next connect.
                // bound stays set: the binding is still held until unbind releases it.
            }
        };
    }

    /**
     * Returns -1 when unbound and -2 if send throws. Messenger.send only queues the message, so 0
     * does not mean the service has acted on it.
     */
    public int acceptCall() {
        if (this.service == null) {
            return -1;
        }
        Message msg = Message.obtain(null,
                10, 0, 0);

        try {
            this.service.send(msg);
            return 0;
        } catch (RemoteException e) {
            e.printStackTrace();
            return -2;
        }
    }

    public int sendDtmf(char dtmf) {
        if (this.service == null) {
            return -8;
        }
        Message msg = Message.obtain(null,
                14, 0, 0);
        // The char widens to its UTF-16 code, e.g. '5' arrives as 53 and '#' as 35.
        msg.arg1 = dtmf;
        try {
            this.service.send(msg);
            return 0;
        } catch (RemoteException e) {
            e.printStackTrace();
            return -9;
        }
    }

    public int setSpeaker(int on) {
        if (this.service == null) {
            return -5;
        }
        Message msg = Message.obtain(null,
                12, 0, 0);
        // on goes through in arg1 unchanged; no range check is made here.
        msg.arg1 = on;
        try {
            this.service.send(msg);
            return 0;
        } catch (RemoteException e) {
            e.printStackTrace();
            return -6;
        }
    }

    /**
     * -13 when unbound. A send failure returns -11, the same code sendMessage uses and
     * registerActivity uses for unbound.
     */
    public int login(String phoneNumber) {
        if (this.service == null) {
            return -13;
        }
        Bundle b = new Bundle();
        b.putString("NSIP_LOGIN", phoneNumber);

        Message msg = Message.obtain(null,
                19, 0, 0);
        msg.setData(b);
        try {
            this.service.send(msg);
            return 0;

        } catch (RemoteException e) {
            e.printStackTrace();
            return -11;
        }
    }

    public int sendMessage(String to, String msgText) {
        if (this.service == null) {
            return -10;
        }
        // Both strings go in the Bundle under TO and MSG; Bundle.putString accepts null values.
        Bundle b = new Bundle();
        b.putString("TO", to);
        b.putString("MSG", msgText);

        Message msg = Message.obtain(null,
                15, 0, 0);
        msg.setData(b);

        try {
            this.service.send(msg);

        } catch (RemoteException e) {
            e.printStackTrace();
            return -11;
        }
        return 0;
    }

    public int sendCallDetails(String userName, String password,
                               String sipServer) {
        if (this.service == null) {
            return -17;
        }
        Bundle b = new Bundle();
        // Keys come from CredentialsStore constants rather than literals.
        b.putString(CredentialsStore.userNameKey, userName);
        b.putString(CredentialsStore.passwordKey, password);
        b.putString(CredentialsStore.sipServerKey, sipServer);
        Message msg = Message.obtain(null,
                22, 0, 0);
        msg.setData(b);

        try {
            this.service.send(msg);

        } catch (RemoteException e) {
            e.printStackTrace();
            return -18;
        }
        return 0;
    }

    /**
     * true sends the register code for the activity type, false the matching unregister code with
     * no replyTo. Returns -11 when unbound, -12 if send throws, else 0.
     */
    public int registerActivity(boolean toRegister) {
        int errorCode = 0;
        Message registerMsg = null;
        if (this.service == null) {
            return -11;
        }
        if (toRegister) {
            if (activity instanceof CallActivity) {
                registerMsg = Message.obtain(null,
                        23, 0, 0);
            } else if (activity instanceof MainActivity) {
                registerMsg = Message.obtain(null,
                        17, 0, 0);
            }
            registerMsg.replyTo = replyMessenger;
        } else {
            if (activity instanceof CallActivity) {
                registerMsg = Message.obtain(null,
                        24, 0, 0);
            } else if (activity instanceof MainActivity) {
                registerMsg = Message.obtain(null,
                        18, 0, 0);
            }
            registerMsg.replyTo = null;
        }

        try {
            this.service.send(registerMsg);
        } catch (RemoteException e) {
            e.printStackTrace();
            errorCode = -12;
        }
        return errorCode;
    }

    void unbind(Context context) {

        if (this.bound) {
            Logger.debug("ZMainActivity", "un binding");
            // Order matters: registerActivity needs the service messenger, so it must run before
            // it is cleared, and the unregister must go out before unbindService drops the connection.
            registerActivity(false);
            context.unbindService(connection);
            this.bound = false;
            this.service = null;
        }
    }

    void bind(Context context, Intent i) {

        // Establish a connection with the service.
        context.bindService(i, connection,
                Context.BIND_AUTO_CREATE);
        this.bound = true;

    }

    public int hangUp() {
        if (this.service == null) {
            return -3;
        }
        Message msg = Message.obtain(null,
                11, 0, 0);
        try {
            this.service.send(msg);
            return 0;
        } catch (RemoteException e) {
            e.printStackTrace();
            return -4;
        }
    }

    public int setMute(int on) {
        if (this.service == null) {
            return -6;
        }
        Message msg = Message.obtain(null,
                13, 0, 0);
        // on is passed through in arg1 as given.
        msg.arg1 = on;
        try {
            this.service.send(msg);
            return 0;
        } catch (RemoteException e) {
            e.printStackTrace();
            return -7;
        }
    }

    /**
     * The target goes under NUMBER. Returns -19 when unbound and -20 if send throws.
     */
    public int dial(String number) {
        if (this.service == null) {
            return -19;
        }
        Bundle b = new Bundle();
        b.putString("NUMBER", number);
        Message msg = Message.obtain(null,
                9, 0, 0);
        msg.setData(b);
        try {
            this.service.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -20;
        }
        return 0;
    }

    /**
     * The code logged as NO_NSIP_CREDENTIALS_MSG opens the credentials screen, but only on
     * MainActivity and only if checkPermissions() passes. Every other code is handed to
     * MainActivity as an Intent. When the owner is CallActivity, nothing beyond the log happens.
     */
    class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 21:
                    Logger.debug("Zalalo",
                            "--------------- NO_NSIP_CREDENTIALS_MSG");
                    if ((activity instanceof MainActivity)) {
                        if (((MainActivity) activity).checkPermissions()) {
                            ((MainActivity) activity).showSipCredentials();
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    if ((activity instanceof MainActivity)) {
                        Intent i = new Intent();
                        // Message.getData returns an empty Bundle when none was set, so an Intent
                        // with no extras is forwarded in that case.
                        i.putExtras(msg.getData());
                        ((MainActivity) activity).handleIncomingIntent(i);
                    }
            }

        }
    }
}
