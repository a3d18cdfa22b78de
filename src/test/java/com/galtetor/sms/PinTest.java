/*
 * Drives PasswordActivity through its key pad to check three PIN flows: choosing a new PIN, which
 * is entered twice with Preferences holding a temporary PIN in between; unlocking with a stored
 * final PIN; and changing the PIN when started with isResetting. After each entry, the header text
 * shows which step the screen is on, and the next started Intent shows where it hands on. Every
 * test first marks the welcome as shown, so the screen does not hand on to the welcome.
 */
package com.galtetor.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.galtetor.sms.utilities.Preferences;
import com.galtetor.sms.views.RegistrationActivity;
import com.galtetor.sms.views.sms.ThreadViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The PIN screen: choosing a PIN, unlocking with it and changing it, typed on the screen's key pad.
 */
@RunWith(AppTestRunner.class)
public class PinTest {
    /**
     * Resource ids of the key pad indexed by digit value, so KEYS[d] is the key for digit d.
     */
    private static final int[] KEYS = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine };

    private Context app;

    @Before
    public void welcomeSeen() {
        app = RuntimeEnvironment.getApplication();
        Preferences.setShownWelcome(app);
    }

    /** Types the digits on the key pad, then presses next. */
    public static void enter(PasswordActivity screen, String pin) {
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns a character into its index: '7' gives 7 and so R.id.seven. A
            // non-digit character gives an index outside 0 to 9 and throws.
            screen.findViewById(KEYS[digit - '0']).performClick();
        }
        screen.findViewById(R.id.next).performClick();
    }

    private static String header(PasswordActivity screen) {
        return ((TextView) screen.findViewById(R.id.headerText)).getText().toString();
    }

    @Test
    public void choosingAPinTakesItTwiceThenOffersRegistration() {
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        assertEquals(app.getString(R.string.lockpassword_choose_your_new_pin_header), header(screen));

        // Three digits are refused at the first step, with the mismatch header and no temporary
        // PIN, whereas four are accepted below.
        enter(screen, "123");
        assertEquals(app.getString(R.string.lockpassword_confirm_pins_dont_match), header(screen));
        assertNull(Preferences.getTemporaryPIN(app));

        enter(screen, "1234");
        assertEquals(app.getString(R.string.lockpassword_confirm_your_new_pin_header), header(screen));
        // A different confirmation is rejected and leaves the final PIN unset.
        enter(screen, "4321");
        assertEquals(app.getString(R.string.lockpassword_confirm_pins_dont_match), header(screen));
        assertNull(Preferences.getFinalPIN(app));

        // Once the confirmation matches, the PIN becomes final, the temporary PIN is cleared, and
        // the screen hands on to RegistrationActivity.
        enter(screen, "1234");
        assertEquals("1234", Preferences.getFinalPIN(app));
        assertNull(Preferences.getTemporaryPIN(app));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unlockingTakesTheRightPinOnly() {
        Preferences.setFinalPIN(app, "2580");
        // Registration is also marked shown, and the correct PIN then leads to the thread view
        // rather than to registration.
        Preferences.setShownRegistration(app, true);
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        assertEquals(app.getString(R.string.lockpassword_confirm_your_pin_header), header(screen));

        // The same digits in reverse order fail, and the screen starts nothing.
        enter(screen, "0852");
        assertEquals(app.getString(R.string.lockpassword_confirm_pins_dont_match), header(screen));
        assertNull(shadowOf(screen).getNextStartedActivity());

        enter(screen, "2580");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ThreadViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("app_opened", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changingThePinFromSettings() {
        Preferences.setFinalPIN(app, "1111");
        Intent reset = new Intent(app, PasswordActivity.class).putExtra("isResetting", true);
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, reset).setup().get();
        assertEquals(app.getString(R.string.lockpassword_choose_your_new_pin_header), header(screen));

        // A five-digit PIN is accepted. The old final PIN stays in force until the confirmation
        // matches.
        enter(screen, "97531");
        assertEquals(app.getString(R.string.lockpassword_confirm_your_new_pin_header), header(screen));
        assertEquals("1111", Preferences.getFinalPIN(app));
        enter(screen, "97531");
        assertEquals("97531", Preferences.getFinalPIN(app));
        assertEquals(ThreadViewActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingAChangeHalfwayDropsTheNewPin() {
        Preferences.setFinalPIN(app, "1111");
        Intent reset = new Intent(app, PasswordActivity.class).putExtra("isResetting", true);
        ActivityController<PasswordActivity> controller = Robolectric.buildActivity(PasswordActivity.class, reset).setup();
        // After the first entry, the new PIN is held only as the temporary PIN.
        enter(controller.get(), "2222");
        assertEquals("2222", Preferences.getTemporaryPIN(app));
        // Taking the screen through pause, stop and destroy clears the temporary PIN and leaves
        // the old final PIN unchanged.
        controller.pause().stop().destroy();
        assertNull(Preferences.getTemporaryPIN(app));
        assertEquals("1111", Preferences.getFinalPIN(app));
    }
}
