/*
 * Opens the conversation screen on either a hidden thread or a phone thread. It checks reading,
 * replying, recording send results, the invite offer, deleting one message and unhiding the
 * thread. Setup installs the phone's providers, adds a contact for +15551230001 and hides three
 * unread messages in thread 4, stored out of date order. Each hidden message has an original id
 * between 30 and 32, which the unhide test shows is used when it goes back to the phone. The
 * isPublic extra selects the phone's provider rather than the app's database as the source of
 * messages, and send results come back as ordered broadcasts naming the hidden row.
 */
package com.galtetor.sms.views.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtetor.sms.GalteTorApplication;
import com.galtetor.sms.Phone;
import com.galtetor.sms.R;
import com.galtetor.sms.Screens;
import com.galtetor.sms.utilities.Preferences;

import com.galtetor.sms.AppTestRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * One conversation: reading, answering, deleting a message and unhiding the thread.
 */
@RunWith(AppTestRunner.class)
public class ConversationTest {
    /**
     * The hidden thread id; the unhide test also gives a phone conversation this same number.
     */
    private static final long THREAD = 4;
    private GalteTorApplication app;

    @Before
    public void hiddenThreadWithAlice() {
        app = (GalteTorApplication) RuntimeEnvironment.getApplication();
        Phone.install();
        Phone.addContact("Alice", "+15551230001");
        // Dates go in as 2000, 1000, 3000, so the list's date order can't come from insertion
        // order; the type 2 row is the one shown as sent.
        hide(31, "+15551230001", "are you coming?", 2000, 1);
        hide(30, "+15551230001", "hello", 1000, 1);
        hide(32, "+15551230001", "yes, soon", 3000, 2);
    }

    /**
     * Writes one hidden row with read 0, so opening the thread has something to mark read, and
     * returns its database id.
     */
    private long hide(long originalId, String address, String body, long date, int type) {
        ContentValues row = new ContentValues();
        row.put("original_id", originalId);
        row.put("thread_id", THREAD);
        row.put("address", address);
        row.put("body", body);
        row.put("date", date);
        row.put("type", type);
        row.put("read", 0);
        return app.mDatabase.writeSMStoDB(row);
    }

    private ConversationViewActivity open(long thread, boolean isPublic) {
        Intent intent = new Intent(app, ConversationViewActivity.class).putExtra("thread_id", thread).putExtra("isPublic", isPublic);
        ConversationViewActivity screen = Robolectric.buildActivity(ConversationViewActivity.class, intent).setup().get();
        // Drains the main looper so the message list has loaded before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aHiddenThreadReadsInDateOrderAndIsMarkedRead() {
        ConversationViewActivity screen = open(THREAD, false);
        ListView list = screen.getListView();
        // In date order: hello (1000), are you coming? (2000), yes, soon (3000); received rows
        // show the contact's name, the sent row "Me", and the header the contact.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("hello", text(list.getChildAt(0), R.id.msg_body));
        assertEquals("Alice", text(list.getChildAt(0), R.id.msg_from));
        assertEquals("yes, soon", text(list.getChildAt(2), R.id.msg_body));
        assertEquals("Me", text(list.getChildAt(2), R.id.msg_from));
        assertEquals("Alice", text(screen.findViewById(android.R.id.content), R.id.sms_thread_view_header));

        // Opening the thread marked every row read.
        Cursor rows = app.mDatabase.getThread(THREAD);
        while (rows.moveToNext()) {
            assertEquals(1, rows.getInt(rows.getColumnIndex("read")));
        }
    }

    @Test
    public void aPhoneThreadIsReadAnsweredAndDeletedFrom() {
        long code = Phone.addSms("5559876", "your code is 4412", 1500, 1);
        // The phone holds only this message, so its first row gives the thread id.
        Cursor phone = app.getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
        phone.moveToFirst();
        ConversationViewActivity screen = open(phone.getLong(phone.getColumnIndex("thread_id")), true);
        ListAdapter messages = screen.getListAdapter();
        // With isPublic true the list comes from the phone, so only its one message appears and
        // none of the three hidden ones.
        assertEquals(1, messages.getCount());
        assertEquals("your code is 4412", ((Cursor) messages.getItem(0)).getString(((Cursor) messages.getItem(0)).getColumnIndex("body")));

        ((EditText) screen.findViewById(R.id.msgTextField)).setText("thanks");
        screen.findViewById(R.id.send_message).performClick();
        // A reply on a phone thread goes out as a multipart send to that thread's address.
        assertEquals("5559876", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());

        // The phone's message goes; the hidden message with the same row id stays.
        ListView list = screen.getListView();
        // No row view is passed; the item id is the phone row's id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Querying the phone for that row's id now finds nothing.
        assertEquals(0, app.getContentResolver().query(Uri.parse("content://sms/" + code), null, null, null, null).getCount());
        assertEquals(3, app.mDatabase.getThread(THREAD).getCount());
    }

