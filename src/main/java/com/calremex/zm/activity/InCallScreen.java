/*
 * Drives the in-call screen for CallActivity. It looks up the call and dialpad controls, routes
 * their clicks to the activity and lays out the main buttons. It switches between the calling and
 * talking states, shows hold state and runs the call-duration chronometer. scaleCallScreen fills
 * mDialpadButton, and showCallStatus fills mTextView, mHoldButton and mChrono; showHold,
 * showActive, toggleHold and startChrono use these without checking, so they must run first.
 * stopChrono records mChronoBase and mLastStopTime, and startChrono reads them back to carry the
 * timer across pauses.
 */
package com.calremex.zm.activity;

import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calremex.demo.Logger;
import com.calremex.zm.R;

public class InCallScreen  {
	private LinearLayout statusLayout;
	ImageButton mCallEndButton;
	ImageButton mDialpadButton;
	ToggleButton mSpeakerButton;
	ToggleButton mMuteButton;
	ToggleButton mHoldButton;
	ImageButton mCallEndButtonDP;
	ImageButton mDialpadButtonDP;
	ToggleButton mSpeakerButtonDP;
	ToggleButton mMuteButtonDP;
	int mButtonTopMargin;
	int mButtonHeight;
	int mButtonWidth;
	/**
	 * Only read by cancelNotification, which does nothing while this is null.
	 */
	CallNotification notifications;
	Chronometer mChrono = null;
	TextView mContactNameView = null;
	TextView mCallingTo = null;
	private TextView mTextView = null;
	boolean mChronoStarted = false;

	boolean mCallEnded = false;
	boolean mIsCalling = false;
	boolean muted = false;
	boolean speakerOn = false;
	/**
	 * Time on the elapsedRealtime clock when the chronometer was last stopped, or the start time
	 * passed in from the notification; zero means it has not been stopped yet.
	 */
	long mLastStopTime = 0;
	/**
	 * Chronometer base captured by stopChrono and reused by startChrono to continue counting.
	 */
	long mChronoBase = 0;
	/**
	 * Once true, scaleCallScreen shows the call status and timer instead of the calling text.
	 */
	boolean b_talking = false;

	CallActivity mCallActivity;
	String mOther;
	boolean fromNotification;


	/**
	 * fromNotification sets both b_talking and the flag read by startChrono. startTime is stored
	 * as mLastStopTime, and startChrono uses it as the chronometer base when fromNotification is
	 * true.
	 */
	InCallScreen(CallActivity callActivity, String other, boolean fromNotification, long startTime) {
		mCallActivity = callActivity;
		mOther = other;
		b_talking = fromNotification;
		this.fromNotification = fromNotification;
		this.mLastStopTime = startTime;
	}

