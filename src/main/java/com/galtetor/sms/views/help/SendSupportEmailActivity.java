/*
 * A support form with a sender email and a problem description, submitted over HTTPS as a
 * URL-encoded POST. sendSupportRequest copies the fields into static strings and derives the
 * subject from the description. After validation it appends system specs, builds space-separated
 * tags and starts a SendSupportRequest task that reads those statics on a background thread. While
 * the request runs, back navigation and the send button are disabled. Success closes the screen;
 * failure re-enables the form for another try.
 */
package com.galtetor.sms.views.help;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galtetor.sms.R;
import com.galtetor.sms.utilities.Preferences;
import com.galtetor.sms.utilities.Utilities;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;

public class SendSupportEmailActivity extends Activity
{
	private static String TAG = "SendSupportEmailActivity";
	/**
	 * These statics carry form values from the UI thread to the background task; each send
	 * overwrites them.
	 */
	private static String FROM_EMAIL;
	private static String SUBJECT;
	private static String DESCRIPTION;
	private static Handler toastHandler;
	private static String ZENDESK_TAGS;
	private boolean isBackButtonActive = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.help_send_email);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Button backButton = (Button) findViewById(R.id.help_support_back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SendSupportEmailActivity.this.onBackPressed();
			}
		});
		// The prefill uses the stored server email, then a guessed address, then empty text. A
		// known address is shown in gray and turns black while focused.
		FROM_EMAIL = Preferences.getServerEmail(getApplicationContext());
		if (FROM_EMAIL == null)
			FROM_EMAIL = Utilities.getPossibleEmail(getApplicationContext());
		EditText et = (EditText) findViewById(R.id.help_from_field);

		if (FROM_EMAIL == null) {
			FROM_EMAIL = "";
		} else {
			et.setTextColor(getResources().getColor(R.color.gray_dark));
		}
		et.setText(FROM_EMAIL);
		et.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					((EditText) findViewById(R.id.help_from_field)).setTextColor(Color.BLACK);
				} else {
					((EditText) findViewById(R.id.help_from_field)).setTextColor(getResources().getColor(R.color.gray_dark));
				}
			}

		});
	}
	
	@Override
	public void onBackPressed(){
		if (isBackButtonActive)
			super.onBackPressed();
	}

	public void sendSupportRequest(View v)
	{

		// The subject is derived before validation because isFormFieldsValid also requires a
		// non-empty subject.
		getFormFields();
		// Required to create a subject to send
		
		if (DESCRIPTION != null) {
			// Set the subject of the email. Subject can be at most 50 chars
			int maxLength = 50;
			// Truncates to 50 characters: an 80-character description yields its first 50, a
			// 20-character one is used whole, and an empty one yields an empty subject that
			// validation rejects.
			if (DESCRIPTION.length() > maxLength)
				SUBJECT = DESCRIPTION.substring(0, maxLength);
			else
				SUBJECT = DESCRIPTION;
		} else
		{
			SUBJECT = "Examplesoft support request";
		}
		if (isFormFieldsValid())
		{
			// System specs are appended only after the subject is derived and validation passes,
			// so the subject holds only the user's text.
			DESCRIPTION += Utilities.getSystemSpecs(this);
			Hashtable<String, String> systemParams = Utilities.getSystemParams(this);
			
			// Tags are separated by spaces
			ZENDESK_TAGS = "";
			// Spaces become underscores because a space separates tags, e.g. device "my device"
			// gives "model:my_device".
			ZENDESK_TAGS += "model:" + Build.DEVICE.replace(' ', '_') + " ";
			ZENDESK_TAGS += "firmware:" + systemParams.get("firmware").replace(' ', '_') + " ";
			ZENDESK_TAGS += "app_version:" + systemParams.get("app_version").replace(' ', '_') + " ";
			ZENDESK_TAGS += "app_name:KeepSMS ";
			ZENDESK_TAGS += "os:android ";
			// A three-letter ISO code, e.g. "eng" for an English locale.
			String curLanguage = Locale.getDefault().getISO3Language();
			ZENDESK_TAGS += "device-language:" + curLanguage;
			// A fresh task is needed on each send because an AsyncTask instance can execute only
			// once.
			new SendSupportRequest().execute();

		}

	}

	public void hideKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden using the description field's window token, whichever view was
		// tapped.
		imm.hideSoftInputFromWindow(findViewById(R.id.help_problem_text).getWindowToken(), 0);
	}

	private void getFormFields()
	{
		FROM_EMAIL = ((EditText) findViewById(R.id.help_from_field)).getText().toString();
		DESCRIPTION = ((EditText) findViewById(R.id.help_problem_text)).getText().toString();

	}

	private boolean isFormFieldsValid()
	{
		boolean returnValue = false;
		
		// Each empty field's label turns red and each filled one gray; the subject has no label of
		// its own.
		if (DESCRIPTION.length() == 0 || SUBJECT.length() == 0 || FROM_EMAIL.length() == 0) {
			if (DESCRIPTION.length() == 0)
				((TextView) findViewById(R.id.help_problem_label)).setTextColor(Color.RED);
			else
				((TextView) findViewById(R.id.help_problem_label)).setTextColor(getResources().getColor(R.color.gray_dark));
			if (FROM_EMAIL.length() == 0)
				((TextView) findViewById(R.id.help_from_label)).setTextColor(Color.RED);
			else
				((TextView) findViewById(R.id.help_from_label)).setTextColor(getResources().getColor(R.color.gray_dark));
			Toast.makeText(this, "Please fill out all fields", Toast.LENGTH_SHORT).show();
		} else {
			((TextView) findViewById(R.id.help_from_label)).setTextColor(getResources().getColor(R.color.gray_dark));
			((TextView) findViewById(R.id.help_problem_label)).setTextColor(getResources().getColor(R.color.gray_dark));
			returnValue = true;
		}
		return returnValue;
	}

	private class SendSupportRequest extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Looked up when the task is constructed on the UI thread, then reused in both the pre-
		 * and post-execute steps.
		 */
		Button sendButton = (Button) findViewById(R.id.help_send_button);

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Blocks onBackPressed so the screen cannot be left mid-request; onPostExecute
			// restores it.
			isBackButtonActive = false;
			EditText description = ((EditText) findViewById(R.id.help_problem_text));
			description.setTextColor(getResources().getColor(R.color.gray_light));
			EditText mailAddress = (EditText) findViewById(R.id.help_from_field);
			mailAddress.setTextColor(getResources().getColor(R.color.gray_light));
			sendButton.setText(R.string.button_sending);
			sendButton.setClickable(false);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{

			HttpURLConnection connection = null;
			try {
				String host = "examplesoft.helpdesk.example";
				String path = "/requests/mobile_api/create.json";

				// Each value is URL-encoded as UTF-8, e.g. a space becomes "+" and "&" becomes
				// "%26", so the body is plain ASCII.
				String requestBody = "description=" + URLEncoder.encode(DESCRIPTION, "UTF-8");
				requestBody += "&email=" + URLEncoder.encode(FROM_EMAIL, "UTF-8");
				requestBody += "&subject=" + URLEncoder.encode(SUBJECT, "UTF-8");
				requestBody += "&set_tags=" + URLEncoder.encode(ZENDESK_TAGS, "UTF-8");

				String urlString = "https://" + host + path;
				URL url = new URL(urlString);

				Log.d(TAG, "Sending Request " + url.toExternalForm());
				Log.d(TAG, "Request Tags " + requestBody);

				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Since the encoded body is ASCII, its byte count equals its character count, and
				// writeBytes sends exactly that many bytes.
				connection.setRequestProperty("Content-Length", "" + Integer.toString(requestBody.getBytes().length));
				connection.addRequestProperty("X-Zendesk-Mobile-API", "1.0");
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);

				// Send request
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(requestBody);
				wr.flush();
				wr.close();

				// Get Response
				InputStream is = connection.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(is);
				BufferedReader bufferReader = new BufferedReader(inputStreamReader, 8192);
				String line;
				while ((line = bufferReader.readLine()) != null) {
					Log.d(TAG, line);
				}
				bufferReader.close();


			} catch (Exception e) {
				Log.e(TAG, "Error while, submit request", e);
				return false;
			} finally {
				// The connection is released on both success and failure.
				if (connection != null)
					connection.disconnect();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// Back navigation is re-enabled before either outcome is handled.
			isBackButtonActive = true;
			if (result) {
				Toast.makeText(getApplicationContext(), getString(R.string.help_support_send_success), Toast.LENGTH_LONG).show();
				finish();
			} else
			// Request was not sent successfully
			{
				Toast.makeText(getApplicationContext(), getString(R.string.help_support_send_fail), Toast.LENGTH_LONG).show();
				sendButton.setClickable(true);
				// On failure the button becomes clickable again and is relabeled, so the same form
				// can be resent.
				sendButton.setText("Send again");
				((EditText) findViewById(R.id.help_problem_text)).setTextColor(Color.BLACK);
				((EditText) findViewById(R.id.help_from_field)).setTextColor(getResources().getColor(R.color.gray_light));
			}

		}

	}
}
