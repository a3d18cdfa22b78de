package com.galtetor.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.galtetor.sms.utilities.Preferences;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The lost-PIN reminder, mailed through the relay (GreenMail on this machine, as smtp.sendgrid.net).
 */
@RunWith(AppTestRunner.class)
public class LostPinTest {
    private GreenMail relay;
    private Context app;

    @Before
    public void relayAndPin() {
        relay = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        relay.setUser("SMTP_USERNAME", "SMTP_PASSWORD");
        relay.start();
        app = RuntimeEnvironment.getApplication();
        Preferences.setShownWelcome(app);
        Preferences.setFinalPIN(app, "8642");
    }

    @After
    public void stopRelay() {
        relay.stop();
    }

    private AlertDialog longPressTheLogo() {
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        screen.findViewById(R.id.pin_logo).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aRegisteredEmailGetsThePin() throws Exception {
        Preferences.setFinalEmail(app, "me@mail.example");
        longPressTheLogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MimeMessage[] mails = relay.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("me@mail.example", mails[0].getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mails[0]).contains("<b>8642</b>"));
    }

    @Test
    public void withoutAnEmailTheDialogTellsHowToReachSupport() {
        String message = shadowOf(longPressTheLogo()).getMessage().toString();
        assertTrue(message.startsWith(app.getString(R.string.pin_reminder_no_reminder_setup_line1)));
        assertTrue(message.endsWith("support@mail.example"));
        assertEquals(0, relay.getReceivedMessages().length);
    }
}
