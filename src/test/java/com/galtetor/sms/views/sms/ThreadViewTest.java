/*
 * Tests of the hidden-conversation list (ThreadViewActivity) under Robolectric. There is no shared
 * setup: each test builds its own state, either by writing a message straight into the app's
 * database or by setting Preferences and unlocking through PasswordActivity. The tests cover the
 * rows shown, the intent a tap sends to ConversationViewActivity, the menu and hide-button
 * navigation, and the popup queue that advances with each unlock.
 */
package com.galtetor.sms.views.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtetor.sms.GalteTorApplication;
import com.galtetor.sms.PasswordActivity;
import com.galtetor.sms.PinTest;
import com.galtetor.sms.R;
import com.galtetor.sms.Screens;
import com.galtetor.sms.utilities.Preferences;
import com.galtetor.sms.views.SettingsActivity;
import com.galtetor.sms.views.help.SendSupportEmailActivity;

import com.galtetor.sms.AppTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The list of hidden conversations.
 */
@RunWith(AppTestRunner.class)
public class ThreadViewTest {

    @Test
    public void aHiddenThreadShowsItsRowAndATapOpensIt() {
        GalteTorApplication app = (GalteTorApplication) RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put("thread_id", 3);
        row.put("address", "+15550001111");
        row.put("body", "see you at eight");
        row.put("date", 1700000000000L);
        row.put("type", 1);
        // Writes the message straight into the app's database under thread 3; the date is in
        // milliseconds and no contact exists for this address.
        app.mDatabase.writeSMStoDB(row);

        ThreadViewActivity screen = Robolectric.buildActivity(ThreadViewActivity.class).setup().get();
        // Lets the screen's posted loading finish before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.getListView();
        assertEquals(1, list.getAdapter().getCount());
        View item = list.getChildAt(0);
        // With no contact for the number, the row shows the raw address.
        assertEquals("+15550001111", ((TextView) item.findViewById(R.id.thread_from)).getText().toString());
        assertEquals("see you at eight", ((TextView) item.findViewById(R.id.thread_body)).getText().toString());

        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConversationViewActivity.class.getName(), opened.getComponent().getClassName());
        // The -1 default makes a missing extra fail this check instead of passing by chance.
        assertEquals(3L, opened.getLongExtra("thread_id", -1));
        // The default is true, so this passes only if the extra is present and false, marking the
        // thread as one of the app's own.
        assertFalse(opened.getBooleanExtra("isPublic", true));
    }

    @Test
    public void theMenuOpensSettingsAndTheSupportForm() {
        ThreadViewActivity screen = Robolectric.buildActivity(ThreadViewActivity.class).setup().get();
        // clickMenuItem reports whether the item was handled, so a menu without this item fails
        // here before the intent is checked.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.send_feedback));
        assertEquals(SendSupportEmailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theHideButtonOpensThePhoneInbox() {
        ThreadViewActivity screen = Robolectric.buildActivity(ThreadViewActivity.class).setup().get();
        // The button is looked up by its label string.
        Screens.button(screen, R.string.hide).performClick();
        assertEquals(PublicThreadViewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aQueuedPopupShowsOnceItIsDueAfterUnlocking() {
        GalteTorApplication app = (GalteTorApplication) RuntimeEnvironment.getApplication();
        Preferences.setShownWelcome(app);
        Preferences.setShownRegistration(app, true);
        // Marks the welcome and registration as already shown and sets the PIN the loop types, so
        // each pass only needs the PIN to unlock.
        Preferences.setFinalPIN(app, "1357");

        // The tell-a-friend popup is first in the queue and waits for three openings after the
        // first one.
        for (int opening = 1; opening <= 4; opening++) {
            PasswordActivity pin = Robolectric.buildActivity(PasswordActivity.class).setup().get();
            PinTest.enter(pin, "1357");
            Intent unlocked = shadowOf(pin).getNextStartedActivity();
            // The list is opened with the intent the unlock produced, as the app itself would open
            // it after a correct PIN.
            Robolectric.buildActivity(ThreadViewActivity.class, unlocked).setup();
            AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
            if (opening < 4) {
                // The latest dialog is null on openings 1 to 3, so no popup of any kind has been
                // created before the due opening.
                assertNull(popup);
            } else {
                assertTrue(popup.isShowing());
                assertEquals(app.getString(R.string.invite_friends), shadowOf(popup).getTitle().toString());
            }
        }
    }
}
