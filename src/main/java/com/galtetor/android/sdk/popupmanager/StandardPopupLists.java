package com.galtetor.android.sdk.popupmanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galtetor.android.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Standard lists and popups for PopupManager.

 *
 */
public class StandardPopupLists {

    /**
     * Tell Friend popup block.
     * @param context Context.
     * @param displayAfter Times the app should be launched before popping up.
     * @param emailFriend The action to execute on execute affirmative click.
     * @return Tell Friend popup block.
     */
    public static GalteTorPopup getTellFriendPopup(Context context, int displayAfter, final Intent emailFriend, String trackLabel) {
        // Only doPositiveAction does anything. The neutral button defers and the negative button
        // cancels, and neither of those actions calls the executor.
        PopupExecutor spawner = new PopupExecutor() {
            @Override
            public void doPositiveAction(Context context) {
                context.startActivity(emailFriend);
            }

            @Override
            public void doNeutralAction(Context context) {
                // Won't be instaniated
            }

            @Override
            public void doNegativeAction(Context context) {
            }
        };
        
        // Yes opens the given intent. Not yet shows the popup again after displayAfter openings.
        // Not again moves past it in the queue. Tracking actions are null, so clicks are tracked
        // with action "" under trackLabel, and each display is tracked as a page view "/popup/"
        // plus trackLabel.
        GalteTorPopup tellFriendPopup = new GalteTorPopup(displayAfter,
                context.getString(R.string.invite_friends),
                context.getString(R.string.tell_friend_popup),
                context.getString(R.string.yes),
                context.getString(R.string.not_yet),
                context.getString(R.string.not_again),
                GalteTorPopup.ACTION_START_EXECUTOR,
                GalteTorPopup.ACTION_DEFER,
                GalteTorPopup.ACTION_CANCEL,
                spawner, trackLabel, null, null, null, null, true, false);
        
        return tellFriendPopup;
    }

    /**
     * Popups that request rating the app.
     * @param context Context.
     * @param displayAfter Times the app should be launched before popping up.
     * @param appMarketURL The URL to execute for app market.
     * @return Rating list of popups.
     */
    public static List<GalteTorPopup> getRatingPopups(Context context, int displayAfter, final String appMarketURL) {
        
        PopupExecutor spawner = new PopupExecutor() {
            @Override
            public void doPositiveAction(Context context) {
                //spawn 
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appMarketURL)));
            }

            @Override
            public void doNeutralAction(Context context) {
                // Will not be used
            }

            @Override
            public void doNegativeAction(Context context) {
            }
        };
        
        List<GalteTorPopup> popList = new ArrayList<GalteTorPopup>();
        // Order matters. Yes uses ACTION_SHOW_NEXT, so the rating popup added next appears
        // immediately. Not again uses ACTION_SKIP_NEXT, which passes over both popups. Not yet
        // keeps this question current.
        popList.add(new GalteTorPopup(displayAfter,
                context.getString(R.string.question),
                context.getString(R.string.like_kii_safe),
                context.getString(R.string.yes),
                context.getString(R.string.not_yet),
                context.getString(R.string.not_again),
                GalteTorPopup.ACTION_SHOW_NEXT,
                GalteTorPopup.ACTION_DEFER,
                GalteTorPopup.ACTION_SKIP_NEXT,
                null, "showLikeApp", null, null, null, null, true, false));
        // When this popup is reached through Yes on the question, it shows at once. After Not yet
        // it waits displayAfter openings, and Not again moves on without opening the market URL.
        popList.add(new GalteTorPopup(displayAfter,
                context.getString(R.string.rate),
                context.getString(R.string.rate_kii_safe),
                context.getString(R.string.rate),
                context.getString(R.string.later),
                context.getString(R.string.not_again),
                GalteTorPopup.ACTION_START_EXECUTOR,
                GalteTorPopup.ACTION_DEFER,
                GalteTorPopup.ACTION_CANCEL,
                spawner, "showRateApp", null, null, null, null, true, false));
        
        return popList;
    }
    
    /**
     * Make a tutorial popup.
     * @param context Context.
     * @param displayAfter Times the app should be launched before popping up.
     * @param message Description of the feature
     * @param exec Execution to get to feature.
     */
    public static GalteTorPopup makeTutorialPopup(Context context, int displayAfter, String title, String message, final Intent exec, String trackingLabel, String popupName) {
        
        // Declining is handled by ACTION_CANCEL in PopupManager, which advances the queue without
        // calling the executor.
        PopupExecutor spawner = new PopupExecutor() {
            @Override
            public void doPositiveAction(Context context) {
                //Go to the tutorial demonstration
                context.startActivity(exec);
            }

            @Override
            public void doNeutralAction(Context context) {
                //Won't get instantiated
            }

			@Override
			public void doNegativeAction(Context context) {
				// Don't Ask Me Again About This
				// Implicit in handling of ACTION_CANCEL
			}            
        };

        // There is no neutral button because its label is null. popupName is the key recorded when
        // the popup is shown with showOnlyOnce true, so a named tutorial is displayed at most
        // once.
        GalteTorPopup tutorialPopup = new GalteTorPopup(displayAfter, 
                title, message, context.getString(R.string.yes), null, context.getString(R.string.feature_tutorial_popup_button_no), 
                GalteTorPopup.ACTION_START_EXECUTOR, GalteTorPopup.ACTION_NO_ACTION, GalteTorPopup.ACTION_CANCEL,
                spawner, trackingLabel, "Take Tour", null, "Cancel", popupName, false, true);
        
        return tutorialPopup;
    }

    public static GalteTorPopup makeNotificationPopup(Context context, int displayAfter, String title, String message, String trackingLabel) {
        // A single OK button with no executor. Pressing it advances the queue and resets the
        // counter to the next popup's delay.
        GalteTorPopup notificationPopup = new GalteTorPopup(displayAfter, title, message,
                context.getString(R.string.ok), null, null, 
                GalteTorPopup.ACTION_OK_ACTION, GalteTorPopup.ACTION_NO_ACTION, GalteTorPopup.ACTION_NO_ACTION,
                null, trackingLabel, "OK", null, null, null, false, true);

        return notificationPopup;
    }
}
