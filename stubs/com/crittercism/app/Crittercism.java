/*
 * The context passed to initialize is ignored, whereas the real SDK uses it.
 */
package com.crittercism.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the crash-reporting service's SDK, which no registry serves. It reports nothing:
 * it keeps the app id it was started with and the breadcrumbs left since, so a run can read them.
 */
public class Crittercism {
	public static String appId;
	public static final List<String> breadcrumbs = new ArrayList<String>();

	public static synchronized void initialize(Context context, String appId) {
		Crittercism.appId = appId;
	}

	public static synchronized void leaveBreadcrumb(String breadcrumb) {
		breadcrumbs.add(breadcrumb);
	}
}
