/*
 * Fills in and submits the support form against the HTTPS server of Servers.https(), whose
 * supportRequests list holds one map per posted request. An empty field blocks sending and marks
 * its label. A full form posts its fields, shows a success toast and closes; with the servers
 * stopped, a failure toast appears and the button offers another try. AsyncTasks run inline and
 * each submit drains the main looper, so the request and its outcome are complete when fill
 * returns.
 */
package com.galtetor.sms.views.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galtetor.sms.R;
import com.galtetor.sms.Servers;
import com.galtetor.stubs.server.StubServer;

import java.util.Map;

import com.galtetor.sms.AppTestRunner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The support request form, posted to the help desk.
 */
@RunWith(AppTestRunner.class)
public class SupportRequestTest {
    /**
     * Longer than 50 characters, so the subject check sees it cut short.
     */
    private static final String PROBLEM = "The app closes when I open a hidden conversation with a photo in it";
    private StubServer server;
    private SendSupportEmailActivity form;

    @Before
    public void openTheForm() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = Servers.https();
        // The server object outlives each test, so requests left by earlier tests are cleared
        // first.
        server.supportRequests.clear();
        form = Robolectric.buildActivity(SendSupportEmailActivity.class).setup().get();
    }

    @After
    public void serverBackUp() throws Exception {
        // Runs after every test, including the one that stops the servers.
        Servers.https();
    }

    private void fill(String email, String problem) {
        ((EditText) form.findViewById(R.id.help_from_field)).setText(email);
        ((EditText) form.findViewById(R.id.help_problem_text)).setText(problem);
        form.findViewById(R.id.help_send_button).performClick();
        // Runs the work posted after sending, such as the toast and finishing the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEmptyFieldIsMarkedAndNothingIsSent() {
        fill("me@mail.example", "");
        // The problem field was empty, so its label turns red.
        assertEquals(Color.RED, ((TextView) form.findViewById(R.id.help_problem_label)).getCurrentTextColor());
        assertEquals("Please fill out all fields", ShadowToast.getTextOfLatestToast());
        assertTrue(server.supportRequests.isEmpty());
        assertFalse(form.isFinishing());
    }

    @Test
    public void aFilledFormIsPostedAndTheScreenCloses() {
        fill("me@mail.example", PROBLEM);
        assertEquals(1, server.supportRequests.size());
        Map<String, String> request = server.supportRequests.get(0);
        assertEquals("examplesoft.helpdesk.example", request.get("host"));
        assertEquals("me@mail.example", request.get("email"));
        // The subject is the first 50 characters of the problem.
        assertEquals(PROBLEM.substring(0, 50), request.get("subject"));
        assertTrue(request.get("description").startsWith(PROBLEM));
        // The description starts with the problem and then adds app details such as the version.
        assertTrue(request.get("description").contains("app_version: 1.0"));
        assertTrue(request.get("set_tags").contains("app_name:KeepSMS"));
        assertEquals(form.getString(R.string.help_support_send_success), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
    }

    @Test
    public void withTheServerDownItOffersToSendAgain() {
        // With the servers stopped, the post fails.
        Servers.stop();
        fill("me@mail.example", PROBLEM);
        assertEquals(form.getString(R.string.help_support_send_fail), ShadowToast.getTextOfLatestToast());
        // The send button's label changes to offer another try, and the screen stays open.
        assertEquals("Send again", ((TextView) form.findViewById(R.id.help_send_button)).getText().toString());
        assertFalse(form.isFinishing());
    }
}
