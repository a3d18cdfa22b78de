package com.galtetor.android.sdk.popupmanager;

import android.content.Context;

/**
 * This interface is for a set of basic actions that will be called when the
 * user selects a popup action.
 * 
 */
public interface PopupExecutor {
    /**
     * @param context
     *            Context.
     */    
    void doNegativeAction(Context context);

    /**
     * @param context
     *            Context.
     */    
    void doNeutralAction(Context context);

    /**
     * @param context
     *            Context.
     */    
    void doPositiveAction(Context context);
}
