package com.galtetor.android.sdk.popupmanager;

import android.content.Context;
import android.content.Intent;

/**
 * Hold information about a popup dialog.
 * 
 */
public class GalteTorPopup {
    /**
     * -1: No Action. The button only dismisses the dialog.
     */
    public static int   ACTION_NO_ACTION      = -1;
    /**
     * 0: Acknowledges this popup and shows the next one in the queue.
     */
    public static int   ACTION_SHOW_NEXT      = 0;
    /**
     * 1: Defers showing of popup by resetting the open counter.
     */
    public static int   ACTION_DEFER          = 1;
    /**
     * 2: Acknowledges this popup and dismisses it.
     */
    public static int   ACTION_CANCEL         = 2;
    /**
     * 3: Starts the executor action for the selected button.
     */
    public static int   ACTION_START_EXECUTOR = 3;
    /**
     * 4: Acknowledges both this popup and the next.
     */
    public static int   ACTION_SKIP_NEXT      = 4;
    /**
     * 5: Acknowledges this popup. Use only for standard one button
     * popups.
     */
    public static int   ACTION_OK_ACTION      = 5;

    /**
     * 0: Positive Button
     */
    public static int   POSITIVE              = 0;
    /**
     * 1: Neutral Button
     */
    public static int   NEUTRAL               = 1;
    /**
     * 2: Negative Button
     */
    public static int   NEGATIVE              = 2;

    /**
     * -1: Show popup during any phase of period
     */
    public static int   SHOW_IMMEDIATELY      = -1;

    public Intent       mPositiveIntent, mNeutralIntent, mNegativeIntent;
    public String       mTitle, mMessage;
    public int          mPositiveAction, mNegativeAction, mNeutralAction;
    public String       mPositiveLabel, mNegativeLabel, mNeutralLabel;
    public String       mTrackingLabel, mTrackingActionPositive, mTrackingActionNeutral, mTrackingActionNegative;
    /**
     * Number of countAppOpened calls before this popup can show, once it is current. With 3, the
     * first call after a reset stores 3 and three more calls bring the counter to 0. With 0, the
     * next showPopup displays it.
     */
    public int          mNumOpeningsBeforeShow;
    public PopupExecutor                    mExecutor;
    /**
     * Name under which the popup is recorded as skipped in preferences. Without a name it can
     * never be marked skipped.
     */
    public String mName;
    public boolean mTrackPageView = false;
    
    /**
     * Setting mShowOnlyOnce will prevent a popup from showing again once displayed.
     */
    public boolean mShowOnlyOnce  = false;

    public boolean             hasPositiveButton,
            hasNeutralButton, hasNegativeButton;

    /**
     * Full constructor.
     * 
     * @param positiveAction
     *            One of the ACTION_* constants, e.g. ACTION_SKIP_NEXT = positive
     *            action will skip next popup; ACTION_OK_ACTION = positive action
     *            will simply acknowledge popup; ACTION_START_EXECUTOR = positive
     *            action will start the executor (if not null)
     */
    public GalteTorPopup(int delayBeforeShow, String inTitle, String inMessage, String inPositiveLabel, String inNeutralLabel,
            String inNegativeLabel, int positiveAction, int neutralAction, int negativeAction, PopupExecutor executor,
            String trackingLabel, String positiveTrackingAction,
            String neutralTrackingAction, String negativeTrackingAction,
            String inName, boolean trackPageView, boolean showOnlyOnce) {
        mNumOpeningsBeforeShow = delayBeforeShow;
        // A null title or message becomes "", so the dialog setters always get a string.
        if (inTitle != null) 
            mTitle = inTitle; 
        else 
            mTitle = "";
        if (inMessage != null) 
            mMessage = inMessage; 
        else 
            mMessage = "";
        // Labels stay null on purpose. PopupManager adds no button for a null label.
        mPositiveLabel = inPositiveLabel; 
        mNeutralLabel = inNeutralLabel; 
        mNegativeLabel = inNegativeLabel;
        mPositiveAction = positiveAction;
        mNeutralAction = neutralAction;
        mNegativeAction = negativeAction;
        mExecutor = executor;
        mTrackingLabel = trackingLabel;
        mTrackingActionPositive = positiveTrackingAction;
        mTrackingActionNeutral = neutralTrackingAction;
        mTrackingActionNegative = negativeTrackingAction;
        mName = inName;
        mTrackPageView = trackPageView;
        mShowOnlyOnce = showOnlyOnce;
    }

    /**
     * Constructor for simple OK/cancel popup.
     */
    public GalteTorPopup(Context context, String title, String message) {
        // OK acknowledges the popup and Cancel only dismisses it. Clicks are tracked with the OK
        // label as the action and no tracking label.
        this(0, title, message,
                context.getString(android.R.string.ok), null, context.getString(android.R.string.cancel),
                ACTION_OK_ACTION, ACTION_NO_ACTION, ACTION_NO_ACTION,
                null, null, context.getString(android.R.string.ok), null, null, null, false, false);
    }

    /**
     * Constructor for simple popup with exec operation.
     */
    public GalteTorPopup(Context context, String title, String message, String trackingLabel, String name, PopupExecutor executor) {
        // Positive and negative both use ACTION_START_EXECUTOR. The listener then calls
        // doPositiveAction or doNegativeAction depending on which button was pressed.
        this(0, title, message, context.getString(android.R.string.ok), null, context.getString(android.R.string.cancel),
                ACTION_START_EXECUTOR, ACTION_NO_ACTION, ACTION_START_EXECUTOR,
                executor, trackingLabel, context.getString(android.R.string.ok), null, context.getString(android.R.string.cancel), name, false, false);
    }
    
    private void setLabel(String memberString, String inputString, boolean hasButton) {
    }

    /**
     * An executor that is not a ConditionalPopupExecutor never blocks display, so this returns
     * true. A ConditionalPopupExecutor checks its show conditions with the given context.
     */
    public boolean isReady(Context context) {
        if (mExecutor instanceof ConditionalPopupExecutor) 
            return ((ConditionalPopupExecutor)mExecutor).isReady(context);
        else
            return true;
    }
}
