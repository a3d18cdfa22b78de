/*
 * Builds the settings screen and works its preferences by their titles. It checks the
 * custom-notification switch, the editable notification text that the switch reveals, and vibrate,
 * each against the stored preference. A last test shows that after a screen-off broadcast, opening
 * settings starts the PIN screen and sets the screen-on flag back.
 */
package com.galtetor.sms.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.EditText;

import com.galtetor.android.sdk.broadcastreceiver.ScreenReceiver;
import com.galtetor.sms.PasswordActivity;
import com.galtetor.sms.utilities.Preferences;

import com.galtetor.sms.AppTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class SettingsTest {

    /**
     * Finds a preference by its displayed title in the first category only, or returns null; the
     * first test relies on that null to show the edit entry is hidden.
     */
    private static Preference find(SettingsActivity screen, String title) {
        PreferenceCategory category = (PreferenceCategory) screen.getPreferenceScreen().getPreference(0);
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            // contentEquals compares against the title as a CharSequence, which need not be a
            // String.
            if (title.contentEquals(category.getPreference(i).getTitle())) {
                return category.getPreference(i);
            }
        }
        return null;
    }

    @Test
    public void customNotificationTurnsOnAndItsTextIsSaved() {
        Context app = RuntimeEnvironment.getApplication();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With custom notification off, the edit entry isn't listed.
        assertNull(find(screen, "Edit notification:"));

        // The click sets the stored flag, checks the box and adds the edit entry.
        find(screen, "Set custom notification").performClick(screen.getPreferenceScreen());
        assertTrue(Preferences.isCustomNotificationSet(app));
        assertTrue(((CheckBoxPreference) find(screen, "Set custom notification")).isChecked());

        find(screen, "Edit notification:").performClick(screen.getPreferenceScreen());
        // The edit entry opens a dialog whose view is the EditText for the text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Dentist reminder");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the positive button run before the stored text and summary are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dentist reminder", Preferences.getMessageNotification(app));
        // The entry's summary shows the saved text.
        assertEquals("Dentist reminder", find(screen, "Edit notification:").getSummary().toString());
    }

    @Test
    public void vibrateIsToggled() {
        Context app = RuntimeEnvironment.getApplication();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference vibrate = (CheckBoxPreference) find(screen, app.getString(com.galtetor.sms.R.string.setting_toggle_vibrate));
        // Vibrate starts checked; each click flips both the box and the stored setting.
        assertTrue(vibrate.isChecked());
        vibrate.performClick(screen.getPreferenceScreen());
        assertFalse(vibrate.isChecked());
        assertFalse(Preferences.isVibrateSet(app));
        vibrate.performClick(screen.getPreferenceScreen());
        assertTrue(Preferences.isVibrateSet(app));
    }

    @Test
    public void resumingAfterTheScreenWentOffAsksForThePin() {
        Context app = RuntimeEnvironment.getApplication();
        // The screen-off broadcast leaves the receiver's flag false.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ScreenReceiver.wasScreenOn());

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Opening settings after that starts the PIN screen and sets the flag back to true.
        Intent lock = shadowOf(screen).getNextStartedActivity();
        assertNotNull(lock);
        assertEquals(PasswordActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(ScreenReceiver.wasScreenOn());
    }
}
