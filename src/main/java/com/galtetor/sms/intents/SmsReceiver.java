/*
 * Intercepts incoming SMS: the "pdus" extra is turned into message parts, their bodies are joined,
 * and the sender is looked up in the hidden-message database. A known sender's message is stopped
 * from reaching lower-priority receivers, stored under its thread and announced by a notification
 * that opens PasswordActivity; either way an analytics event records whether it was hidden or
 * public.
 */
package com.galtetor.sms.intents;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.galtetor.sms.GalteTorApplication;
import com.galtetor.sms.PasswordActivity;
import com.galtetor.sms.R;
import com.galtetor.sms.utilities.Preferences;

public class SmsReceiver extends BroadcastReceiver {

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "SmsReceiver";
	/**
	 * Static counter bumped once per received broadcast; nothing in this class reads it.
	 */
	public static int mStateChanged = 0;

	/**
	 * Reassigned on every onReceive from the application context, so it never carries state
	 * between broadcasts.
	 */
	GalteTorApplication mSharedDelegate = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] msgs;
		mSharedDelegate = (GalteTorApplication) context.getApplicationContext();
		mStateChanged++;
		msgs = null;
		Bundle extras = intent.getExtras();
		
		// Any failure while reading the extras or parsing a PDU is swallowed; if msgs is still
		// null the method does nothing more.
		try {
		    Object[] pdus = (Object[]) extras.get("pdus");
	
		    if (pdus != null) {
		        msgs = new SmsMessage[pdus.length];
		        
		        for (int n = 0; n < pdus.length; n++) {
		        	msgs[n] = SmsMessage.createFromPdu((byte[])pdus[n]);
		        }
		    }
		    
		} catch (Exception e) {}
		
        if (msgs != null) {
	        String content = "";
	        // The sender address is taken from the first part only; all parts of one multipart
	        // message share it.
	        SmsMessage msg = msgs[0];
	
	        // Parts are joined in PDU order, so parts "Hel" and "lo" give the stored body "Hello".
	        for (int i = 0; i < msgs.length; i++) {
	            content += msgs[i].getMessageBody();
	        }

	        // Returns the thread id of the first stored row whose address matches the sender, or
	        // -1 for an unknown sender.
	        long secretThreadID = mSharedDelegate.mDatabase.isAddressInHiddenSMS(msg.getOriginatingAddress());
	
	        // Thread id 0 is valid, hence >= 0 rather than > 0.
	        if (secretThreadID >= 0) {
	        	// Only takes effect when the SMS broadcast is delivered as an ordered broadcast.
	        	abortBroadcast();  // <- the magic button to block incoming message popup
	        	mSharedDelegate.mDatabase.writeSMStoDB(context, msg, content, secretThreadID);
	        	
	    		boolean isCustomNotification = Preferences.isCustomNotificationSet(GalteTorApplication.getContext());		
	    		String notificationMessage = Preferences.getMessageNotification(GalteTorApplication.getContext());
	    		
	    		// level 1 - make the notification
	        	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        	int icon = R.drawable.sms_system_notification;
	        	CharSequence tickerText = context.getString(R.string.notification_inbound_title);
	        	// A custom notification text replaces the default ticker so the status bar shows
	        	// the user's chosen wording.
	        	if(isCustomNotification)
	        		tickerText = notificationMessage;
	        	
	        	long when = System.currentTimeMillis();
	        	Notification notification = new Notification(icon, tickerText, when);
	        	// The notification clears itself when tapped and alerts only once if it is
	        	// re-posted while still showing.
	        	notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
	
	        	// vibrate if user wants to
	        	if (Preferences.isVibrateSet(mSharedDelegate)) {
	        		notification.defaults |= Notification.DEFAULT_VIBRATE;
	        	}
	
	        	// level 2 - send the notification
	        	CharSequence contentTitle = context.getString(R.string.notification_inbound_title);
	        	CharSequence contentText = context.getString(R.string.notification_inbound_msg);
	
	        	// With a custom notification the title becomes the custom text and the body is
	        	// blanked, so none of the default wording appears.
	        	if(isCustomNotification) {
	        		contentTitle = notificationMessage;
	        		contentText = "";
	        	}
	        	
	        	Intent notificationIntent = new Intent(context, PasswordActivity.class);
	        	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
	        	notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	    		// The fixed id 1 makes each new hidden message replace the previous notification
	    		// instead of stacking another.
	    		notificationManager.notify(1, notification);
	        	
	        	// celebrate by tracking
	        	GoogleAnalyticsTracker.getInstance().trackEvent("Process SMS", "receive", "hidden", 0);
	        } else {
	        	
	        	// celebrate by tracking
	        	GoogleAnalyticsTracker.getInstance().trackEvent("Process SMS", "receive", "public", 0);
	        }
        }
	}
}
