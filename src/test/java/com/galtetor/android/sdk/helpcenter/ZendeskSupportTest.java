/*
 * Robolectric tests that drive a help form end to end against the HTTPS test server and then read
 * back the request it recorded. AsyncTasks run inline and the main looper is drained, so each
 * send, with its toast, has finished before the assertions run. The last test uses ZendeskSupport
 * directly, without a form, to check the premium and extra tags.
 */
package com.galtetor.android.sdk.helpcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galtetor.android.sdk.R;
import com.galtetor.sms.AppTestRunner;
import com.galtetor.sms.Servers;
import com.galtetor.stubs.server.StubServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The SDK's help desk request, sent from a form built on SendSupportEmailBaseActivity.
 */
@RunWith(AppTestRunner.class)
public class ZendeskSupportTest {

    /** An app's help screen built on the SDK's form: its default body, fields and request. */
    public static class HelpActivity extends SendSupportEmailBaseActivity {
        /**
         * The smallest subclass the base form needs: the default layout and field wiring, plus a
         * ZendeskSupport whose uuid, device 42, the tests expect to see as device_42.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(getDefaultBody());
            initDefaultFields();
            zendesk = new ZendeskSupport(this, "device 42");
        }
    }

    private StubServer server;

    @Before
    public void helpDesk() throws Exception {
        // AsyncTask bodies now run on the calling thread, so a send completes inside performClick;
        // onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = Servers.https();
        // Cleared so that the size checks count only this test's requests.
        server.supportRequests.clear();
    }

    private HelpActivity send(String email, String problem) {
        HelpActivity form = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.help_from_field)).setText(email);
        ((EditText) form.findViewById(R.id.help_problem_text)).setText(problem);
        form.findViewById(R.id.help_send_button).performClick();
        // Runs whatever the send posted back to the main thread, such as the result toast.
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    @Test
    public void aValidRequestIsPostedWithTagsAndFooter() {
        HelpActivity form = send("me@mail.example", "Backups stopped after the update");
        assertEquals(1, server.supportRequests.size());
        Map<String, String> request = server.supportRequests.get(0);
        assertEquals("helpdesk.example", request.get("host"));
        assertEquals("Backups stopped after the update", request.get("subject"));
        // Each tag is a key:value pair followed by a space, with spaces inside values turned into
        // underscores, so device 42 becomes uuid:device_42.
        assertTrue(request.get("set_tags").contains("uuid:device_42 "));
        assertTrue(request.get("set_tags").contains("app_version:1.0 "));
        assertTrue(request.get("set_tags").contains("app_name:com.galtetor.sms "));
        // The problem text opens the description, then a General Information footer follows after
        // a blank line and repeats the uuid.
        assertTrue(request.get("description").startsWith("Backups stopped after the update\n\nGeneral Information"));
        assertTrue(request.get("description").contains("uuid: device_42 \n"));
        assertEquals(form.getString(R.string.help_support_send_success), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
    }

    @Test
    public void anEmptyDescriptionIsNotSent() {
        HelpActivity form = send("me@mail.example", "");
        assertTrue(server.supportRequests.isEmpty());
        // An empty problem is refused before anything is sent: the label turns red and a toast
        // asks the user to fill out the fields.
        assertEquals(Color.RED, ((TextView) form.findViewById(R.id.help_problem_label)).getCurrentTextColor());
        assertEquals(form.getString(R.string.support_input_fillout_fields), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumRequestsAndExtraTagsAreMarked() {
        // The third argument marks the request as premium, which adds support:premium to the tags.
        ZendeskSupport support = new ZendeskSupport(RuntimeEnvironment.getApplication(), "u1", true);
        support.initSupportRequest("me@mail.example", "Plan", "My plan is not shown");
        support.setTags();
        // addTag returns the support object so calls can chain. A key and value become
        // plan:family_pack, a lone name becomes beta_tester, and both land after the tags that
        // setTags wrote.
        support.addTag("plan", "family pack").addTag("beta tester");
        assertTrue(support.sendSupportRequest());
        String tags = server.supportRequests.get(0).get("set_tags");
        assertTrue(tags.contains("support:premium "));
        assertTrue(tags.endsWith(" plan:family_pack beta_tester"));
    }
}
