package com.galtetor.sms.views.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galtetor.sms.GalteTorApplication;
import com.galtetor.sms.Phone;
import com.galtetor.sms.R;
import com.galtetor.sms.utilities.Preferences;

import com.galtetor.sms.AppTestRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Hiding a conversation from the phone's inbox.
 */
@RunWith(AppTestRunner.class)
public class HideTest {
    private GalteTorApplication app;

    @Before
    public void phoneWithTwoThreads() {
        app = (GalteTorApplication) RuntimeEnvironment.getApplication();
        // Runs every AsyncTask inline on the calling thread, so any background loading or moving
        // the screens start is finished by the time the looper is idled and the assertions read
        // the results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Phone.install();
        Phone.addContact("Alice", "+15551230001");
        Phone.addSms("+15551230001", "lunch?", 1000, 1);
        Phone.addSms("+15551230001", "sure, at one", 2000, 2);
        Phone.addSms("5559876", "your code is 4412", 1500, 1);
    }

    @Test
    public void theFirstVisitShowsTheTutorial() {
        PublicThreadViewActivity inbox = Robolectric.buildActivity(PublicThreadViewActivity.class).setup().get();
        // On the first visit the inbox starts the tutorial instead of only listing threads.
        assertEquals(PublicTutorialViewActivity.class.getName(),
                shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(PublicTutorialViewActivity.class).setup();
        // Building the tutorial screen is expected to leave the hide counter above zero, and that
        // is what the next line relies on when a fresh inbox no longer redirects.
        assertTrue(Preferences.getFirstSmsHiddenCtr(app) > 0);
        assertNull(shadowOf(Robolectric.buildActivity(PublicThreadViewActivity.class).setup().get()).getNextStartedActivity());
    }

    @Test
    public void aTappedThreadMovesIntoTheAppAndLeavesThePhone() {
        PublicThreadViewActivity inbox = Robolectric.buildActivity(PublicThreadViewActivity.class).setup().get();
        // Lets the work the screen posted to the main thread run, so the list holds its rows
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = inbox.getListView();
        // Rows are threads, not messages: Alice's two messages make one row. Her thread comes
        // first because its newest message (2000) is later than the other thread's (1500).
        assertEquals(2, list.getAdapter().getCount());
        // The row shows the contact's name rather than the number, and the body of the thread's
        // newest message.
        assertEquals("Alice", ((TextView) list.getChildAt(0).findViewById(R.id.thread_from)).getText().toString());
        assertEquals("sure, at one", ((TextView) list.getChildAt(0).findViewById(R.id.thread_body)).getText().toString());
        assertEquals("5559876", ((TextView) list.getChildAt(1).findViewById(R.id.thread_from)).getText().toString());

        shadowOf(list).performItemClick(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The hide runs after the dialog button, so the looper is idled again before any store is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor hidden = app.mDatabase.allHiddenThreads(app);
        assertEquals(1, hidden.getCount());
        hidden.moveToFirst();
        long privateThread = hidden.getLong(hidden.getColumnIndex("thread_id"));
        Cursor messages = app.mDatabase.getThread(privateThread);
        // Both of Alice's messages moved together; ordered as stored, the last one is the later
        // reply.
        assertEquals(2, messages.getCount());
        messages.moveToLast();
        assertEquals("sure, at one", messages.getString(messages.getColumnIndex("body")));

        Cursor phone = app.getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
        assertEquals(1, phone.getCount());
        phone.moveToFirst();
        assertEquals("5559876", phone.getString(phone.getColumnIndex("address")));
        // Exactly 1 after one hide; this test never visits the tutorial.
        assertEquals(1, Preferences.getFirstSmsHiddenCtr(app));
        // The inbox closes itself once the thread is hidden.
        assertTrue(inbox.isFinishing());
    }
}
