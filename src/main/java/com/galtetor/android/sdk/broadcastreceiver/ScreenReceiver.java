/*
 * Tracks in one static, process-wide flag whether the screen has gone off: a registered receiver
 * clears the flag on the screen-off broadcast, and callers read it or set it either way by hand.
 */
package com.galtetor.android.sdk.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ScreenReceiver extends BroadcastReceiver {

    /**
     * Starts true and becomes false only through onReceive or setScreenOff, so it reads true until
     * a screen-off is seen.
     */
    private static boolean wasScreenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            wasScreenOn = false;
        }
    }

    public static boolean wasScreenOn() {
        return wasScreenOn;
    }

    public static void setScreenOn() {
        wasScreenOn = true;
    }

    public static void setScreenOff() {
        wasScreenOn = false;
    }

    public static void registerScreenReceiver(final Context ctx) {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        final BroadcastReceiver screenRec = new ScreenReceiver();
        // Each call registers a new instance and filters only screen-off, so the flag goes back to
        // true only through setScreenOn.
        ctx.registerReceiver(screenRec, filter);
    }

}