	public int scaleCallScreen(View parent, View inCallView) {
		Log.d("ZMainActivity", "InCallUI reallyScaleCallScreen " + mOther);
		float scaleX = (float) inCallView.getWidth() / (float) parent.getWidth();
		float scaleY = (float) inCallView.getHeight() / (float) parent.getHeight();
		// Buttoms
		mCallEndButton = (ImageButton) inCallView.findViewById(R.id.endCallButton);
		// A view without the end-call button is not the call layout; -1 tells the caller that
		// nothing was set up.
		if (mCallEndButton != null) {
			mDialpadButton = (ImageButton) inCallView.findViewById(R.id.dialpadButton);
			mSpeakerButton = (ToggleButton) inCallView.findViewById(R.id.speakerButton);
			mMuteButton = (ToggleButton) inCallView.findViewById(R.id.muteButton);

			// Sizes are read from views that have already been laid out, so they are zero if this
			// runs before layout.
			mButtonHeight = mDialpadButton.getHeight();
			mButtonWidth = mDialpadButton.getWidth();

			mCallEndButton.setOnClickListener(mCallActivity);
			mSpeakerButton.setOnClickListener(mCallActivity);
			mDialpadButton.setOnClickListener(mCallActivity);
			mMuteButton.setOnClickListener(mCallActivity);

			mSpeakerButton.setEnabled(true);
			mMuteButton.setEnabled(true);
			mDialpadButton.setEnabled(true);

			// Leaves room for two rows of buttons at the bottom: an 800 px view with 100 px
			// dialpad and speaker buttons gives (800 + 20) - (100 + 100) * 2 = 420 px top margin.
			mButtonTopMargin = (inCallView.getHeight() + 20)
					- (mDialpadButton.getHeight() + mSpeakerButton.getHeight()) * 2;

			// The dialpad button gets a 100 px left margin; the end-call button follows 10 px
			// after it, taking the dialpad button's height and a width 10 px narrower.
			TableRow.LayoutParams b1Layout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			b1Layout.leftMargin = 100;
			b1Layout.topMargin = mButtonTopMargin;
			b1Layout.rightMargin = 10;
			TableRow.LayoutParams b2Layout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			b2Layout.leftMargin = 10;
			b2Layout.topMargin = mButtonTopMargin;
			b2Layout.height = mButtonHeight;
			b2Layout.width = mButtonWidth - 10;
			mDialpadButton.setLayoutParams(b1Layout);
			mCallEndButton.setLayoutParams(b2Layout);
			// When opened from the notification the call is already connected, so the status view
			// and timer are shown at once.
			if (b_talking) {
				showCallStatus();
			} else {
				Log.d("ZMainActivity", "InCallUI reallyScaleCallScreen !b_talking");
				mCallingTo = (TextView) inCallView.findViewById(R.id.calling_to);
				// While still dialing, only the calling text is shown; showCallStatus hides it
				// later once the contact name is set.
				mCallingTo.setText("Calling " + mOther);
				mCallingTo.setTextColor(Color.BLACK);
				mCallingTo.setTextSize(20);
			}
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Reads the hold button's new checked state after a click, so mHoldButton must already be set
	 * by showCallStatus.
	 */
	public void toggleHold() {
		if (mHoldButton.isChecked()) {
			showHold();
		} else {
			showActive();
		}
	}

	/**
	 * Wires the twelve keypad keys and the dialpad copies of the end, dialpad, speaker and mute
	 * buttons to the activity. It then stops the chronometer, which saves its base and stop time
	 * so startChrono can resume it.
	 */
	public int scaleDialpad(View fullCallView, View dialpadView) {
		Log.d("ZMainActivity", "reallyScaleCall DP");
		Button b0 = (Button) dialpadView.findViewById(R.id.dial_button0);
		Button b1 = (Button) dialpadView.findViewById(R.id.dial_button1);
		Button b2 = (Button) dialpadView.findViewById(R.id.dial_button2);
		Button b3 = (Button) dialpadView.findViewById(R.id.dial_button3);
		Button b4 = (Button) dialpadView.findViewById(R.id.dial_button4);
		Button b5 = (Button) dialpadView.findViewById(R.id.dial_button5);
		Button b6 = (Button) dialpadView.findViewById(R.id.dial_button6);
		Button b7 = (Button) dialpadView.findViewById(R.id.dial_button7);
		Button b8 = (Button) dialpadView.findViewById(R.id.dial_button8);
		Button b9 = (Button) dialpadView.findViewById(R.id.dial_button9);
		Button bstar = (Button) dialpadView.findViewById(R.id.dial_button_star);
		Button bpound = (Button) dialpadView.findViewById(R.id.dial_button_hashmark);
		b0.setOnClickListener(mCallActivity);
		b1.setOnClickListener(mCallActivity);
		b2.setOnClickListener(mCallActivity);
		b3.setOnClickListener(mCallActivity);
		b4.setOnClickListener(mCallActivity);
		b5.setOnClickListener(mCallActivity);
		b6.setOnClickListener(mCallActivity);
		b7.setOnClickListener(mCallActivity);
		b8.setOnClickListener(mCallActivity);
		b9.setOnClickListener(mCallActivity);
		bstar.setOnClickListener(mCallActivity);
		bpound.setOnClickListener(mCallActivity);
		mCallEndButtonDP = (ImageButton) dialpadView.findViewById(R.id.endCallButtonDP);
		mDialpadButtonDP = (ImageButton) dialpadView.findViewById(R.id.dialpadButtonDP);
		mSpeakerButtonDP = (ToggleButton) dialpadView.findViewById(R.id.speakerButtonDP);
		mMuteButtonDP = (ToggleButton) dialpadView.findViewById(R.id.muteButtonDP);
		mCallEndButtonDP.setOnClickListener(mCallActivity);
		mSpeakerButtonDP.setOnClickListener(mCallActivity);
		mDialpadButtonDP.setOnClickListener(mCallActivity);
		mMuteButtonDP.setOnClickListener(mCallActivity);

		mSpeakerButtonDP.setEnabled(true);
		mMuteButtonDP.setEnabled(true);
		mDialpadButtonDP.setEnabled(true);
		// Status
		if (mChrono != null) {
			stopChrono();
		} else {
			Logger.error("ZMainActivity", "Chrono is null, do not know when stooped");
		}
		Log.d("NSIP_FRAG", "reallyScaleCall DP Done");
		return 0;
	}

	// CALL STATUS

	void showCallStatus() {
		Logger.error("ZMainActivity", "setCallStatusVisible");
		// These views are looked up on the activity rather than on the in-call view, so they must
		// exist in the activity's current layout.
		statusLayout = (LinearLayout) mCallActivity.findViewById(R.id.call_status_background);
			mHoldButton = (ToggleButton) mCallActivity.findViewById(R.id.holdButton);
			mHoldButton.setEnabled(true);
			mHoldButton.setOnClickListener(mCallActivity);
			mTextView = (TextView) mCallActivity.findViewById(R.id.timer_text);

			mContactNameView = (TextView) mCallActivity.findViewById(R.id.contact_name);
			// With a name available, the calling text is hidden and the contact name takes its
			// place.
			if ((mContactNameView != null) && (mOther != null)) {
				if (mCallingTo != null)
					mCallingTo.setVisibility(View.GONE);
				mContactNameView.setText(mOther);
				Log.d("ZMainActivity",
						"InCallUI reallyScaleCallScreen. text size " + mContactNameView.getTextSize() + " text color "
								+ mContactNameView.getCurrentTextColor());
			}
			mHoldButton.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.VISIBLE);
			statusLayout.setBackgroundResource(R.drawable.background_green_to_black);
			mChrono = (Chronometer) mCallActivity.findViewById(R.id.chronometer);
			mChrono.setVisibility(View.VISIBLE);
			if (mChrono != null) {
				startChrono();
			} else {
				Logger.error("ZMainActivity", "Chrono is null");
			}
	}
	
	/**
	 * b_talking is set after showCallStatus, so any later scaleCallScreen goes straight to the
	 * status view.
	 */
	void startTalking() {
		Logger.error("ZMainActivity", "startTalking startTalking startTalking");
		showCallStatus();
		b_talking = true;
	}

	public void cancelNotification() {
		if (notifications != null) {
			notifications.cancelAll();
		}

	}


	/**
	 * Orange text marks hold and the dialpad is disabled while held; showActive reverses both.
	 */
	public void showHold() {
		mTextView.setTextColor(Color.rgb(255, 171, 0));
		mDialpadButton.setEnabled(false);
		mTextView.setText("On Hold\t");
	}

	public void showActive() {
		mDialpadButton.setEnabled(true);
		mTextView.setTextColor(Color.GREEN);
		mTextView.setText("Hold\t");
	}

	/**
	 * CHRONO
	 */
	public void startChrono() {
		// From the notification, the stored start time is the call's original base on the
		// elapsedRealtime clock, so the timer keeps counting from the real start of the call.
		if (fromNotification) {
			Logger.debug("ZMainActivity", "chrono start in resume");
			mChrono.setBase(mLastStopTime);
		}
		else if (mLastStopTime == 0) {
			Logger.debug("ZMainActivity", "chrono start mLastStopTime == 0");
			mChrono.setBase(SystemClock.elapsedRealtime());// ms
		} else {
			Logger.debug("ZMainActivity", "chrono continue");
			// The pause length is measured from the stop time stopChrono recorded, and the saved
			// base is shifted back by it before restarting.
			long intervalOnPause = (SystemClock.elapsedRealtime() - mLastStopTime);
			Logger.debug("Chrono", "resume. mChronoBase " + mChronoBase + " mLastStopTime:" + mLastStopTime
					+ " intervalOnPause " + intervalOnPause);
			mChrono.setBase(mChronoBase - intervalOnPause / 1000);
		}
		mChrono.start();
	}

	public void stopChrono() {
		if (mChrono != null) {
			// Saving the base before stopping lets startChrono continue from it, because stop only
			// halts the display updates.
			mChronoBase = mChrono.getBase();
			mChrono.stop();
		}
		// The stop time is recorded even without a chronometer. fromNotification is cleared so the
		// next start resumes from this pause rather than from the notification's start time.
		mLastStopTime = SystemClock.elapsedRealtime();
		fromNotification = false;
		Logger.debug("Chrono", "Stop. mChronoBase " + mChronoBase + " mLastStopTime:" + mLastStopTime);
	}

}
