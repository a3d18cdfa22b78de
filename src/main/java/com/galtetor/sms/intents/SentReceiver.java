/*
 * Handles the result of a text send: the row id from the intent picks the stored message, the
 * broadcast result code decides whether its status becomes 0 or the 128 retry mark that
 * PhoneStateReceiver resends, an analytics event records the outcome, and a toast shows it.
 */
package com.galtetor.sms.intents;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.galtetor.sms.GalteTorApplication;

public class SentReceiver extends BroadcastReceiver {
    @SuppressWarnings("unused")
    private static final String TAG        = "SentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        GalteTorApplication sharedDelegate = (GalteTorApplication) context.getApplicationContext();

        String resultText = "UNKNOWN";

        // A missing "_id" gives -1, which skips any status change and leaves the toast reading
        // "UNKNOWN".
        long id = intent.getLongExtra("_id", -1);
        if (id > -1) {
            // The result code is the one SmsManager sets on the sent PendingIntent when the radio
            // reports the outcome.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    sharedDelegate.mDatabase.setSmsStatus(id, 0);
                    resultText = "Sent successfully";
                    GoogleAnalyticsTracker.getInstance().trackEvent("Process SMS", "send", "success", 0);
                    break;
                // Every non-OK code, such as a generic failure or no service, is treated alike and
                // queued for retry.
                default:
                    // 128 marks the message for a retry
                    sharedDelegate.mDatabase.setSmsStatus(id, 128);
                    resultText = "Send failed, will retry when network is back";
                    GoogleAnalyticsTracker.getInstance().trackEvent("Process SMS", "send", "fail", 0);
                    break;
            }
        }
        Toast.makeText(context, resultText, Toast.LENGTH_LONG).show();
    }
}
