/*
 * Shared values: the API version sent with every request, and the preference file and key that
 * hold the token.
 */
package com.galtetor.android.sdk.sahara.constants;

public interface Constants {
	// API version of the server this library uses
	public static final String KS_API_VERSION = "1.0";
	public static final String PREFERENCE_KEY = "com.galtetor.sharedPrefs.sahara";
	public static final String TOKEN = "com.galtetor.user.token";
}
