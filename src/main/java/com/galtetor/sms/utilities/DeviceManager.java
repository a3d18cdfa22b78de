/*
 * Stores a context and a list of device model strings, neither of which this class reads.
 */
package com.galtetor.sms.utilities;

import android.content.Context;

public class DeviceManager {

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "DeviceManager";	
	@SuppressWarnings("unused")
	private Context mContext;

	public DeviceManager(Context ctx) {
		mContext = ctx;
		
	}

	@SuppressWarnings("unused")
	private String[] mGalaxyS3Models = {
		"GT-I9300",
        "SGH-T999",
		"SPH-L710",
		"SCH-I535",
		"SAMSUNG-SGH-I747",
    	"GT-S7562"
    	};

}
