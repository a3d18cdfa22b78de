/*
 * Thin wrappers over Android services for the SDK: a private SharedPreferences file by name, a
 * check for an active connected network, and the app's versionName from the package manager.
 */
package com.galtetor.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small helpers shared by the SDK's managers.
 */
public class Util {

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The caller must still apply or commit this editor; nothing written through it is saved until
     * then.
     */
    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context, String name) {
        return getSharedPreferences(context, name).edit();
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is up, for example in airplane mode,
        // and that reads as not connected.
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The app's versionName, or null when it can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
