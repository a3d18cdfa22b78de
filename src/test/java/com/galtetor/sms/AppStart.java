/*
 * A runnable walkthrough with no assertions, not a check. It fills the phone's SMS store and
 * contacts, starts the HTTPS test server, and asks the package manager for the app's launcher
 * activity. It then follows every screen that finishes on creation to the Intent it started. Each
 * started screen's name is printed, followed by the visible texts and button labels of the screen
 * where the chain stops.
 */
package com.galtetor.sms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as the phone would: the launcher activity named in the manifest,
 * then each screen it hands on to, and prints what the screen the user lands on shows.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(AppTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The phone: its SMS store and contacts, with a few messages in the inbox.
        Phone.install();
        Phone.addContact("Alice", "+15551230001");
        // The last argument is the message type, 1 for received and 2 for sent. Dates are set
        // hours or minutes in the past, so the messages sort in this order.
        Phone.addSms("+15551230001", "Lunch tomorrow?", System.currentTimeMillis() - 7200000, 1);
        Phone.addSms("+15551230001", "Sure, at one", System.currentTimeMillis() - 3600000, 2);
        Phone.addSms("5559876", "Your code is 4412", System.currentTimeMillis() - 600000, 1);
        // The servers: the help desk and the config server.
        Servers.https();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // This takes the first launcher match from the manifest. get(0) throws if the app declares
        // none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Naming the class makes the intent explicit, which start needs because it loads the
        // activity class from getComponent().
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        Activity screen = start(launch);
        // A screen that finishes at once has handed the user on to the next one.
        while (screen.isFinishing()) {
            // The loop ends when a finishing screen started nothing. It also ends when a screen
            // stays open, and that screen is the one printed.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                break;
            }
            screen = start(next);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // Only explicit intents work here, because getComponent() is null for an implicit one.
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Started " + activity.getSimpleName());
        // setup() drives the activity through create, start and resume, so its view tree exists
        // before it is printed.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Walks the view tree depth-first and skips each invisible view together with everything under
     * it. Button is tested before TextView because Button extends TextView; otherwise buttons
     * would print without brackets. A TextView with empty text prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
