/*
 * Checks that an INSTALL_REFERRER broadcast sent to this app's package reaches the tracker.
 * Afterwards the GoogleAnalyticsTracker instance holds the referrer string and the expected
 * account id, with no active session and nothing pending. Robolectric only queues the delivery on
 * sendBroadcast, so the main looper is idled before the tracker's fields are read.
 */
package com.galtetor.sms.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import com.galtetor.sms.AppTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AnalyticsReceiverTest {

    @Test
    public void theInstallReferrerReachesTheTracker() {
        // The assertions read fields straight off the instance returned by getInstance, so they
        // rely on the receiver updating that same object.
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        // setPackage limits delivery to this app's own receivers.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=friend");
        RuntimeEnvironment.getApplication().sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=friend", tracker.referrer);
        assertEquals("UA-00000000-0", tracker.accountId);
        assertFalse(tracker.sessionActive);
        assertTrue(tracker.pending.isEmpty());
    }
}
