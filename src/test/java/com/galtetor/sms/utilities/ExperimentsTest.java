/*
 * Has the PIN screen fetch its remote config from the HTTPS server of Servers.https(). It checks
 * that the reply is stored verbatim and that the reply drives the notification view on that
 * screen. AsyncTasks run inline, so the fetch has finished by the time setup() returns.
 */
package com.galtetor.sms.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galtetor.sms.PasswordActivity;
import com.galtetor.sms.R;
import com.galtetor.sms.Servers;

import com.galtetor.sms.AppTestRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Remote experiments, fetched from the config server when the PIN screen opens.
 */
@RunWith(AppTestRunner.class)
public class ExperimentsTest {
    private static final String PIN_MESSAGE = "{\"pinMessage\": {\"message\": \"New: <b>themes</b>\", \"messageTitle\": \"themes\"}}";
    private Context app;

    @Before
    public void configServer() throws Exception {
        // With an inline executor, background work finishes inside the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        Preferences.setShownWelcome(app);
    }

    private TextView pinNotification() {
        return (TextView) Robolectric.buildActivity(PasswordActivity.class).setup().get().findViewById(R.id.pin_notification);
    }

    @Test
    public void aServedPinMessageIsStoredAndShown() throws Exception {
        Servers.https().setConfig(PIN_MESSAGE);
        // The first opening fetches and stores the JSON; the view is checked on a second opening,
        // built after the stored config exists.
        pinNotification();
        assertEquals(PIN_MESSAGE, Preferences.getDynamicConfigJson(app));

        TextView notification = pinNotification();
        assertEquals(View.VISIBLE, notification.getVisibility());
        // The message's HTML is rendered, so the bold tags don't appear in the text.
        assertEquals("New: themes", notification.getText().toString());
    }

    @Test
    public void withoutTheExperimentTheNotificationIsHidden() throws Exception {
        Servers.https().setConfig("{}");
        // With no pinMessage entry the view is gone, and the empty object is still stored.
        assertEquals(View.GONE, pinNotification().getVisibility());
        assertEquals("{}", Preferences.getDynamicConfigJson(app));
    }
}
