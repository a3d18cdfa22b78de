package com.galtetor.android.sdk.popupmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is intended to manage a set of messages that you want to show to
 * your users during normal use. The class allows you to
 * <list>
 * <li>Assign a series of popups to show.
 * <li>Stagger the popups
 * <li>Defer showing the popups
 * <li>Execute operations on various buttons
 * </list>
 *
 */
public class PopupManager {

    /**
     * Static, so the static counter methods and willShowPopup use the context of the last
     * PopupManager constructed. One must exist before they are called.
     */
    private static       Context                  mContext;

    /**
     * Persisted in preferences while the queue itself lives only in memory. The app must add the
     * same popups in the same order on every launch, or the saved index points at a different
     * popup.
     */
    private int          mQueueIndex = 0;

    public ArrayList<GalteTorPopup>    mPopupQueue = new ArrayList<GalteTorPopup>();
    public GoogleAnalyticsTracker mTracker;

    private static final String   PREFERENCEKEY  = "com.galtetor.android.sdk.popupmanager";
    private static final String   TAG            = "PopupManager";
    private static final String   kOpenCounter   = "openCounter";

    private static final String   kPopupSkipPrefix = "PopupSkip-";
    private static final String kPopupManagerQueueIndex = "popupManagerQueueIndex";

    /**
     * Delay used when there is no current popup, for example after the queue has been walked past
     * its end.
     */
    private static int            mInitialActionCount   = 5;
    private static final boolean  DEBUG          = false;

    /**
     * Default constructor.
     */
    public PopupManager(Context context, GoogleAnalyticsTracker tracker) {
        mContext = context;
        mTracker = tracker;
        // Restores the position reached in earlier sessions, or 0 on first use.
        mQueueIndex = getQueueIndex(mContext);
    }

    /*
     * ----------------------- App Action Counting
     * -----------------------------------
     */
    /**
     * Counts one app opening towards showing the next popup.
     */
    public void countAppOpened() {
        // The counter stays at 0 until a button resets it. A pending popup therefore stays pending
        // across openings.
        decNextActionDownCounter();
    }

    /**
     * Shows a non-queued popup.
     * 
     * @param instantPopup
     *            The popup to show.
     */
    public void showInstantPopup(Activity localContext,
            GalteTorPopup instantPopup) {
        /** Build the dialog */
        // fire-off a dialog here
        AlertDialog.Builder alert = new AlertDialog.Builder(localContext);
        alert.setTitle(instantPopup.mTitle);
        alert.setMessage(instantPopup.mMessage);
        if (instantPopup.mPositiveLabel != null)
            alert.setPositiveButton(instantPopup.mPositiveLabel,
                    makeListener(localContext, instantPopup.mPositiveAction, instantPopup.mExecutor, instantPopup.mTrackingActionPositive, instantPopup.mTrackingLabel));

        if (instantPopup.mNeutralLabel != null)
            alert.setNeutralButton(instantPopup.mNeutralLabel,
                    makeListener(localContext, instantPopup.mNeutralAction, instantPopup.mExecutor, instantPopup.mTrackingActionNeutral, instantPopup.mTrackingLabel));

        if (instantPopup.mNegativeLabel != null)
            alert.setNegativeButton(instantPopup.mNegativeLabel,
                    makeListener(localContext, instantPopup.mNegativeAction, instantPopup.mExecutor, instantPopup.mTrackingActionNegative, instantPopup.mTrackingLabel));

        alert.show();
    }

    /**
     * Checks if a popup will be shown the next time
     * showPopup is called.
     * 
     * @return True if a popup will be displayed, False otherwise
     */
    public static boolean willShowPopup() {
        // A stored -1 means no counter has been seeded yet, so this returns false until
        // countAppOpened runs.
        return getNextActionDownCounter(mContext) == 0;
    }

