/*
 * Takes the registration screen, which offers to keep an email along with the chosen PIN, through
 * both of its exits. Setup stores final PIN 2468 so there is a PIN to pair with the email.
 * Registering saves the email and that PIN, clears any cached email and moves on to the thread
 * list. "No thanks" saves nothing and goes to the same list, or only closes when the screen was
 * opened with the settings extra.
 */
package com.galtetor.sms.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.galtetor.sms.R;
import com.galtetor.sms.Screens;
import com.galtetor.sms.utilities.Preferences;
import com.galtetor.sms.views.sms.ThreadViewActivity;

import com.galtetor.sms.AppTestRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class RegistrationTest {
    private Context app;

    @Before
    public void pinChosen() {
        app = RuntimeEnvironment.getApplication();
        Preferences.setFinalPIN(app, "2468");
    }

    @Test
    public void registeringAnEmailStoresItWithThePin() {
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Building the screen is enough to mark registration as shown.
        assertTrue(Preferences.hasShownRegistration(app));

        ((EditText) screen.findViewById(R.id.registration_email)).setText("me@mail.example");
        // The button is found by its label string.
        Screens.button(screen, R.string.enable_pin_reminder).performClick();

        assertEquals("me@mail.example", Preferences.getServerEmail(app));
        // The stored server PIN is the one set up before the test.
        assertEquals("2468", Preferences.getServerPIN(app));
        assertNull(Preferences.getCachedEmail(app));
        assertEquals(ThreadViewActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noThanksGoesOnToTheHiddenListOrBackToSettings() {
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        screen.findViewById(R.id.noThanks).performClick();
        assertNull(Preferences.getServerEmail(app));
        assertEquals(ThreadViewActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // With the settings extra, "no thanks" only finishes the screen and starts nothing.
        Intent fromSettings = new Intent(app, RegistrationActivity.class).putExtra("settings", true);
        screen = Robolectric.buildActivity(RegistrationActivity.class, fromSettings).setup().get();
        screen.findViewById(R.id.noThanks).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}
