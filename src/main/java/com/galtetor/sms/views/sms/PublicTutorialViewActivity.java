/*
 * Shows the hiding tutorial and stores 2 as the first-hidden counter, which stops
 * PublicThreadViewActivity from launching it again. finishThis closes the screen.
 */
package com.galtetor.sms.views.sms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.galtetor.sms.R;
import com.galtetor.sms.utilities.Preferences;

public class PublicTutorialViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	 
		setContentView(R.layout.sms_public_tutorial_view);
		Preferences.setFirstSmsHiddenCtr(this, 2);
		GoogleAnalyticsTracker.getInstance().trackPageView("/PublicTutorialViewActivity");
	}
	
	public void finishThis(View v) {
		this.finish();
	}
}
