package com.galtetor.android.sdk.popupmanager;

import android.content.Context;

/**
 * Adds a isReady method (that returns boolean) for controlling execution at runtime.
 * 
 */
public interface ConditionalPopupExecutor extends PopupExecutor {
    /**
     * This returns boolean so that a popup can be configured externally to {PopupManager}
     * whether to show it or not.
     * @param context Context for checking the show conditions.
     * @return True if the popup may be shown now.
     */
    boolean isReady(Context context);
}
