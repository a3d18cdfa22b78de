/*
 * Robolectric tests for PopupManager. It walks a queue of popups in order, shows the current one
 * once an opening counter has reached zero, and then moves a queue index and resets the counter
 * according to the button pressed. The counter and the show-once state live in app storage, so a
 * new PopupManager over the same queue sees both.
 */
package com.galtetor.android.sdk.popupmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galtetor.android.sdk.R;
import com.galtetor.sms.AppTestRunner;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The popup queue: when a popup shows, and how each button moves the queue and the opening counter.
 */
@RunWith(AppTestRunner.class)
public class PopupManagerTest {
    /**
     * A view intent on sms:, compared by equals with the activity that a positive press starts.
     */
    private final Intent invite = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
    private Context app;
    private Activity screen;
    private PopupManager popups;

    @Before
    public void queue() {
        app = RuntimeEnvironment.getApplication();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        popups = new PopupManager(app, GoogleAnalyticsTracker.getInstance());
    }

    /**
     * getLatestAlertDialog reports the last dialog shown in the whole test, so a null result means
     * no dialog has been shown yet.
     */
    private AlertDialog shown() {
        popups.showPopup(screen);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post work such as the next dialog, so the main looper is drained
        // before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private int counter() {
        return PopupManager.getNextActionDownCounter(app);
    }

    @Test
    public void aPopupShowsAfterItsOpeningsAndDeferWaitsThemAgain() {
        popups.addPopup(StandardPopupLists.getTellFriendPopup(app, 2, invite, "tellFriend"));
        // The first opening sets the counter to the popup's two openings, and two more openings
        // count it down to zero.
        popups.countAppOpened();
        assertEquals(2, counter());
        popups.countAppOpened();
        assertNull(shown());
        popups.countAppOpened();
        assertTrue(PopupManager.willShowPopup());

        AlertDialog tellFriend = shown();
        assertEquals(app.getString(R.string.invite_friends), title(tellFriend));
        // Neutral defers: the queue stays on the same popup and the counter goes back to its two
        // openings.
        press(tellFriend, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, popups.getQueueIndex());
        assertEquals(2, counter());
    }

    @Test
    public void theExecutorCancelAndOkMoveOn() {
        popups.addPopup(StandardPopupLists.getTellFriendPopup(app, 0, invite, "tellFriend"));
        popups.addPopupList(StandardPopupLists.getRatingPopups(app, 3, "market://details?id=x"));
        popups.addPopup(StandardPopupLists.makeNotificationPopup(app, 0, "News", "Themes are here", "news"));
        // A counter of zero makes the current popup due at once, without counting any openings.
        PopupManager.setNextActionDownCounter(app, 0);

        // Positive on tell-a-friend starts the invite, moves to index 1 (the rating list) and sets
        // the counter to that list's three openings.
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(invite, shadowOf(screen).getNextStartedActivity());
        assertEquals(1, popups.getQueueIndex());
        assertEquals(3, counter());

        PopupManager.setNextActionDownCounter(app, 0);
        AlertDialog question = shown();
        assertEquals(app.getString(R.string.question), title(question));
        // A rating list is two popups: positive on the question shows the rate dialog at once,
        // with no opening in between, and moves the index to 2.
        press(question, DialogInterface.BUTTON_POSITIVE);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate), title(rate));
        assertEquals(2, popups.getQueueIndex());
        // Negative on rate moves to index 3 without opening the store page, and the counter takes
        // the notification's zero openings.
        press(rate, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, popups.getQueueIndex());
        assertEquals(0, counter());
        assertNull(shadowOf(screen).getNextStartedActivity());

        AlertDialog news = shown();
        assertEquals("News", title(news));
        // After the last popup the index is 4, past the end of the queue, and the counter reads 5.
        press(news, DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, popups.getQueueIndex());
        assertEquals(5, counter());
    }

    @Test
    public void skipNextPassesOverTheFollowingPopup() {
        popups.addPopupList(StandardPopupLists.getRatingPopups(app, 3, "market://details?id=x"));
        popups.addPopup(StandardPopupLists.makeNotificationPopup(app, 0, "News", "Themes are here", "news"));
        PopupManager.setNextActionDownCounter(app, 0);
        // Negative on the question skips the rate popup too, jumping from index 0 to 2.
        press(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, popups.getQueueIndex());
        assertEquals(0, counter());
        assertEquals("News", title(shown()));
    }

    @Test
    public void aConditionalPopupChecksItsConditionWithAContext() {
        // isReady is asked with a Context each time the popup comes up, so a condition kept in
        // preferences can change between checks.
        ConditionalPopupExecutor whenRated = new ConditionalPopupExecutor() {
            @Override
            public boolean isReady(Context context) {
                return context.getSharedPreferences("conditions", Context.MODE_PRIVATE).getBoolean("rated", false);
            }

            @Override
            public void doPositiveAction(Context context) {
            }

            @Override
            public void doNeutralAction(Context context) {
            }

            @Override
            public void doNegativeAction(Context context) {
            }
        };
        popups.addPopup(new GalteTorPopup(app, "Thanks", "Thanks for rating", "thanks", "thanks", whenRated));
        PopupManager.setNextActionDownCounter(app, 0);
        // Due by the counter but not ready, the popup is held back rather than skipped.
        assertNull(shown());
        app.getSharedPreferences("conditions", Context.MODE_PRIVATE).edit().putBoolean("rated", true).commit();
        assertEquals("Thanks", title(shown()));
    }

    @Test
    public void aShowOncePopupIsNotShownAgain() {
        popups.addPopup(StandardPopupLists.makeTutorialPopup(app, 0, "Tour", "See what is new", invite, "tour", "tour"));
        popups.addPopup(StandardPopupLists.getTellFriendPopup(app, 0, invite, "tellFriend"));
        PopupManager.setNextActionDownCounter(app, 0);
        AlertDialog tour = shown();
        assertEquals("Tour", title(tour));
        // Cancelling leaves the index at 0, yet the tour is recorded as shown.
        tour.cancel();
        assertEquals(0, popups.getQueueIndex());

        PopupManager restarted = new PopupManager(app, GoogleAnalyticsTracker.getInstance());
        restarted.addPopup(StandardPopupLists.makeTutorialPopup(app, 0, "Tour", "See what is new", invite, "tour", "tour"));
        restarted.addPopup(StandardPopupLists.getTellFriendPopup(app, 0, invite, "tellFriend"));
        // A new manager with the same queue passes over the tour because of its stored state,
        // shows tell-a-friend and stands at index 1.
        restarted.showPopup(screen);
        assertEquals(app.getString(R.string.invite_friends), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(1, restarted.getQueueIndex());
    }
}
