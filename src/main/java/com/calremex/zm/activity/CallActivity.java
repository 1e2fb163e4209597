package com.calremex.zm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calremex.demo.Logger;
import com.calremex.demo.MainService;
import com.calremex.zm.R;

public class CallActivity extends android.support.v4.app.FragmentActivity implements View.OnClickListener,
        IncomingCallFragment.OnFragmentInteractionListener{

	android.support.v4.app.Fragment currentFragment = null;
	FrameLayout currentLayout = null;
	Intent callIntent = null;
	BroadcastReceiver callReceiver;	
	CallNotification callNotification = null;
	ServiceClient callServiceBinder;
	boolean callEnded = false;
	long answerTime = 0;
	InCallScreen callManager;
	String otherNumber;
	
	int scaleCallScreen(View parent,View inCallView){
		return callManager.scaleCallScreen(parent,inCallView);
	}
	
	int scaleDialpad(View fullCallView,View dialpadView){
		return callManager.scaleDialpad(fullCallView,dialpadView);
	}
	
	void endCall(boolean sendMessageToService){
		if(currentFragment instanceof InCallFragment){
			callManager.cancelNotification();
		}
		if (sendMessageToService) {
			callServiceBinder.hangUp();
		}
		callEnded = true;
		finish();
	}
	
	void answerCall(){
		Log.d("NSIP_FRAG","Call Activity answerCall");		
		if (currentFragment instanceof InCallFragment) {
			return;
		}
		else {
			showInCallFragment();
			callServiceBinder.acceptCall();
			answerTime = SystemClock.elapsedRealtime();
			return;
		}
	}
	
	void showInCallFragment(){
		Log.d("NSIP_FRAG","showInCallFragment");
		if (currentLayout != null) {
			// hide the previously shown layout
			currentLayout.setVisibility(View.GONE);
		}
		focusHandled = false;
		currentFragment = new InCallFragment();
		currentFragment.setArguments(null);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.in_call_layout, currentFragment);
        transaction.commit();
        currentLayout = (FrameLayout)findViewById(R.id.in_call_layout);
        currentLayout.setVisibility(View.VISIBLE);
	}

	void showIncomingCallFragment(){
		if (currentLayout != null) {
			// hide the previously shown layout
			currentLayout.setVisibility(View.GONE);
		}
		currentFragment = new IncomingCallFragment();
		currentFragment.setArguments(null);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.incoming_call_layout, currentFragment);
        transaction.commit();
        
        currentLayout = (FrameLayout)findViewById(R.id.incoming_call_layout);
        currentLayout.setVisibility(View.VISIBLE);
	}
	
	void showDialPadFragment(){
		Log.d("NSIP_FRAG","showDPFragment");
		if (currentLayout != null) {
			currentLayout.setVisibility(View.GONE);
		}		
		currentFragment = new DialPadFragment();
		currentFragment.setArguments(null);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.dial_pad_layout, currentFragment);
        transaction.commit();
        currentLayout = (FrameLayout)findViewById(R.id.dial_pad_layout);
        currentLayout.setVisibility(View.VISIBLE);
    }

	public void toggleHold(){
		callManager.toggleHold();
	}
	
	void toggleSpeaker(){
		if(callManager.speakerOn == false){
			Logger.debug("ZUI","speakerButton true");
			callServiceBinder.setSpeaker(1);
		}
		else{
			Logger.debug("ZUI","speakerButton false");			
			callServiceBinder.setSpeaker(0);
		}
		callManager.speakerOn = !callManager.speakerOn;
	}
	
	void toggleMute(){
		if(callManager.muted == false){
			Logger.debug("ZUI","muteButton true");
			callServiceBinder.setMute(1);
		}
		else{
			Logger.debug("ZUI","muteButton false");
			callServiceBinder.setMute(0);
		}
		callManager.muted= !callManager.muted;
	}

	void toggleDialPad(){
		if (currentFragment instanceof InCallFragment) {
			showDialPadFragment();
		} else {
			showInCallFragment();
		}
	}
		
	@Override
	public void onClick(View v) {
		int viewID = v.getId();
		Log.d("NSIP_FRAG","onClick " + viewID);
		if(viewID == R.id.dialpadButton || viewID == R.id.dialpadButtonDP){
			toggleDialPad();
		}
		else if(viewID == R.id.muteButton|| viewID == R.id.muteButtonDP){
			toggleMute();
		}
		else if(viewID == R.id.speakerButton|| viewID == R.id.speakerButtonDP){
			toggleSpeaker();
		}
		else if (viewID == R.id.holdButton) {
			toggleHold();
		}
		else if(viewID == R.id.endCallButton || viewID == R.id.endCallButtonDP){			
			endCall(true);
		}
		else if(viewID == R.id.dial_button0){
			callServiceBinder.sendDtmf('0');
		}
		else if(viewID == R.id.dial_button1){
			callServiceBinder.sendDtmf('1');
		}
		else if(viewID == R.id.dial_button2){
			callServiceBinder.sendDtmf('2');
		}
		else if(viewID ==  R.id.dial_button3){
			callServiceBinder.sendDtmf('3');
		}
		else if(viewID == R.id.dial_button4){
			callServiceBinder.sendDtmf('4');
		}
		else if(viewID == R.id.dial_button5){
			callServiceBinder.sendDtmf('5');
		}
		else if(viewID == R.id.dial_button6){
			callServiceBinder.sendDtmf('6');
		}
		else if(viewID == R.id.dial_button7){
			callServiceBinder.sendDtmf('7');
		}
		else if(viewID == R.id.dial_button8){
			callServiceBinder.sendDtmf('8');
		}
		else if(viewID == R.id.dial_button9){
			callServiceBinder.sendDtmf('9');
		}
		// '#' and '*' are passed to the service as codes 10 and 11
		else if(viewID == R.id.dial_button_hashmark){
			callServiceBinder.sendDtmf('\n');			
		}
		else if(viewID == R.id.dial_button_star){
			callServiceBinder.sendDtmf('\u000B');			
		}
		else {
			Log.d("NSIP_FRAG","Un known button id");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		
	    if (savedInstanceState != null) {
	    	Log.d("ZMainActivity","savedInstanceState != null");
	    }
	    else{
	    	Log.d("ZMainActivity","savedInstanceState == null");
	    }
	    long startTime = 0;
		callIntent = getIntent();

		otherNumber = null;
		callEnded = false;
		boolean fromNoti = false;
		if(callIntent!=null){
			fromNoti = callIntent.getBooleanExtra("FROM_NOTIFICATION",false);
			if (fromNoti) {
				Log.d("ZMainActivity", "onCreate FROM_NOTIFICATION");
				otherNumber = callIntent.getStringExtra("FROM_NOTIFICATION_OTHER");
				startTime = callIntent.getLongExtra("FROM_NOTIFICATION_START_TIME", startTime);
			}
			else{
				Log.d("ZMainActivity","onCreate NOTTT FROM_NOTIFICATION");
				otherNumber = callIntent.getStringExtra("NUMBER");						
			}
			String act = callIntent.getAction();
			if(act == null){
				showInCallFragment();
			}
			else{
				if(act.equals("NSIP_END_CALL")){
					endCall(false);
				}
				else if(act.equals("NSIP_OTHER_SIDE_ANSWERED")){
					showInCallFragment();
				}
				else if(act.equals("NSIP_INCOMING_VOICE_CALL")){
					showIncomingCallFragment();
				}
			}
		}
		callManager = new InCallScreen(this,otherNumber,fromNoti,startTime);		
		callReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String act = intent.getAction();
				if(act == null){
					showInCallFragment();
				}
				else if(act.equals("NSIP_END_CALL")){
					endCall(false);
				}
				else if(act.equals("NSIP_OTHER_SIDE_ANSWERED")){
					callManager.startTalking();
					answerTime = SystemClock.elapsedRealtime();
				}
				else if(act.equals("NSIP_INCOMING_VOICE_CALL")){
					showIncomingCallFragment();
				}
			}
		};

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("ZMainActivity","onPause");
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		Log.d("ZMainActivity","onRestoreInstanceState");
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putString("other", otherNumber);
	    Log.d("ZMainActivity","onSaveInstanceState");
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		if (callIntent == null) {
			callIntent = getIntent();
		}
		if(callIntent != null ){
			boolean fromNoti = callIntent.getBooleanExtra("FROM_NOTIFICATION",false);
			if (fromNoti) {
				Log.d("ZMainActivity","onStart FROM_NOTIFICATION");
				otherNumber = callIntent.getStringExtra("FROM_NOTIFICATION_OTHER");
				answerTime = callIntent.getLongExtra("FROM_NOTIFICATION_START_TIME", 0);
				callManager = new InCallScreen(this,otherNumber,fromNoti,answerTime);
			}
			else{
				Log.d("ZMainActivity","onStart NOTTT FROM_NOTIFICATION");
				otherNumber = callIntent.getStringExtra("NUMBER");				
			}
		}
		IntentFilter filter = new IntentFilter();
		Log.d("ZMainActivity","onStart");
		filter.addAction("NSIP_END_CALL");
		filter.addAction("NSIP_OTHER_SIDE_ANSWERED");
		this.registerReceiver(callReceiver, filter);
		callServiceBinder = new ServiceClient(this);
		Intent callService = new Intent(this,MainService.class);
		callServiceBinder.bind(this,callService);
		callIntent = null;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(!callEnded){
			callNotification = new CallNotification(this);
			callNotification.showNotification(otherNumber, answerTime);
		}
		Logger.debug("ZMainActivity", "Call Activity on Stop");
		callServiceBinder.unbind(this);
		callServiceBinder = null;
		this.unregisterReceiver(callReceiver);
		callManager.stopChrono();
		focusHandled = false;
	}

	boolean focusHandled = false;
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Logger.debug("ZUI","onWindowFocusChanged OCA" + hasFocus + "");

		if(focusHandled == false){			
			if (findViewById(R.id.tableRowEndCallDialPad) != null
					&& findViewById(R.id.fragment_In_call_container) != null) {
				scaleCallScreen(findViewById(R.id.tableRowEndCallDialPad),
						findViewById(R.id.fragment_In_call_container));
			}
			focusHandled = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