    /**
     * Shows the current queued popup once the open counter has reached zero.
     */
    public void showPopup(Activity localContext) {
        // Nothing is shown unless the counter is exactly 0. The -1 value and positive values both
        // wait.
        int actionsLeft = getNextActionDownCounter(mContext);

        if (actionsLeft == 0) {
            if (!mPopupQueue.isEmpty() && mQueueIndex < mPopupQueue.size()) {

                try {
                    GalteTorPopup currentPopup = mPopupQueue.get(mQueueIndex);
                    // A popup that is not ready is left current without advancing the index, so a
                    // later showPopup retries it.
                    if (currentPopup.mExecutor == null || currentPopup.isReady(localContext)) {
                        // Skipped popups are stepped over by advancing the index and recursing.
                        // The recursion ends once the index passes the queue size.
                        if (!isSkip(currentPopup.mName)) {
                            /** Build the dialog */
                            // fire-off a dialog here
                            AlertDialog.Builder alert = new AlertDialog.Builder(localContext);
                            alert.setTitle(currentPopup.mTitle);
                            alert.setMessage(currentPopup.mMessage);
                            if (currentPopup.mPositiveLabel != null)
                                alert.setPositiveButton(currentPopup.mPositiveLabel,
                                        makeListener(localContext, currentPopup.mPositiveAction, currentPopup.mExecutor, currentPopup.mTrackingActionPositive, currentPopup.mTrackingLabel));
    
                            if (currentPopup.mNeutralLabel != null)
                                alert.setNeutralButton(currentPopup.mNeutralLabel,
                                        makeListener(localContext, currentPopup.mNeutralAction, currentPopup.mExecutor, currentPopup.mTrackingActionNeutral, currentPopup.mTrackingLabel));
    
                            if (currentPopup.mNegativeLabel != null)
                                alert.setNegativeButton(currentPopup.mNegativeLabel,
                                        makeListener(localContext, currentPopup.mNegativeAction, currentPopup.mExecutor, currentPopup.mTrackingActionNegative, currentPopup.mTrackingLabel));
    
                            alert.show();
                            // Recorded right after showing, so the popup is skipped later even if
                            // the dialog is dismissed without a button. Display alone does not
                            // advance the index.
                            if (currentPopup.mShowOnlyOnce) 
                                skipPopupByName(currentPopup.mName);
                            if (currentPopup.mTrackPageView) { // Track the display, not just clicks
                                dialogTrackPage(currentPopup.mTrackingLabel);                            
                            } else {
                                dialogTrack("show", currentPopup.mTrackingLabel);
                            }
                        } else {
                            // this one should be skipped
                            incQueueIndex();
                            showPopup(localContext);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building or showing the dialog is printed and swallowed,
                    // and queue state is left as it was.
                    e.printStackTrace();
                }
            }
        }
    }
    
    public int getQueueIndex() {
        return mQueueIndex;
    }

    /** Make a button listener for the given action */
    private DialogInterface.OnClickListener makeListener(
            final Activity context, int action,
            final PopupExecutor executor, final String trackerAction, final String trackerLabel) {

        // Each branch orders its steps on purpose. The index is advanced before
        // resetCounterToDelay so that the counter takes the next popup's delay, not the one just
        // answered.
        if (action == GalteTorPopup.ACTION_OK_ACTION) {
            // If it's a one-button popup, you shouldn't see it again.
            return new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    incQueueIndex();
                    resetCounterToDelay();
                    dialogTrack(trackerAction, trackerLabel);
                }
            };

        } else if (action == GalteTorPopup.ACTION_CANCEL) {
            // Move on in the queue and reset the opening counter.
            return new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Past the end of the queue, resetCounterToDelay falls back to the default
                    // delay of 5.
                    incQueueIndex();
                    resetCounterToDelay();
                    dialog.cancel();
                    dialogTrack(trackerAction, trackerLabel);
                }
            };

        } else if (action == GalteTorPopup.ACTION_DEFER) {
            // Take the delay before re-displaying popup.
            return new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The index is unchanged, so the same popup returns after its own delay.
                    resetCounterToDelay();
                    dialogTrack(trackerAction, trackerLabel);
                }
            };
        } else if (action == GalteTorPopup.ACTION_START_EXECUTOR) {
            return new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    incQueueIndex();
                    resetCounterToDelay();

                    dialogTrack(trackerAction, trackerLabel);
                    if (executor != null) {
                        // Any button other than positive or neutral runs doNegativeAction.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            executor.doPositiveAction(context);
                        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                            executor.doNeutralAction(context);
                        } else
                            executor.doNegativeAction(context);
                    }
                }
            };
        } else if (action == GalteTorPopup.ACTION_SHOW_NEXT) {
            return new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The counter is not reset and stays 0, so the recursive showPopup displays
                    // the next popup at once.
                    incQueueIndex();
                    dialogTrack(trackerAction, trackerLabel);
                    showPopup(context);
                }
            };
        } else if (action == GalteTorPopup.ACTION_SKIP_NEXT) {
            return new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Two steps pass over the following popup. The counter stays 0, so the popup
                    // after that can show on the next showPopup call.
                    incQueueIndex();
                    incQueueIndex();
                    dialogTrack(trackerAction, trackerLabel);
                    dialog.cancel();
                }
            };            
        } else {
            // Covers ACTION_NO_ACTION and any unknown value. It only closes the dialog and changes
            // no state.
            return new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
        }
    }

    private void dialogTrack(String action, String label) {
            // An event is sent only when the action or the label is set. A missing half is sent as
            // "", with category "Popup" and value 0.
            if ((action != null) || (label != null)) {
                if (action == null) action = "";
                if (label == null) label = "";
                mTracker.trackEvent("Popup", action, label, 0);
            }        
    }

    private void dialogTrackPage(String label) {
        if (label != null) {
            mTracker.trackPageView("/popup/" + label);
        }        
    }
    
    
    /** Remove the first popup in the queue */
    private void removePopup() {
        if (!mPopupQueue.isEmpty())
            mPopupQueue.remove(0);
    }
    
    /** Reset counter to the current popup's delay, or the default if there is none.*/
    private void resetCounterToDelay() {
        try {
            // Past the end of the queue this get throws, and the catch stores the default delay.
            GalteTorPopup currentPopup = mPopupQueue.get(mQueueIndex);
            setNextActionDownCounter(mContext, currentPopup.mNumOpeningsBeforeShow);
        } catch (Exception e) {
            setNextActionDownCounter(mContext, mInitialActionCount);
        }
    }

    /**
     * Add a popup to the queue.
     * 
     * @param popup
     * @return True if the queue changed.
     */
    public boolean addPopup(GalteTorPopup popup) {
        Log.d(TAG, "adding popup " + popup.mName);
        return mPopupQueue.add(popup);
    }

    /**
     * Add a list of popups to the queue.
     * 
     * @param popList
     * @return True if the queue changed.
     */
    public boolean addPopupList(List<GalteTorPopup> popList) {
        return mPopupQueue.addAll(popList);
    }

    /**
     * Insert a popup at the current position of the queue.
     * 
     * @param popup
     */
    public void addPopupToFront(GalteTorPopup popup) {
        // When the index equals the size, appending places the popup at the current position.
        // Either way it becomes the next popup shown.
        if (mQueueIndex >= mPopupQueue.size())
        	mPopupQueue.add(popup);
        else
        	mPopupQueue.add(mQueueIndex, popup);
            
            // Resets counter only if popup isn't one that will be skipped
        if (!isSkip(popup.mName)) {
            // Runs after the insert, so mQueueIndex now refers to the new popup and the counter
            // takes its delay.
            resetCounterToDelay();
        }
    }

    /**
     * Mark a popup type to be skipped by recording the name.
     * @param name
     */
    public void skipPopupByName(String name) {
    	if (name != null) {
    		SharedPreferences.Editor editor = (SharedPreferences.Editor) getPreferenceObject(mContext, true);
    		// Stored under "PopupSkip-" plus the name. A null name records nothing.
    		editor.putBoolean(kPopupSkipPrefix + name, true);
    		editor.commit();
    	}
    }

    /*
     * --------------------Popup queue settings and tracking------------------------------------------------
     */
	private void incQueueIndex() {
		// Saved immediately so the position survives restarts. There is no upper bound check, and
		// showPopup ignores indexes past the end.
		mQueueIndex++;
		saveQueueIndex();
	}
	
	private void saveQueueIndex() {
		SharedPreferences.Editor editor = (SharedPreferences.Editor) getPreferenceObject(mContext, true);
		editor.putInt(kPopupManagerQueueIndex, mQueueIndex);
		editor.commit();
	}
	
    private boolean isSkip(String name) {
        SharedPreferences settings = (SharedPreferences) getPreferenceObject(mContext, false);

        return settings.getBoolean(kPopupSkipPrefix + name, false);
    }
    
    /**
     * Reads the saved position in the queue.
     * @param context
     * @return The saved queue index, or 0 if none is stored.
     */
    private static int getQueueIndex(Context context) {
    	return ((SharedPreferences)getPreferenceObject(context, false)).getInt(kPopupManagerQueueIndex, 0);
    }

    /*
     * --------------------Counter settings and tracking------------------------------------------------
     */

    /**
     * Use this function to get the number of app opens left to show the next
     * popup.
     */
    public static int getNextActionDownCounter(Context context) {
        SharedPreferences settings = (SharedPreferences) getPreferenceObject(context, false);
        // If there is no preference value stored, return -1.
        return settings.getInt(kOpenCounter, -1);
    }

    /**
     * Use this function to set the number of app opens before the next popup
     * displays. The default counter used at the end of the popup queue is 5.
     */
    public static boolean setNextActionDownCounter(Context context, int value) {
        SharedPreferences.Editor editor = (SharedPreferences.Editor) getPreferenceObject(mContext, true);

        editor.putInt(kOpenCounter, value);
        return (editor.commit());
    }

    /**
     * Use this function to decrement the number of app opens OR to re-assign
     * the next popup to the queue.
     */
    private void decNextActionDownCounter() {
        SharedPreferences.Editor editor = (SharedPreferences.Editor) getPreferenceObject(mContext, true);
       
        SharedPreferences settings = (SharedPreferences) getPreferenceObject(mContext, false);
        int openCounter = settings.getInt(kOpenCounter, -1);

        // Counter rules: 0 stays 0, a positive value counts down by one, and a negative value is
        // seeded from the current popup's delay or 5. Seeding does not count as an opening.
        if (openCounter != 0) {
            if (openCounter > 0) {
                openCounter--;
                editor.putInt(kOpenCounter, openCounter);
                editor.commit();
            } else {
                // No counter stored yet: start from the current popup's delay.
                if (!mPopupQueue.isEmpty() && mQueueIndex < mPopupQueue.size()) {
                    editor.putInt(kOpenCounter, mPopupQueue.get(mQueueIndex).mNumOpeningsBeforeShow);
                } else {
                    editor.putInt(kOpenCounter, mInitialActionCount);
                }
                editor.commit();
            }
        }
    }

    
    /**
     * getPreferenceObject returns the preferences or their editor.
     * 
     * @param ctx
     * @param writeable
     *            : False is just for reading preference and true is for writing
     *            data to preference
     * @return SharedPreferences or SharedPreferences.Editor
     */
    private static Object getPreferenceObject(Context ctx, boolean writeable) {
        Object returnValue = null;

        if (!writeable) {
            returnValue = mContext.getSharedPreferences(PREFERENCEKEY, Context.MODE_PRIVATE);
        } else {
            returnValue = mContext.getSharedPreferences(PREFERENCEKEY, Context.MODE_PRIVATE).edit();
        }

        return returnValue;
    }

}
