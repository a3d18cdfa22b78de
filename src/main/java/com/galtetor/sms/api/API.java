/*
 * Moves a cached email and a stored PIN into their final preference slots and tells the
 * registration screen whether that worked; a second, private method rewrites the server PIN under
 * null checks.
 */
package com.galtetor.sms.api;

import android.content.Context;

import com.galtetor.sms.utilities.Preferences;
import com.galtetor.sms.views.RegistrationActivity;

public class API {
	@SuppressWarnings("unused")
	private static final String TAG = "API";

	/**
	 * Both the cached email and the final PIN must be present; only then is the email promoted,
	 * its cache entry cleared, the PIN copied to the server slot and success reported, otherwise
	 * preferences stay untouched and failure is reported.
	 */
	public static void registerEmail(RegistrationActivity ctx) {
		String email = Preferences.getCachedEmail(ctx);

		String pin = Preferences.getFinalPIN(ctx);

		if (!(email == null) && !(pin == null)) {
			Preferences.setFinalEmail(ctx, email);
			Preferences.clearEmailFromCache(ctx);

			Preferences.setServerPIN(ctx, pin);
			ctx.registrationComplete(true);
		} else {
			ctx.registrationComplete(false);
		}
	}

	@SuppressWarnings("unused")
	private static void updatePIN(Context ctx, String access_token) {
		String email = Preferences.getServerEmail(ctx);
		String existingPIN = Preferences.getServerPIN(ctx);

		// access_token is only checked for null here, never otherwise used.
		if (!(email == null) && !(existingPIN == null)
				&& !(access_token == null)) {
			Preferences.setServerPIN(ctx, existingPIN);
		}
	}

}
