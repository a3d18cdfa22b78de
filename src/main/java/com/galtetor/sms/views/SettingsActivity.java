/*
 * Builds the settings screen in code rather than from XML. It has a single category holding a
 * change-password entry (opens PasswordActivity with isResetting), a register entry (opens
 * RegistrationActivity with the "settings" extra), a custom-notification checkbox, an edit-message
 * entry that exists only while that checkbox is on, and a vibrate checkbox. Both checkboxes report
 * to onPreferenceChange, which writes the new value through Preferences. Toggling custom
 * notification rebuilds the whole hierarchy so the edit entry appears or disappears. onResume
 * sends the user to the password screen when the screen was off.
 */
package com.galtetor.sms.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.galtetor.sms.PasswordActivity;
import com.galtetor.sms.R;
import com.galtetor.android.sdk.broadcastreceiver.ScreenReceiver;
import com.galtetor.sms.utilities.Preferences;
import com.galtetor.sms.utilities.Utilities;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	@SuppressWarnings("unused")
	private static final String TAG = "SettingsActivity";
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;

	public static final String PREFS_NAME = "PrefsFile";

	private static final String HIDE_PASSWORD = "hide_password";
	private static final String ENABLE_CUSTOM_NOTIFICATION = "notification-message";
	private static final String TOGGLE_VIBRATE = "private_cam";

	/**
	 * Edit entry whose summary shows the stored message; it is recreated on every rebuild.
	 */
	private PreferenceScreen mCustomNotificationPref;
	PreferenceScreen mPrefScreen;
	/**
	 * Set by the checkbox toggle and by a confirmed edit dialog.
	 */
	private boolean mIsCustomNotification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mPrefScreen = createPreferenceHierarchy();
		setPreferenceScreen(mPrefScreen);

	}

	/**
	 * Every call creates fresh preference objects and initial states read from Preferences, so it
	 * can be called again to refresh the screen.
	 */
	private PreferenceScreen createPreferenceHierarchy()
	{
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle(R.string.setting_menu);
		root.addPreference(inlinePrefCat);

		Intent changePassword = new Intent(this, PasswordActivity.class);
		changePassword.putExtra("isResetting", true);

		PreferenceScreen launchPref = getPreferenceManager().createPreferenceScreen(this);
		launchPref.setIntent(changePassword);
		launchPref.setTitle(R.string.setting_change_pwd);
		inlinePrefCat.addPreference(launchPref);

		Intent registerWithServer = new Intent(this, RegistrationActivity.class);
		registerWithServer.putExtra("settings", true);

		PreferenceScreen registerIntent = getPreferenceManager().createPreferenceScreen(this);
		registerIntent.setIntent(registerWithServer);
		registerIntent.setTitle(R.string.enable_pin_reminder);
		registerIntent.setSummary(R.string.setting_register_description);
		inlinePrefCat.addPreference(registerIntent);

		CheckBoxPreference toggleCustomNotification = new CheckBoxPreference(this);
		toggleCustomNotification.setKey(ENABLE_CUSTOM_NOTIFICATION);
		toggleCustomNotification.setTitle("Set custom notification");
		toggleCustomNotification.setChecked(Preferences.isCustomNotificationSet(this));

		inlinePrefCat.addPreference(toggleCustomNotification);
		toggleCustomNotification.setOnPreferenceChangeListener(this);

		mCustomNotificationPref = getPreferenceManager().createPreferenceScreen(this);

		mCustomNotificationPref.setTitle("Edit notification:");
		// The summary shows the current message without opening the dialog.
		mCustomNotificationPref.setSummary(Preferences.getMessageNotification(this));
		mCustomNotificationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				showCustomNotificationDialog();
				// Returns false, reporting the click as not handled by this listener.
				return false;
			}
		});
		// Re-evaluated on each rebuild, which is how toggling the checkbox shows or hides this
		// entry.
		if (Preferences.isCustomNotificationSet(this))
			inlinePrefCat.addPreference(mCustomNotificationPref);
		else
			inlinePrefCat.removePreference(mCustomNotificationPref);

		CheckBoxPreference vibratePref = new CheckBoxPreference(this);
		vibratePref.setKey(TOGGLE_VIBRATE);
		vibratePref.setTitle(R.string.setting_toggle_vibrate);
		vibratePref.setSummary(R.string.setting_toggle_vibrate_description);
		vibratePref.setChecked(Preferences.isVibrateSet(this));
		inlinePrefCat.addPreference(vibratePref);
		// The same listener handles every checkbox and tells them apart by key.
		vibratePref.setOnPreferenceChangeListener(this);

		return root;
	}

	private void showCustomNotificationDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Set custom notification");

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(Preferences.getMessageNotification(this));
		// Places the cursor after the existing text, e.g. index 7 for "Hi mom!".
		input.setSelection(input.getText().toString().length());
		alert.setView(input);

		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String message = input.getText().toString();
				Preferences.setMessageNotification(SettingsActivity.this, message);
				mIsCustomNotification = true;
				// Updating the summary directly avoids rebuilding the screen after an edit.
				mCustomNotificationPref.setSummary(message);

			}
		});

		// A null listener means Cancel only dismisses, leaving the stored message unchanged.
		alert.setNegativeButton(getResources().getString(R.string.cancel), null);
		AlertDialog dialog = alert.create();
		// Opens the soft keyboard together with the dialog so the user can type immediately.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// This callback runs before the checkbox stores its new state, so isChecked() still
		// returns the old value and its negation is the new one. For example, tapping an unchecked
		// box reads false and saves true. Returning true accepts the change.
		if (preference.getKey().equals(HIDE_PASSWORD))
		{
			CheckBoxPreference checkBox = (CheckBoxPreference) preference;
			Preferences.setPromptPasswordWhenHiding(this, !checkBox.isChecked());
		} else if (preference.getKey().equals(TOGGLE_VIBRATE))
		{
			CheckBoxPreference checkBox = (CheckBoxPreference) preference;
			Preferences.setVibrate(this, !checkBox.isChecked());
		} else if (preference.getKey().equals(ENABLE_CUSTOM_NOTIFICATION))
		{
			CheckBoxPreference checkBox = (CheckBoxPreference) preference;
			mIsCustomNotification = !checkBox.isChecked();
			Preferences.setIsCustomNotification(this, mIsCustomNotification);
			// The new state is set explicitly before the rebuild reads it back through
			// Preferences.
			checkBox.setChecked(mIsCustomNotification);
			String notificationMessage;
			if (mIsCustomNotification)
				notificationMessage = "on";
			else
				notificationMessage = "off";

			GoogleAnalyticsTracker.getInstance().trackEvent("Custom Notification", "toggle", notificationMessage, 1);

			// Rebuild the screen so the edit entry is shown or hidden
			mPrefScreen = createPreferenceHierarchy();
			setPreferenceScreen(mPrefScreen);

		}
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The page view is logged only when no password prompt is shown.
		if (!ScreenReceiver.wasScreenOn())
		{
			// Screen was off: ask for the password again
			Utilities.showPasswordActivity(this);
		} else
			GoogleAnalyticsTracker.getInstance().trackPageView("/SettingsActivity");
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

}
