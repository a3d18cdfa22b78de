/*
 * Shows the hidden message threads from the app's database, but only while the app counts as
 * unlocked: every onResume checks ScreenReceiver and either hands off to the PIN screen or
 * rebuilds the list. Each row shows the sender's contact name, looked up lazily and cached, with
 * the newest body and its date. A tap opens ConversationViewActivity for a private thread, and the
 * menu leads to settings and support mail.
 */
package com.galtetor.sms.views.sms;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.galtetor.android.sdk.broadcastreceiver.ScreenReceiver;
import com.galtetor.sms.GalteTorApplication;
import com.galtetor.sms.R;
import com.galtetor.sms.utilities.Utilities;
import com.galtetor.sms.views.SettingsActivity;
import com.galtetor.sms.views.help.SendSupportEmailActivity;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The list of hidden conversations, one row per thread with its newest message. A tap opens the
 * thread; the hide button opens the phone's inbox to hide more.
 */
public class ThreadViewActivity extends ListActivity {
	/**
	 * The application object, set in onCreate; it owns the database and the popup manager used
	 * here.
	 */
	GalteTorApplication mSharedDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_thread_view);
		mSharedDelegate = (GalteTorApplication) getApplicationContext();

		// Set by PasswordActivity when the app was just unlocked: a queued popup that is due shows
		// now.
		if (getIntent().getBooleanExtra("app_opened", false)) {
			mSharedDelegate.mPopupManager.showPopup(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Nothing is loaded on this path; the list is built on the next onResume after unlocking.
		if (!ScreenReceiver.wasScreenOn()) {
			// the screen was off, so ask for the password again
			Utilities.showPasswordActivity(this);
		} else {
			Cursor threads = mSharedDelegate.mDatabase.allHiddenThreads(this);
			// startManagingCursor ties the cursor to the activity's lifecycle: it is deactivated
			// on stop, requeried on restart and closed on destroy, so this code never closes it
			// itself.
			startManagingCursor(threads);
			// Rows are bound again on every scroll; each address is looked up in the contacts once
			// per visit of the list.
			final Map<String, String> names = new HashMap<String, String>();
			// A new adapter and a fresh name map are made on every resume, so contact changes made
			// while the user was away show up when they return.
			setListAdapter(new ResourceCursorAdapter(this, R.layout.sms_conversation_item, threads) {
				@Override
				public void bindView(View row, Context context, Cursor cursor) {
					String address = cursor.getString(cursor.getColumnIndex("address"));
					if (!names.containsKey(address)) {
						names.put(address, getContactName(address));
					}
					((TextView) row.findViewById(R.id.thread_from)).setText(names.get(address));
					((TextView) row.findViewById(R.id.thread_body)).setText(cursor.getString(cursor.getColumnIndex("body")));
					Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
					((TextView) row.findViewById(R.id.thread_date)).setText(date.toLocaleString());
				}
			});
			// The page view is tracked only when the list is actually shown, not when the PIN
			// screen takes over.
			GoogleAnalyticsTracker.getInstance().trackPageView("/ThreadViewActivity");
		}
	}

	/**
	 * The contact's name for the address, or the address itself when no contact matches.
	 */
	private String getContactName(String address) {
		if (address == null) {
			// A null address shows as none and never reaches the contacts query.
			return "none";
		}
		// PhoneLookup matches the number against contacts' phone numbers, and Uri.encode keeps
		// characters such as + or # from breaking the path.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
		Cursor c = getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		String name = address;
		if (c != null) {
			// With several matching contacts the first row's name is used; with no match, or a
			// null cursor, the address itself is returned.
			if (c.moveToFirst()) {
				name = c.getString(0);
			}
			c.close();
		}
		return name;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter's ids are the private thread ids (allHiddenThreads exposes thread_id as _id).
		Intent i = new Intent(this, ConversationViewActivity.class);
		i.putExtra("thread_id", id);
		// isPublic false marks the thread as one of the hidden threads, as opposed to the inbox
		// threads reached through openPublicThreadView.
		i.putExtra("isPublic", false);
		startActivity(i);
	}

	/**
	 * Takes a View so it can serve as a button's onClick handler from the layout; the view itself
	 * is not used.
	 */
	public void openPublicThreadView(View v) {
		startActivity(new Intent(this, PublicThreadViewActivity.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.thread_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.send_feedback:
			startActivity(new Intent(this, SendSupportEmailActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
