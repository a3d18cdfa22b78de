/*
 * Resends every stored message whose status is 128, the retry mark that SentReceiver sets on a
 * failed send. Each resend carries a PendingIntent holding the message's row id, so the
 * send-result broadcast can mark that same row sent or failed again.
 */
package com.galtetor.sms.intents;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;

import com.galtetor.sms.GalteTorApplication;

public class PhoneStateReceiver extends BroadcastReceiver {
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		GalteTorApplication sharedDelegate = (GalteTorApplication) context.getApplicationContext();
		// 128 marks messages whose send failed and should be retried
		Cursor cursor = sharedDelegate.mDatabase.getSMSByStatus(128);
		String body, phoneNumber;
		long smsId;
		// The result broadcast carries "_id", the same key SentReceiver reads to find the row
		// whose status it updates.
		String SENT_SMS_ACTION = "com.galtetor.sms.views.sms.conversationviewactivity.SENT_SMS_ACTION";

		while(cursor.moveToNext()) {
			
			body = cursor.getString(cursor.getColumnIndex("body"));
			phoneNumber = cursor.getString(cursor.getColumnIndex("address"));
			
			/* Pending Intent */
			smsId = cursor.getLong(cursor.getColumnIndex("_id")); 
			Intent sentIntent = new Intent(SENT_SMS_ACTION);
	    	sentIntent.putExtra("_id", smsId);
			// Using the row id as request code gives each message its own PendingIntent, so
			// results for rows 5 and 6 never share extras; FLAG_UPDATE_CURRENT refreshes the extra
			// if a matching PendingIntent already exists.
			PendingIntent sentPi = PendingIntent.getBroadcast(context, (int) smsId, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			/* End of pending intent */
			
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(phoneNumber, null, body, sentPi, null);
		}			
		// Closed only after all pending rows have been handed to SmsManager.
		cursor.close();

	}

}
