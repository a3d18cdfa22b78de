/*
 * Follows a first start by hand. With no welcome shown yet, PasswordActivity hands on to
 * WelcomeScreenActivity and finishes. Pressing next there starts PasswordActivity again with
 * Oldsession set, and that second instance stays on screen asking for a new PIN. Each hop is built
 * from the Intent the previous screen started.
 */
package com.galtetor.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galtetor.sms.views.WelcomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartShowsTheWelcomeThenThePinScreen() {
        PasswordActivity launcher = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WelcomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        WelcomeScreenActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class, next).setup().get();
        // Screens.button finds the button by its label text and fails the test if no such button
        // exists.
        Screens.button(welcome, R.string.next).performClick();
        Intent pin = shadowOf(welcome).getNextStartedActivity();
        assertTrue(pin.getBooleanExtra("Oldsession", false));

        PasswordActivity again = Robolectric.buildActivity(PasswordActivity.class, pin).setup().get();
        // Unlike the first instance, this one starts nothing and keeps the user on the PIN screen.
        assertEquals(null, shadowOf(again).getNextStartedActivity());
        assertEquals(again.getString(R.string.lockpassword_choose_your_new_pin_header),
                ((TextView) again.findViewById(R.id.headerText)).getText().toString());
    }
}
