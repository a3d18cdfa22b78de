/*
 * The Context and the custom variable's scope are ignored here, where the real tracker needs the
 * context to store hits and sends the scope with the variable.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics service's tracker, which no registry serves. It sends nothing: it
 * keeps what the app gives it (session, custom variables, page views, events, referrer) so that a
 * run can read it back. Hits tracked since the last dispatch are pending; dispatch moves them to
 * the dispatched list.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public String accountId;
	public int dispatchPeriod;
	public boolean sessionActive;
	public boolean debug;
	public String referrer;
	public final Map<Integer, String> customVars = new LinkedHashMap<Integer, String>();
	public final List<String> pending = new ArrayList<String>();
	public final List<String> dispatched = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		this.dispatchPeriod = dispatchPeriod;
		sessionActive = true;
	}

	public void startNewSession(String accountId, Context context) {
		startNewSession(accountId, -1, context);
	}

	public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
		customVars.put(index, name + "=" + value);
		return true;
	}

	public synchronized void trackPageView(String page) {
		pending.add("page " + page);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		pending.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized boolean dispatch() {
		dispatched.addAll(pending);
		pending.clear();
		return true;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public synchronized boolean setReferrer(String referrer) {
		this.referrer = referrer;
		return true;
	}

	public synchronized void stopSession() {
		sessionActive = false;
	}
}
