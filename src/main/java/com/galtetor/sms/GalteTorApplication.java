/*
 * Builds the app-wide objects once in onCreate and keeps a static reference, so code without a
 * Context can still reach the application through getContext. The popup queue is filled here in
 * order: first a tell-a-friend popup after three openings, then the rating popups after five.
 */
package com.galtetor.sms;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galtetor.android.sdk.broadcastreceiver.ScreenReceiver;
import com.galtetor.android.sdk.popupmanager.PopupManager;
import com.galtetor.android.sdk.popupmanager.StandardPopupLists;
import com.galtetor.sms.utilities.Database;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * The application object that every screen and receiver reaches through getApplicationContext():
 * it holds the hidden-message database, the tracker and the popup queue.
 */
public class GalteTorApplication extends Application {

	private static final String DATABASE_NAME = "hidden_sms.db";
	private static final int DATABASE_VERSION = 1;
	private static final int TELL_FRIEND_OPENINGS = 3;
	private static final int RATING_OPENINGS = 5;

	/**
	 * Null until onCreate runs, so getContext returns null if it is called before the application
	 * is created.
	 */
	private static GalteTorApplication sInstance;

	public Database mDatabase;
	public GoogleAnalyticsTracker mTracker;
	public PopupManager mPopupManager;

	public static Context getContext() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		mDatabase = new Database(this, DATABASE_NAME, null, DATABASE_VERSION);
		mTracker = GoogleAnalyticsTracker.getInstance();
		mPopupManager = new PopupManager(this, mTracker);
		ScreenReceiver.registerScreenReceiver(this);

		// A view intent on sms: with an sms_body extra opens a messaging app with the invite text
		// filled in; the tell-a-friend popup starts it on a positive press.
		Intent invite = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		invite.putExtra("sms_body", getString(R.string.sms_invite_msg_body));
		mPopupManager.addPopup(StandardPopupLists.getTellFriendPopup(this, TELL_FRIEND_OPENINGS, invite, "tellFriend"));
		// The rating popups point at this package's own store page.
		mPopupManager.addPopupList(StandardPopupLists.getRatingPopups(this, RATING_OPENINGS,
				"market://details?id=" + getPackageName()));
	}
}
