package com.galtetor.sms.intents;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;

import com.galtetor.sms.GalteTorApplication;

public class PhoneStateReceiver extends BroadcastReceiver {
	
	
	/**
	 * Resends every stored message with status 128, the retry mark that SentReceiver writes after
	 * a failed send.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		GalteTorApplication sharedDelegate = (GalteTorApplication) context.getApplicationContext();
		// 128 marks messages whose send failed and should be retried
		Cursor mCursor = sharedDelegate.mDatabase.getSMSByStatus(128);
		String mSMS, mPhoneNumber;
		long mSMSID;
		String SENT_SMS_ACTION = "com.galtetor.sms.views.sms.conversationviewactivity.SENT_SMS_ACTION";

		while(mCursor.moveToNext()) {
			
			mSMS = mCursor.getString(mCursor.getColumnIndex("body"));
			mPhoneNumber = mCursor.getString(mCursor.getColumnIndex("address"));
			
			/* Pending Intent */
			mSMSID = mCursor.getLong(mCursor.getColumnIndex("_id")); 
			Intent sentIntent = new Intent(SENT_SMS_ACTION);
	    	// SentReceiver reads this "_id" extra to set the status of this row once the send
	    	// result comes back.
	    	sentIntent.putExtra("_id", mSMSID);
			PendingIntent sentPi = PendingIntent.getBroadcast(context, (int) mSMSID, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			/* End of pending intent */
			
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(mPhoneNumber, null, mSMS, sentPi, null);
		}			
		mCursor.close();

	}

}
