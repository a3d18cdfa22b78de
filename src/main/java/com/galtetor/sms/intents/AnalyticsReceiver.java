/*
 * Forwards an install referrer to Google Analytics: each broadcast reads the "referrer" extra and
 * sends it in a short tracker session that is started, given the referrer, dispatched and stopped,
 * in that order.
 */
package com.galtetor.sms.intents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AnalyticsReceiver extends BroadcastReceiver {

    public static final boolean DEBUG        = false;

    public static final String TAG           = "AnalyticsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        if ("RELEASE".equalsIgnoreCase("DEBUG")) {
            tracker.setDebug(true);
        }

        tracker.startNewSession("UA-00000000-0", context);
        String referrer = intent.getStringExtra("referrer");
        tracker.setReferrer(referrer);
        // Dispatch runs before stopSession so the queued referrer hit is sent within the open
        // session.
        tracker.dispatch();
        tracker.stopSession();
    }
}