    @Test
    public void aReplyIsStoredSentAndItsResultRecorded() {
        ConversationViewActivity screen = open(THREAD, false);
        ((EditText) screen.findViewById(R.id.msgTextField)).setText("on my way");
        screen.findViewById(R.id.send_message).performClick();

        // The reply goes out through the multipart send, as one part here.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15551230001", sent.getDestinationAddress());
        assertEquals("on my way", sent.getParts().get(0));
        // The sent intent names the hidden row under _id, and that row holds the reply as type 2.
        Intent result = shadowOf(sent.getSentIntents().get(0)).getSavedIntent();
        long rowId = result.getLongExtra("_id", -1);
        Cursor row = app.mDatabase.getSMS(rowId);
        row.moveToFirst();
        assertEquals("on my way", row.getString(row.getColumnIndex("body")));
        assertEquals(2, row.getInt(row.getColumnIndex("type")));

        // Sent ordered so the receiver can read the result code; a generic failure leaves the row
        // at status 128.
        app.sendOrderedBroadcast(result, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.mDatabase.getSMSByStatus(128).getCount());
        // Replaying the same intent with RESULT_OK clears the failure: no row remains at 128 and
        // this one reads 0.
        app.sendOrderedBroadcast(result, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, app.mDatabase.getSMSByStatus(128).getCount());
        row = app.mDatabase.getSMS(rowId);
        row.moveToFirst();
        assertEquals(0, row.getInt(row.getColumnIndex("status")));
    }

    @Test
    public void theFirstReplyOffersTheInviteWithTheExperimentsText() {
        // A stored remote config holding an invite body, which the screen reads when the invite is
        // taken.
        Preferences.setDynamicConfigJson(app, "{\"invite-body\": {\"inviteMessage\": \"Hide our chat too\", \"tracking-label\": \"b\"}}");
        ConversationViewActivity screen = open(THREAD, false);
        EditText field = (EditText) screen.findViewById(R.id.msgTextField);
        field.setText("ok");
        screen.findViewById(R.id.send_message).performClick();
        // After the first reply, the invite bar names the contact.
        assertTrue(text(screen.findViewById(R.id.invite_bar), R.id.invite_prompt_text).contains("Alice"));

        // Tapping invite puts the config's text in the reply field, records the thread as invited
        // and makes the button unclickable.
        screen.findViewById(R.id.invite).performClick();
        assertEquals("Hide our chat too", field.getText().toString());
        assertTrue(Preferences.hasInvitedThread(app, THREAD));
        assertFalse(screen.findViewById(R.id.invite).isClickable());
    }

    @Test
    public void aLongPressAndYesDeleteOneMessage() {
        ConversationViewActivity screen = open(THREAD, false);
        ListView list = screen.getListView();
        // Index 1 is "are you coming?", the middle message by date.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both the database and the redrawn list lose it, and "yes, soon" moves up to index 1.
        assertEquals(2, app.mDatabase.getThread(THREAD).getCount());
        assertEquals(2, screen.getListView().getAdapter().getCount());
        assertEquals("yes, soon", text(screen.getListView().getChildAt(1), R.id.msg_body));
    }

    @Test
    public void unhidingPutsEveryMessageBackAndClosesTheThread() {
        // The phone has since used id 31 for another message, so that one comes back under a new id,
        // and its conversation has the phone's thread id that equals the app's id for Alice's.
        ContentValues other = new ContentValues();
        other.put("_id", 31);
        other.put("thread_id", THREAD);
        other.put("address", "5559876");
        other.put("body", "unrelated");
        app.getContentResolver().insert(Uri.parse("content://sms/"), other);

        ConversationViewActivity screen = open(THREAD, false);
        // The button is found by its label.
        Screens.button(screen, "Unhide").performClick();

        // The hidden thread is emptied and the screen closes.
        assertEquals(0, app.mDatabase.getThread(THREAD).getCount());
        assertTrue(screen.isFinishing());
        // Id 30 was still free on the phone, so "hello" returns under its original id.
        Cursor hello = app.getContentResolver().query(Uri.parse("content://sms/30"), null, null, null, null);
        hello.moveToFirst();
        assertEquals("hello", hello.getString(hello.getColumnIndex("body")));
        // Sorted by date, the contact's three messages come back, the middle one being the message
        // whose id 31 was taken.
        Cursor alice = app.getContentResolver().query(Uri.parse("content://sms/"), null, "address = ?", new String[] { "+15551230001" }, "date");
        assertEquals(3, alice.getCount());
        alice.moveToPosition(1);
        assertEquals("are you coming?", alice.getString(alice.getColumnIndex("body")));
        // It returned under another id, leaving the unrelated row 31 as it was.
        assertTrue(alice.getLong(alice.getColumnIndex("_id")) != 31);
        long aliceThread = alice.getLong(alice.getColumnIndex("thread_id"));
        // The restored messages get a thread of their own instead of joining phone thread 4, and
        // that thread holds exactly these three.
        assertTrue(aliceThread != THREAD);
        assertEquals(3, app.getContentResolver().query(Uri.parse("content://sms/conversations/" + aliceThread), null, null, null, null).getCount());
    }
}
