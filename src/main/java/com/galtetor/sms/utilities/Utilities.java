/*
 * Static helpers for the app's screens: debug logging, starting error tracking, a guess at the
 * user's email, relocking through the PIN screen, and device details for support mail built from
 * getSystemParams.
 */
package com.galtetor.sms.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;

import com.crittercism.app.Crittercism;
import com.galtetor.android.sdk.Util;
import com.galtetor.android.sdk.broadcastreceiver.ScreenReceiver;
import com.galtetor.sms.PasswordActivity;

import java.util.Hashtable;
import java.util.Locale;

public class Utilities {

	private static final String CRITTERCISM_APP_ID = "CRITTERCISM_APP_ID";

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void startErrorTracking(Context context) {
		Crittercism.initialize(context, CRITTERCISM_APP_ID);
	}

	/**
	 * The first account name on the device that is an email address, or null when there is none.
	 */
	public static String getPossibleEmail(Context context) {
		// Accounts are checked in the order AccountManager returns them, so when several match,
		// the first one wins.
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				return account.name;
			}
		}
		return null;
	}

	/**
	 * Locks the app again after the screen went off: the PIN screen opens and the screen counts as
	 * on from here.
	 */
	public static void showPasswordActivity(Activity activity) {
		// Marking the screen as on before starting PasswordActivity stops
		// ThreadViewActivity.onResume, which checks wasScreenOn, from sending the user to the PIN
		// screen again when they come back.
		ScreenReceiver.setScreenOn();
		activity.startActivity(new Intent(activity, PasswordActivity.class));
	}

	/**
	 * The device details appended to a support request.
	 */
	public static String getSystemSpecs(Context context) {
		Hashtable<String, String> params = getSystemParams(context);
		// getISO3Language gives a three-letter code such as eng. Firmware and app_version come
		// from getSystemParams, so an unreadable version prints as none.
		return "\n\n--- Device ---" +
				"\nmodel: " + Build.MODEL +
				"\nmanufacturer: " + Build.MANUFACTURER +
				"\nfirmware: " + params.get("firmware") +
				"\napp_version: " + params.get("app_version") +
				"\nlanguage: " + Locale.getDefault().getISO3Language();
	}

	public static Hashtable<String, String> getSystemParams(Context context) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("firmware", Build.VERSION.RELEASE);
		String version = Util.getAppVersion(context);
		// Hashtable rejects null values with a NullPointerException, so a missing version is
		// stored as none.
		params.put("app_version", version == null ? "none" : version);
		return params;
	}
}
