package com.galtetor.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.galtetor.sms.utilities.Preferences;

import jakarta.mail.internet.MimeMultipart;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/**
 * The lost-PIN reminder, mailed through the relay (SubEthaSMTP's Wiser on this machine, as
 * smtp.sendgrid.net), which takes a login and mail only after STARTTLS.
 */
@RunWith(AppTestRunner.class)
public class LostPinTest {
    private Wiser relay;
    private Context app;
    /**
     * Holds the Runnables handed to AsyncTask's executor. They run only when the test calls them.
     */
    private final List<Runnable> background = new ArrayList<Runnable>();

    @Before
    public void relayAndPin() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The port is fixed, so stopping the relay in @After is what lets the next test bind it
        // again.
        relay = Wiser.create(new SMTPServer.Builder().bindAddress(InetAddress.getByName("127.0.0.1")).port(587)
                .requireTLS().requireAuth().authenticationHandlerFactory(new EasyAuthenticationHandlerFactory(
                        (user, password, context) -> {
                            // Any other credentials throw LoginFailedException, so a message
                            // arrives only if the app logs in with exactly these two values.
                            if (!user.equals("SMTP_USERNAME") || !password.equals("SMTP_PASSWORD")) {
                                throw new LoginFailedException();
                            }
                        })));
        relay.start();
        app = RuntimeEnvironment.getApplication();
        // The welcome is marked shown and a final PIN is set, so PasswordActivity stays on its PIN
        // screen instead of handing on to the welcome.
        Preferences.setShownWelcome(app);
        Preferences.setFinalPIN(app, "8642");
    }

    @After
    public void stopRelay() {
        relay.stop();
    }

    /**
     * Opens the PIN screen, long-clicks its logo and returns the newest alert dialog, which is
     * null if none was shown.
     */
    private AlertDialog longPressTheLogo() {
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        screen.findViewById(R.id.pin_logo).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aRegisteredEmailGetsThePin() throws Exception {
        Preferences.setFinalEmail(app, "me@mail.example");
        longPressTheLogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main thread, leaving only the queued
        // background work pending.
        shadowOf(Looper.getMainLooper()).idle();
        // The UI thread sends nothing: the mail and its toast wait for the background task.
        assertTrue(relay.getMessages().isEmpty());
        assertNull(ShadowToast.getLatestToast());
        // This runs the captured task. The second idle then delivers its main-thread completion,
        // which shows the toast.
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        List<WiserMessage> mails = relay.getMessages();
        assertEquals(1, mails.size());
        // The envelope recipient is the stored email.
        assertEquals("me@mail.example", mails.get(0).getEnvelopeReceiver());
        MimeMultipart body = (MimeMultipart) mails.get(0).getMimeMessage().getContent();
        // The first MIME part carries the PIN in bold HTML markup.
        assertTrue(body.getBodyPart(0).getContent().toString().contains("<b>8642</b>"));
        assertEquals(app.getString(R.string.pin_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnEmailTheDialogTellsHowToReachSupport() {
        // No email is stored in this test, so the dialog shows the no-reminder text ending with
        // the support address, and no mail is sent.
        String message = shadowOf(longPressTheLogo()).getMessage().toString();
        assertTrue(message.startsWith(app.getString(R.string.pin_reminder_no_reminder_setup_line1)));
        assertTrue(message.endsWith("support@mail.example"));
        assertTrue(relay.getMessages().isEmpty());
    }
}
