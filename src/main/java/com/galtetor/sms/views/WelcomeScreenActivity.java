/*
 * Shows the welcome layout and logs a page view through the application's tracker. The
 * finish(View) click handler records the welcome as shown, opens PasswordActivity with the
 * "Oldsession" extra, then closes this screen.
 */
package com.galtetor.sms.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galtetor.sms.GalteTorApplication;
import com.galtetor.sms.PasswordActivity;
import com.galtetor.sms.R;
import com.galtetor.sms.utilities.Preferences;

public class WelcomeScreenActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GalteTorApplication application = (GalteTorApplication) getApplication();

		setContentView(R.layout.welcome_screen);
		application.mTracker.trackPageView("/WelcomeScreenActivity");

	}

	public void finish(View v)
	{
		Preferences.setShownWelcome(this);
		Intent i = new Intent(this, PasswordActivity.class);
		i.putExtra("Oldsession", true);
		startActivity(i);
		// Calls Activity's own no-argument finish(), not this overload.
		finish();
	}

}
