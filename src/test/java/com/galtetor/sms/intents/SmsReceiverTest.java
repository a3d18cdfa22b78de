/*
 * Feeds hand-built GSM messages to the app as an ordered SMS_RECEIVED broadcast. It checks which
 * messages the app keeps in its hidden database and which still reach the inbox receiver
 * registered in setup. Setup stores one hidden row in thread 6 for +15551230001, so that number
 * counts as a hidden sender and every other number does not. A second part marks two sent rows as
 * failed, broadcasts a service-state change, and then replays the sent results the phone would
 * report. Each step drains the main looper so that every receiver has run before the assertions.
 */
package com.galtetor.sms.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;

import com.galtetor.sms.GalteTorApplication;
import com.galtetor.sms.Phone;
import com.galtetor.sms.utilities.Preferences;

import java.io.ByteArrayOutputStream;
import java.util.List;

import com.galtetor.sms.AppTestRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

/**
 * Messages arriving from the network, and the retry of failed sends.
 */
@RunWith(AppTestRunner.class)
public class SmsReceiverTest {
    private GalteTorApplication app;
    /**
     * Set by the inbox receiver registered in setup; it stays false when the ordered broadcast is
     * ended before reaching that receiver.
     */
    private final boolean[] inboxGotIt = new boolean[1];

    @Before
    public void hiddenThreadAndAnInbox() {
        app = (GalteTorApplication) RuntimeEnvironment.getApplication();
        Phone.install();
        ContentValues row = new ContentValues();
        row.put("thread_id", 6);
        row.put("address", "+15551230001");
        row.put("body", "earlier");
        row.put("date", 1000);
        // The one hidden row that makes +15551230001 a hidden sender; the first test expects the
        // new message to be added after it, making two rows.
        app.mDatabase.writeSMStoDB(row);
        // The phone's own inbox listens below the app's priority.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                inboxGotIt[0] = true;
            }
        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    /** A GSM SMS-DELIVER PDU from an international number, with a 7-bit text. */
    public static byte[] pdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A zero service-centre length, so no service-centre address comes first; then the first
        // octet of an SMS-DELIVER.
        pdu.write(0x00);
        pdu.write(0x04);
        String digits = from.replace("+", "");
        // The address length counts digits, not bytes: 11 for +15551230001, which fills six bytes
        // once padded.
        pdu.write(digits.length());
        // The type of address for an international number, which is why the plus sign is dropped
        // from the digits rather than written.
        pdu.write(0x91);
        // An odd digit count gets an F filler so the digits pair up into whole bytes.
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            // Each byte holds two digits, the first in the low nibble: 15551230001F goes out as 51
            // 55 21 03 00 F1.
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        // Protocol identifier and data coding scheme, both zero; the second selects the default
        // 7-bit alphabet that the packing below assumes.
        pdu.write(0x00);
        pdu.write(0x00);
        // Seven timestamp bytes, written unchanged.
        byte[] timestamp = { 0x62, 0x21, 0x51, (byte) 0x81, 0x20, 0x00, 0x00 };
        pdu.write(timestamp, 0, timestamp.length);
        // The user data length counts characters (septets), not bytes: "hi" writes 2 here, while
        // eight characters would pack into seven bytes.
        pdu.write(text.length());
        int bits = 0;
        int carry = 0;
        for (char c : text.toCharArray()) {
            // Each character's low seven bits go above the bits still waiting in carry, and whole
            // bytes leave low end first. For "hi", h leaves carry 0x68 with 7 bits; i makes it
            // 0x34E8 with 14 bits, writes E8, and keeps 0x34 with 6 bits.
            carry |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(carry & 0xff);
                carry >>= 8;
                bits -= 8;
            }
        }
        // A partial last byte is still written, so "hi" ends with 0x34; a text whose length is a
        // multiple of 8 leaves nothing over.
        if (bits > 0) {
            pdu.write(carry & 0xff);
        }
        return pdu.toByteArray();
    }

    private void receive(String from, String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu(from, text) }).putExtra("format", "3gpp");
        // Sent ordered so that a higher-priority receiver can end delivery before the inbox
        // receiver; the 3gpp format makes the PDU parse as GSM.
        app.sendOrderedBroadcast(sms, null);
        // Drains the main looper so every receiver has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMessageFromAHiddenSenderIsKeptFromTheInbox() {
        // A custom text is set so the test can see that the notification shows it instead of the
        // message.
        Preferences.setIsCustomNotification(app, true);
        Preferences.setMessageNotification(app, "Dentist reminder");
        receive("+15551230001", "meet at noon");

        Cursor thread = app.mDatabase.getThread(6);
        // The earlier row plus the new one, which is read from the last position.
        assertEquals(2, thread.getCount());
        thread.moveToLast();
        assertEquals("meet at noon", thread.getString(thread.getColumnIndex("body")));
        // The app ended the ordered broadcast, so the inbox receiver never ran.
        assertFalse(inboxGotIt[0]);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Dentist reminder", posted.tickerText.toString());
        // Vibrate was never set in this test, so it is on by default.
        assertTrue((posted.defaults & Notification.DEFAULT_VIBRATE) != 0);
    }

    @Test
    public void aMessageFromAnyoneElseReachesTheInbox() {
        receive("+15559998888", "hello there");
        // For an unknown sender, the hidden thread keeps its single row and no new hidden thread
        // appears.
        assertEquals(1, app.mDatabase.getThread(6).getCount());
        assertEquals(1, app.mDatabase.allHiddenThreads(app).getCount());
        assertTrue(inboxGotIt[0]);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is posted for a message the app leaves to the inbox.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * Stores a sent message (type 2) in hidden thread 6 with status 128, the status a failed send
     * result leaves (as ConversationTest shows), and returns the row id.
     */
    private long failedSend(String body) {
        ContentValues failed = new ContentValues();
        failed.put("thread_id", 6);
        failed.put("address", "+15551230001");
        failed.put("body", body);
        failed.put("type", 2);
        long id = app.mDatabase.writeSMStoDB(failed);
        app.mDatabase.setSmsStatus(id, 128);
        return id;
    }

    @Test
    public void failedSendsGoOutAgainWhenTheServiceIsBack() {
        long first = failedSend("did this arrive?");
        long second = failedSend("or this?");

        // Addressed to the app's own package, so only its receivers get the service-state change.
        app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        // The second stored row is the last one handed to SmsManager.
        assertEquals("or this?", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("+15551230001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The phone reports each resend as sent, through each sent intent it was handed.
        List<PendingIntent> handed = ReflectionHelpers.getStaticField(ShadowPendingIntent.class, "createdIntents");
        for (PendingIntent sent : handed) {
            app.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both rows end at status 0, so each resend's sent intent led back to its own row.
        for (long id : new long[] { first, second }) {
            Cursor row = app.mDatabase.getSMS(id);
            row.moveToFirst();
            assertEquals(0, row.getInt(row.getColumnIndex("status")));
        }
    }
}
