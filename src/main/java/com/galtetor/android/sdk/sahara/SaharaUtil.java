/*
 * Builds the starting URI for every Sahara request: the HTTPS scheme, the given authority, and the
 * API version parameter.
 */
package com.galtetor.android.sdk.sahara;

import android.net.Uri;

import com.galtetor.android.sdk.sahara.constants.Constants;
import com.galtetor.android.sdk.sahara.constants.EndpointConstants;
import com.galtetor.android.sdk.sahara.constants.ProtocolConstants;

public class SaharaUtil implements ProtocolConstants, EndpointConstants,
		Constants {
	private static final String TAG = "SaharaUtil";
	private static final boolean DEBUG = false;
	
	/**
	 * Returns a new builder on every call, so each caller's path and parameters stay separate.
	 */
	public static Uri.Builder getServerUriBuilder(String serverUri) {
		return new Uri.Builder().scheme(SaharaUtil.SCHEME).authority(serverUri)
				.appendQueryParameter(KS_MESSAGE_VERSION, KS_API_VERSION);
	}
}
