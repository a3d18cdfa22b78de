/*
 * Lets the user register an email address, or skip with the no-thanks link, and then either opens
 * ThreadViewActivity or just closes. The "settings" extra decides this: settings sets it, so both
 * paths then return to the settings screen. onCreate pre-fills the address field.
 * SubmitRegistration saves the address in preferences, shows a progress dialog and starts
 * API.registerEmail. registrationComplete later dismisses that dialog and reports the result, so
 * it depends on SubmitRegistration having run first.
 */
package com.galtetor.sms.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.galtetor.sms.R;
import com.galtetor.sms.api.API;
import com.galtetor.sms.utilities.Preferences;
import com.galtetor.sms.utilities.Utilities;
import com.galtetor.sms.views.sms.ThreadViewActivity;

public class RegistrationActivity extends Activity
{
	/**
	 * Stays null if the layout fails to inflate in onCreate.
	 */
	private EditText mEmail = null;
	/**
	 * Created only in SubmitRegistration; registrationComplete cancels it without a null check.
	 */
	private ProgressDialog mDialog = null;

	/**
	 * Called once email registration completes
	 * 
	 * @param success
	 *            true is registration successful
	 */
	public void registrationComplete(boolean success) {
		// A failed registration leaves the activity open after the toast, so the user can correct
		// the address and submit again.
		mDialog.cancel();
		Toast.makeText(this, getString(success ? R.string.registration_success : R.string.registration_failure),
				Toast.LENGTH_LONG).show();
		if (success) {
			if (!getIntent().hasExtra("settings")) {
				Intent i = new Intent(this, ThreadViewActivity.class);
				startActivity(i);
			}
			finish();
		}
	}

	public void SubmitRegistration(View v)
	{
		String email = mEmail.getText().toString();
		// The address is stored before the call because registerEmail receives only this activity,
		// not the text.
		Preferences.setEmailForSending(this, email);
		mDialog = ProgressDialog.show(this, getString(R.string.working), getString(R.string.registering), true);
		API.registerEmail(this);
		GoogleAnalyticsTracker.getInstance().trackEvent("Registration", "register", "submit", 0);
	}

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		// If inflation throws, the error is shown as a toast and the rest of setup is skipped.
		try {
			setContentView(R.layout.registration);

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
			return;
		}

		GoogleAnalyticsTracker.getInstance().trackPageView("/RegistrationActivity");
		GoogleAnalyticsTracker.getInstance().trackEvent("Registration", "open", "", 0);

		// Marked as shown on open, so declining still counts.
		Preferences.setShownRegistration(this, true);

		mEmail = (EditText) findViewById(R.id.registration_email);

		TextView noThanks = (TextView) findViewById(R.id.noThanks);
		noThanks.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				GoogleAnalyticsTracker.getInstance().trackEvent("Registration", "register", "cancel", 0);

				// As after registering: from settings, just finish and return there.
				if (!getIntent().hasExtra("settings")) {
					Intent i = new Intent(RegistrationActivity.this, ThreadViewActivity.class);
					startActivity(i);
				}
				finish();
			}
		});
		String possibleEmail = Utilities.getPossibleEmail(this);
		if (possibleEmail == null) {
			possibleEmail = "";
		}

		mEmail.setText(possibleEmail);
		mEmail.setSelection(possibleEmail.length());
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

}
