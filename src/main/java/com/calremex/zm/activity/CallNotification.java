/*
 * Posts and clears one ongoing-call status-bar notification for the activity it was built with.
 * showNotification builds a custom RemoteViews layout with the other party's name and a running
 * chronometer, and makes a tap reopen CallActivity with the name and start time as extras, so the
 * call screen can pick up its timer. cancelAll removes every notification this app has posted.
 * Each method fetches the NotificationManager itself, so neither depends on the other being called
 * first.
 */
package com.calremex.zm.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.calremex.zm.R;

public class CallNotification {

	private Activity mactivity;
	private NotificationManager mNotificationManager;
	private CharSequence text;
	private CharSequence title;
	private Notification notification;
	private RemoteViews contentView;
	private long m_StartTime = 0;

	public CallNotification(Activity activity) {
		mactivity = activity;
	}
	public void cancelAll(){
		mNotificationManager = (NotificationManager) mactivity
		        .getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}
	public void showNotification(String nameString,long startTimeAtSecond) {
		mNotificationManager = (NotificationManager) mactivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence tickerText = "Ongoing call";
		long when = System.currentTimeMillis();
		notification = new Notification(R.drawable.notification_icon,
				tickerText, when);
		// FLAG_ONGOING_EVENT and FLAG_NO_CLEAR keep the entry from being cleared by the user's
		// clear-all while the call lasts.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_NO_CLEAR;

		title = "Current call";
		text = nameString;

		contentView = new RemoteViews(mactivity.getPackageName(),
				R.layout.notification_layout);
		contentView.setImageViewResource(R.id.image, R.drawable.notification_icon);
		contentView.setTextViewText(R.id.title, title);
		contentView.setTextViewText(R.id.text, text);
		// Chronometer reads this base on the SystemClock.elapsedRealtime() clock in milliseconds,
		// so the caller must pass a value from that clock for the shown duration to be right.
		contentView.setChronometer(R.id.notification_timer, startTimeAtSecond, null, true);
		Log.d("ZMainActivity", "Notification chrono base time "+startTimeAtSecond);
		
		
		notification.contentView = contentView;
		Intent intent = new Intent(mactivity, CallActivity.class);
		intent.putExtra("FROM_NOTIFICATION", true);		
		intent.putExtra("FROM_NOTIFICATION_OTHER", nameString);
		intent.putExtra("FROM_NOTIFICATION_START_TIME", startTimeAtSecond);		
		// CLEAR_TOP together with SINGLE_TOP hands the intent to an existing CallActivity at the
		// top of the stack instead of starting a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the extras of the
		// earlier pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(mactivity, 0, intent,
		PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		// The fixed id makes every call update the same notification instead of stacking new ones.
		mNotificationManager.notify(101999, notification);
	}
}
