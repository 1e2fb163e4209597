/*
 * Android service that owns the call and messaging session: it loads a native library, creates
 * jniBridge, which takes dial, answer, hang-up, DTMF, registration and IM requests, and a
 * JNIListener whose thread reports events back by calling methods here. Commands arrive from bound
 * clients through a Messenger and from start intents through onStartCommand. Call state lives in
 * static fields written by both the handler and the listener thread, and instance points to the
 * latest created service. An incoming call runs listener, then startIncomingCallActivity and the
 * ringtone, then onCallAnswered and finally endCall; instant messages go to the bound client's
 * messenger or else to a notification.
 */
package com.calremex.demo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.calremex.zm.R;
import com.calremex.zm.activity.CallActivity;
import com.calremex.zm.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class MainService extends Service {

	
	enum CallState {
		E_NO_CALL,
		E_DIALING,
		E_INCOMING,
		E_TALKING,
		E_END
	}
	
	/**
	 * Written from the listener thread and the service thread without synchronization.
	 */
	public static CallState callState;
	static String incomingNumber = null;
	static boolean enabled = false;
	static boolean active = true;
	static boolean ringtoneDisabled = false;
	
	static PowerManager.WakeLock wakeLock = null;
	static MediaPlayer ringPlayer = null;
	
	protected static boolean unusedFlag = false;
	
	static boolean serviceRunning = false;
	/**
	 * Set in onCreate; playRingtone reaches the application context through it.
	 */
	public static MainService instance = null;
	/**
	 * Incremented for each IM notification so each pending intent gets its own request code.
	 */
	static int requestCode = 0;
	public JNIBridge jniBridge;
	RequestQueue requestQueue;
	/**
	 * Three states: null when no client is bound, true after bind messages or onBind, false after
	 * message 16. deliverIm tries the client messenger whenever it is not null.
	 */
	Boolean chatBound = null;

	/**
	 * Loaded from CredentialsStore in onCreate; it is usable only when non-empty and not equal to
	 * CredentialsStore.noCredsValue.
	 */
	String credentials = "";
	boolean registered = false;
	
	long callStartTime = 0;

	String pendingText = "";
	String pendingNumber = "";
	boolean inCall = false;		
	boolean speakerOn = false;
	boolean answered = false;
	boolean outgoing = false;

	SharedState pendingState = null;

	String dialedNumber = null;

	/**
	 * Guards startIncomingCallActivity so a second incoming event does not relaunch the call
	 * screen; cleared on answer and on end of call.
	 */
	public boolean callActive = false;
	public boolean busy = false;

	TelephonyManager telephonyManager = null;

	JNIListener listener = null;
	
	private boolean started = false;
	private int notificationId = 778877;
	/**
	 * Overwritten from every incoming message's replyTo, while clientMessenger is set only by the
	 * bind message.
	 */
	Messenger replyMessenger = null; 
	Messenger clientMessenger;
	
	/**
	 * The Handler is built during construction, on the thread that creates the service, and uses
	 * that thread's looper; onBind returns this messenger's binder.
	 */
	Messenger messenger = new Messenger(new MessageHandler());
	
	static {
		// Runs at class load, before any instance exists; if the library cannot be loaded, the
		// class fails to load.
		System.loadLibrary("nsip-demo");
	}

	class MessageHandler extends Handler {

    	 @Override
	     public void handleMessage(Message msg) {
	     	Message replyMessage;
	     	replyMessenger = msg.replyTo; 
	         switch (msg.what) {
	             case 9: // start call
					Bundle bundle = msg.getData();
		     		String number = bundle.getString("NUMBER");
		     		dial(number);
		     		break;
	             case 11: // hang up
		     		jniBridge.hangUp();
		     		break;
		     	case 12: // speaker
		     		setSpeaker(msg.arg1);
		     		break;
		     	case 13: // mute
		     		setMute(msg.arg1);
		     		break;
		     	case 14: // DTMF
		     		jniBridge.sendDTMF((char)msg.arg1);
		     		break;
		     	case 10: // answer
		     		// Only the constructor's side effects are used; the new object is not kept
		     		// here.
		     		new AudioTrackWrapper();
		     		jniBridge.answer();
		     		break;
		     	case 20: // register
					registerWithServer();
		     		break;
		     	case 15: // instant message
		     		 bundle = msg.getData();
		     		 Log.d("NSIP", "IM " + bundle.getString("TO") + ":" + bundle.getString("MSG"));
		     		 Log.d("NSIP", "send im result " + 
			     		 jniBridge.sendIM(bundle.getString("TO"), bundle.getString("MSG"), credentials));
		     		 break;
		     	case 16:
		     		chatBound = false;
		     		break;
		     	case 17: // bind
		     		Log.d("Zalalo", "BIND_MSG");
					clientMessenger = msg.replyTo;
					if (credentials == null) {
						// 21: no credentials error
						replyMessage = Message.obtain(null, 21, 0, 0);
						try {
							clientMessenger.send(replyMessage);
						} catch (RemoteException e) {
							Logger.debug("NSIP_SERVICE", e.getMessage());
						}
						
					} else {
						if (credentials.length() != 0 && credentials.equals(CredentialsStore.noCredsValue) == false)
							registerWithServer();
						else {
							replyMessage = Message.obtain(null, 21, 0, 0);
							try {
								clientMessenger.send(replyMessage);
							} catch (RemoteException e) {
								Logger.debug("NSIP_SERVICE", e.getMessage());
							}
						}	
					}
					chatBound = true;
		     		break;
		    	case 18: // unbind from main
		    		Log.d("Zalalo", "UN_BIND_FROM_MAIN_MSG");
		    		clientMessenger = null;
		    		chatBound = null;
		    		break;
	    		case 24: // unbind from call
	    		Log.d("Zalalo", "UN_BIND_FROM_CALL_MSG");
	    		clientMessenger = null;
	    		break;
				case 22: // save credentials
					bundle = msg.getData();
					String userName = bundle.getString(CredentialsStore.userNameKey, "");
					String password = bundle.getString(CredentialsStore.passwordKey, "");
					String sipServer = bundle.getString(CredentialsStore.sipServerKey, "");
					CredentialsStore.saveCredentials(MainService.this, userName, password, sipServer);
					credentials = CredentialsStore.getCredentials(MainService.this);
					registerWithServer();
					break;
				case 23: // bind to call
					Log.d("Zalalo", "BIND_TO_CALL_MSG");
					break;
				case 19: // login
					bundle = msg.getData();
					String phoneNumber = bundle.getString("NSIP_LOGIN");
					login(phoneNumber);
					break;
		       default:
		           Log.e("Zalalo", "service unknown command " + msg.what);
		           // Unknown codes are logged and passed to the base Handler.
		           super.handleMessage(msg);
	         }
	     }
	}

	public MainService() { 

	}

	/**
	 * The action goes into the NSIP_ACTION extra; only action 4 also carries the third argument,
	 * as TOKEN, and its case falls through into the empty default.
	 */
	public static void startMainService(Context ctx, int action, String credentials) {
		Intent i = new Intent(ctx, MainService.class);
		Logger.debug("Zalalo", "MAIN SERVICE startMainService 2");
		i.putExtra("NSIP_ACTION", action);

		Logger.debug("Zalalo", "MAIN SERVICE startMainService 3");
		switch (action) {
			case 4: // token refresh
				i.putExtra("TOKEN", credentials);
			default:
				break;
		}
		Logger.debug("Zalalo", "MAIN SERVICE startMainService 4");
		ctx.startService(i);
		Logger.debug("Zalalo", "MAIN SERVICE startMainService 5");
	}

	/**
	 * Called from the listener thread on code 19. Uses elapsedRealtime, so the start time is not
	 * affected by wall-clock changes, and it expects AudioTrackWrapper.instance to be set, since
	 * startCapture is called on it without a null check.
	 */
	public void onCallAnswered() {
		outgoing = false;
		answered = true;
		callActive = false;
		Intent intent = new Intent("NSIP_OTHER_SIDE_ANSWERED");
		sendBroadcast(intent);
		stopRingtone();
		this.callStartTime = SystemClock.elapsedRealtime();
		AudioTrackWrapper.instance.startCapture();
	}


	/**
	 * Any non-zero value turns the speaker on; for example 2 behaves like 1.
	 */
	void setSpeaker(int ena) {
		Logger.debug("ZUI", "setting speaker " + ena);
		if (ena == 0)
			AudioTrackWrapper.AM.setSpeakerphoneOn(false);
        else
			AudioTrackWrapper.AM.setSpeakerphoneOn(true);
	}

	/**
	 * 999 is the only value that gives a long toast; every other duration gives a short one.
	 */
	public void showToast(final int duration, final String message) {
		Toast toast = Toast.makeText(getApplicationContext(), message,
				duration == 999 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Synchronized with endCall. Only '-' and ' ' are removed, so "555-12 34" is dialed as
	 * "5551234" while other characters are kept. A non-zero result reports the failure and returns
	 * before the call screen opens. The activity receives the number as given, not the stripped
	 * one.
	 */
	public synchronized void dial(String number) {
		Logger.debug("NSIP_SERVICE", "dial " + number);
		StringBuffer finalNumber = new StringBuffer(); 
		for (int i = 0; i < number.length(); i++) {
			if (number.charAt(i) == '-' || number.charAt(i) == ' ') continue;
			finalNumber.append(number.charAt(i));
		}
		callState = MainService.CallState.E_DIALING;
 		dialedNumber = finalNumber.toString();
		int rslt = jniBridge.dial(dialedNumber, credentials);
		if (rslt!=0) {
           jniBridge.sendToService("Failed to dial: " + dialedNumber);
		   return;
		}
		new AudioTrackWrapper();
		startOutgoingCallActivity(number);
	}

	/**
	 * Called from the listener thread on code 18. It broadcasts the end, stops any ringtone,
	 * closes audio if a wrapper exists and cancels notification 101999.
	 */
	public synchronized void endCall() {
		callActive = false;
		Intent intent = new Intent("NSIP_END_CALL");
		sendBroadcast(intent);
		stopRingtone();
		if (AudioTrackWrapper.instance != null) AudioTrackWrapper.instance.stopAndClose();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(101999);
	}

	void setMute(int ena) {
		Logger.debug("ZUI", "setting mute " + ena);
		if (ena == 0)
		    AudioTrackWrapper.AM.setMicrophoneMute(false);
        else
			AudioTrackWrapper.AM.setMicrophoneMute(true);
	}

	/**
	 * Returns early when disabled or when a player already exists, so repeated incoming events do
	 * not stack players. Any failure, including create returning null, is caught and printed.
	 */
	void playRingtone() {
		if (ringtoneDisabled == true) return;
		if (ringPlayer != null) return;
		try {
			ringPlayer =  MediaPlayer.create(instance.getApplicationContext(),
			   Settings.System.DEFAULT_RINGTONE_URI);
			ringPlayer.start();
	    } catch (Exception e)
		{
		 System.err.println(e);
		}
	}
	
	/**
	 * NEW_TASK is needed to start an activity from a service context; CLEAR_TASK replaces whatever
	 * call screen is already showing. The STATE extra passes the enum as a Serializable.
	 */
	public void startOutgoingCallActivity(String number) {
		outgoing = true;
		callState = CallState.E_DIALING;
		Log.d("NSIP_SERVICE", "MainService startOutGoingCallActivity. a_num_to_dial " +
			number);
		outgoing = true;
		Intent callActIntent = new Intent(this.getBaseContext(), CallActivity.class);
		callActIntent.putExtra("NUMBER", number);
		callActIntent.putExtra("STATE", CallState.E_DIALING);
		callActIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
				Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(callActIntent);
	}

	/**
	 * Called from the listener thread on code 16; the ringtone starts only after the activity is
	 * launched, and only on the first event while callActive is false.
	 */
	public void startIncomingCallActivity(String number) {
		Logger.debug("ZA", "startIncomingCallActivity 1");
		if (callActive == false) {
			Logger.debug("ZA", "startIncomingCallActivity 2");
			callActive = true;
			Logger.debug("ZA", "startIncomingCallActivity 3");
			Logger.debug("ZA", "startIncomingCallActivity 4");
			Intent i = new Intent("NSIP_INCOMING_VOICE_CALL", null,
									this, CallActivity.class);
			i.putExtra("NUMBER", number);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
				Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK |
				Intent.FLAG_FROM_BACKGROUND);
			startActivity(i);
			playRingtone();
			Logger.debug("ZA", "startIncomingCallActivity 4");
		}
	}
		
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("NSIPIM", "MainService binded to chat " + chatBound);
		Log.d("Zalalo", "MainService binded to chat " + chatBound);
		chatBound = true;
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.debug("Zalalo", "MAIN SERVICE onCreate 1");
		callState = MainService.CallState.E_NO_CALL;
		instance = this;
		Logger.debug("Zalalo", "MAIN SERVICE onCreate 2");

		FirebaseApp.initializeApp(this);

		Logger.debug("Zalalo", "MAIN SERVICE onCreate 3");

		credentials = CredentialsStore.getCredentials(this);

		Logger.debug("Zalalo", "MAIN SERVICE onCreate 4");

		jniBridge = new JNIBridge(this);

		Logger.debug("Zalalo", "MAIN SERVICE onCreate 5");

		Logger.debug("Zalalo", "MAIN SERVICE onCreate 6");
		listener = new JNIListener(this);

		Logger.debug("Zalalo", "MAIN SERVICE onCreate 7");

		serviceRunning = true;
		Logger.debug("Zalalo", "MAIN SERVICE onCreate 14");
	}
		
		
	@Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("Zalalo", "MAIN SERVICE onDestroy");
        listener.stop();
        listener = null;
        telephonyManager = null;
        serviceRunning = false;

	}	

	@Override
	public void onRebind(Intent intent) {
		Log.d("Zalalo", "MainService onRebind. b_binded_to_chat " + chatBound);
		chatBound = true;
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		chatBound = null;
		return super.onUnbind(intent);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Logger.debug("Zalalo", "onStartCommand b_binded_to_chat " + chatBound);

		if (intent != null) {
            if (intent.getStringExtra("ACTIVITY") == null) {
                int action = intent.getIntExtra("NSIP_ACTION", 0);
				switch (action) {
					case 1: // dial
					Logger.debug("NSIP_SERVICE", "onStartCommand: NSIP_DIAL_ACTION " + action + "num to dial " + intent.getStringExtra("NUMBER"));
					this.dial(intent.getStringExtra("NUMBER"));
					break;

					case 2:
						break;

					case 3: // push arrived
						Logger.debug("Zalalo", "onStartCommand: NSIP_PUSH_ARRIVED_ACTION " + action);
						if (registerWithServer() != 0) {
							jniBridge.JNIclose();
							jniBridge.init(credentials);
						}
						break;

					case 4: // token refresh
						// Credentials are re-read from CredentialsStore; the TOKEN extra is not
						// read here.
						if (CredentialsStore.hasCredentials(this) == true) {
							Logger.debug("FCM", "onStartCommand: NSIP_TOKEN_REFRESH_ACTION " + android.os.Process.myPid() + " " + android.os.Process.myTid());
							credentials = CredentialsStore.getCredentials(this);
							registerWithServer();
						}
						break;
					default:
						Logger.error("Zalalo", "onStartCommand: Unknown action in intent " + action);
						break;
				}

			} else {
				Log.d("Zalalo", "MainService started sticky " + chatBound);
			}
		}
        return START_STICKY;
        
	}

	/**
	 * Releases the player and clears the field, so playRingtone can create a new one later.
	 */
	public void stopRingtone() {
		if (ringPlayer != null) {
			ringPlayer.stop();
			ringPlayer.reset();
			ringPlayer.release();
			ringPlayer = null;
		}
	}
	
	
	/**
	 * Called from the listener thread; posting to the main looper puts the Toast on the UI thread,
	 * where Android requires it.
	 */
	void showMessage(final String data) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			public void run(){
		    	Toast.makeText(MainService.this.getApplicationContext(), data, Toast.LENGTH_LONG).show();
		    }
		});
	}

	void showCredentialsError() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			public void run(){
				Toast.makeText(MainService.this.getApplicationContext(), "Oops... please check your credentials", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Each call starts a new thread and returns 0 at once, whatever the outcome. The worker
	 * reloads credentials when they are null, empty or the no-credentials value, and registers
	 * only when the result is usable.
	 */
	int registerWithServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (credentials == null)
					credentials = CredentialsStore.getCredentials(MainService.this);
				else if (credentials.length() == 0) 
					credentials = CredentialsStore.getCredentials(MainService.this);
				else if (credentials.equals(CredentialsStore.noCredsValue)) 
					credentials = CredentialsStore.getCredentials(MainService.this);


				if (credentials.length() != 0 && credentials.equals(CredentialsStore.noCredsValue) == false)
					jniBridge.register(credentials);
				else Logger.debug("NSIP_SERVICE", "NO CRDENTIALS");
			}
		}).start();

		return 0;
	}

	void login(final String phoneNumber) {
		TrustAllManager.installDefaultTrust();
		// The host comes from the LOGIN_SERVER preference, with a built-in default, and the phone
		// number is appended to the query unencoded.
		String url = "https://" + getSharedPreferences("com.calremex.credentials.key_file", MODE_PRIVATE).getString("LOGIN_SERVER", "192.168.0.110:15000") + "/?phone_num=" + phoneNumber;
		StringRequest loginRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response) {
						Log.d("NSIP_SERVICE", "response :" + response);
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("NSIP_SERVICE", "Error: " + error.getMessage());
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String>  params = new HashMap<String, String>();
				params.put("username", "demo_user");
				params.put("password", "PASSWORD_PLACEHOLDER");

				return params;
			}
		};

		// The queue is created on first use and kept for later logins.
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
		requestQueue.add(loginRequest);
		requestQueue.start();
	}

	/**
	 * The text is split at its first colon: "1001:hi:there" gives peer "1001" and message
	 * "hi:there". Text without a colon gives the whole text as both peer and message, because
	 * indexOf returns -1.
	 */
	public void deliverIm(String text) {
		Bundle bundle = new Bundle();
		StringTokenizer st = new StringTokenizer(text, ":");
		String peer = st.nextToken();
		String msg = text.substring(text.indexOf(':') + 1);

		bundle.putString("ID", "1");
		bundle.putString("NUMBER", peer);
		bundle.putString("IM", msg);

		Message m;
		// Any failure while sending to the client, such as a null clientMessenger after unbind
		// message 24, falls through to the notification path.
		if (chatBound != null) {			
			try {
				Log.d("Zalalo", "sending IM to activity from client");
				m = new Message();
				m.setData(bundle);
				clientMessenger.send(m);
				return;
			} catch (Exception e) {
				Log.e("Zalalo", "error sending IM to activity from client" + e);
			}
		}
		String title = getString(R.string.app_name);
		NotificationManager mNotificationManager;
		Log.d("Zalalo", "Chat activity not active. IM is:" + text);
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtras(bundle);
		int requestId = requestCode++;
		PendingIntent i = PendingIntent.getActivity(this,
				requestId,
				resultIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		Log.d("NSIPIM", "Chat activity not active");
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.chat)
						.setContentTitle(title)
						.setContentText(text)
						.setAutoCancel(true)
						.setContentIntent(i)
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setLights(Color.CYAN, 1000, 500);
        // This content intent replaces the one set in the builder, so a tap opens MainActivity
        // with its parent stack. With request 0 and FLAG_UPDATE_CURRENT, each new IM's extras
        // overwrite those of the earlier pending intent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
		stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager =
		(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id means each new IM notification replaces the previous one.
		mNotificationManager.notify(notificationId, mBuilder.build());
		
	}

}
