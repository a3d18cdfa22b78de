/*
 * Gates the app behind a numeric PIN. onCreate reads the "isResetting" and "isHiding" extras and
 * sets the header. onResume loads remote config, starts analytics and sends first starts to the
 * welcome screen. Keypad buttons feed digits into the PIN field through handleInput, and
 * handleNext either checks the entry against the saved final PIN or runs a choose-then-confirm
 * flow that keeps a temporary PIN in Preferences before saving the final one. A good entry goes
 * through entryConfirmed to registration or the message list, and a long press on the logo starts
 * the lost-PIN path that mails the saved PIN from a background task.
 */
package com.galtetor.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.galtetor.sms.subviews.CustomEditText;
import com.galtetor.sms.utilities.DynamicConfigManager;
import com.galtetor.sms.utilities.Preferences;
import com.galtetor.sms.utilities.StringUtilities;
import com.galtetor.sms.utilities.Utilities;
import com.galtetor.sms.views.RegistrationActivity;
import com.galtetor.sms.views.WelcomeScreenActivity;
import com.galtetor.sms.views.sms.ThreadViewActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends Activity {

	private static final String TAG = "PasswordActivity";
	private static final boolean DEBUG = false;
	private EditText mPINField = null;
	private TextView mTextField;
	/**
	 * Read from the "isHiding" extra only when the activity is not resetting; otherwise it stays
	 * false.
	 */
	private boolean mIsHiding = false;
	/**
	 * True when launched with the "isResetting" extra; handleNext then asks for a new PIN twice
	 * even if a final PIN exists, and initiateLostPIN does nothing.
	 */
	private boolean mIsResetting = false;
	
	/**
	 * Application object cast in onCreate; it holds the popup manager and analytics tracker used
	 * by onResume and onStop, so both rely on onCreate having run first.
	 */
	GalteTorApplication mSharedDelegate = null;
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		if(mIsResetting){
			//if user leaves activity in the middle of PIN resetting
			//the temporary PIN is no longer valid.
			Preferences.clearTempPIN(this);
		}
	}
	/**
	 * Counts one app open on every resume, including resumes that go straight on to the welcome
	 * screen.
	 */
	private void getStarted(){
		mSharedDelegate.mPopupManager.countAppOpened();
	}

	@Override
	public void onResume(){
		super.onResume();

		DynamicConfigManager dynManager = new DynamicConfigManager();
		dynManager.new AsyncConfigLoader(this).execute();

		getStarted();
		// Defaults to false, so a launch with no extras starts a new tracking session; only an
		// intent carrying "Oldsession" true keeps the current one.
		boolean oldsession = false;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			oldsession = bundle.getBoolean("Oldsession");
		} 

		if (!oldsession)
		{
			mSharedDelegate.mTracker.startNewSession("UA-00000000-0", 30, getApplicationContext());
		}
		else
		{
			Utilities.log("PasswordActivity.java", "not tracking new session");
		}

		final String pin = Preferences.getFinalPIN(this);

		// Until a final PIN exists, every resume overwrites the signup date with today as eight
		// digits, year then month then day; once a PIN exists the welcome is marked shown, so such
		// a user never reaches the welcome screen.
		if(pin == null){
			DateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMdd");
			Calendar cal = Calendar.getInstance();
			String today = dateFormat.format(cal.getTime());

			Preferences.setSignupDate(this, today);
		}
		else{
			Preferences.setShownWelcome(this);
		}

		if(!Preferences.haveShownWelcome(this)){
			// A first start shows the welcome once; its button comes back here with "Oldsession".
			startActivity(new Intent(this, WelcomeScreenActivity.class));
			finish();
			return;
		}
		// Runs only when this activity stays; the early return above skips it when the welcome
		// screen takes over.
		setNotification();

		// Slot 1 holds the join date and slot 2 the version code; the page view sits inside the
		// try, so it is tracked only if the package lookup succeeds.
		mSharedDelegate.mTracker.setCustomVar(1, "joinDate", Preferences.getSignupDate(this), 1);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mSharedDelegate.mTracker.setCustomVar(2, "version", Integer.toString(pInfo.versionCode), 2);
			mSharedDelegate.mTracker.trackPageView("/PasswordActivity");
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	}

	protected void onStop(){
		super.onStop();
		// Sends queued analytics hits each time the activity leaves the screen.
		mSharedDelegate.mTracker.dispatch();
	}

	/**
	 * True opens registration; false opens the thread view with an "app_opened" extra and lowers
	 * the open counter. Either way this activity finishes, so back from the next screen does not
	 * return to the PIN prompt.
	 */
	private void entryConfirmed(boolean showRegistration){

		Intent intent;

		if(showRegistration){
			intent = new Intent(this, RegistrationActivity.class);
		}
		else{
			intent =	new Intent(this, ThreadViewActivity.class);
			Preferences.decOpenCounter(this);
			intent.putExtra("app_opened", true);
		}

		startActivity(intent);

		this.finish();
	}

	/**
	 * Gives the mail session in sendEmailPinReminder the login it uses when the server asks for
	 * authentication.
	 */
	private class SMTPAuthenticator extends javax.mail.Authenticator {
		public PasswordAuthentication getPasswordAuthentication() {
			String username = "SMTP_USERNAME";
			String password = "SMTP_PASSWORD";
			return new PasswordAuthentication(username, password);
		}
	}

	/**
	 * Shows pin_sent or unable_retrieve_pin depending on success, then cancels the given dialog,
	 * which therefore must not be null.
	 */
	public void lostPINFinished(boolean success, ProgressDialog dialog){
		CharSequence text = getString((success)?R.string.pin_sent:R.string.unable_retrieve_pin);
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(this, text, duration);
		toast.show();

		dialog.cancel();
	}

	public void sendLostPIN(){
		// The mail goes out off the UI thread, which may not do network work; the toast that
		// tells the outcome is shown back on the UI thread.
		new AsyncTask<Void, Void, CharSequence>() {
			@Override
			protected CharSequence doInBackground(Void... params) {
				try {
					sendEmailPinReminder(Preferences.getServerEmail(mSharedDelegate));
					
					return getString(R.string.pin_sent);
				} catch(SendFailedException e){
					String invalid = "";
					Address[] invalidAddresses = e.getInvalidAddresses();
					if(invalidAddresses != null){
						for(Address address:invalidAddresses){
							invalid = invalid + address.toString() + " ";
						}
					}

					e.printStackTrace();
					return getString(R.string.pin_reminder_error_address) + ": " + invalid;
				} catch(MessagingException e){
					e.printStackTrace();
					return getString(R.string.pin_reminder_error_connection);
				}
			}

			@Override
			protected void onPostExecute(CharSequence text) {
				Toast.makeText(PasswordActivity.this, text, Toast.LENGTH_LONG).show();
			}
		}.execute();
	}
	/**
	 * Logs the build fields, then shows the HTML message of the "pinMessage" experiment. When the
	 * device is in the experiment but has no values, or the JSON fails, the view keeps whatever
	 * visibility the layout gave it.
	 */
	private void setNotification(){
		Utilities.log("PasswordActivity", "BuilldParams: Model" + Build.MODEL +
				", product " + Build.PRODUCT +
				", device " + Build.DEVICE +
				", Man " + Build.MANUFACTURER);

		final TextView notificationView = (TextView) findViewById(R.id.pin_notification);
		final boolean isNotification = DynamicConfigManager.isInExperiment(this, "pinMessage");
		
		if(isNotification){
			final boolean isValues = DynamicConfigManager.hasExperimentValues(this, "pinMessage");
			if(isValues){
				try{
					JSONObject values = DynamicConfigManager.getExperimentValueFromJson(this, "pinMessage");

					// A missing "message" or "messageTitle" key throws JSONException and skips the
					// whole block, leaving the view unchanged.
					final String message = values.getString("message");
					String messageTitle = values.getString("messageTitle");
					if(messageTitle == null)
						messageTitle = "unknown";
					final String title = messageTitle;

					if(message != null){
						notificationView.setVisibility(View.VISIBLE);
						GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
						// The show event and the click event below both carry the title, so the
						// two counts can be matched per message.
						tracker.trackEvent("PIN promotion", "show", title, 1);
						
						notificationView.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
								tracker.trackEvent("PIN promotion", "click", title, 1);
							}
						});

						// Lets links inside the HTML message respond to taps.
						notificationView.setMovementMethod(LinkMovementMethod.getInstance());
						notificationView.setText(Html.fromHtml(message));
					}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
			}
		} 
		else {
			notificationView.setVisibility(View.GONE);
		}
	}


	/**
	 * Builds one HTML part inside a multipart/alternative message holding the PIN read fresh from
	 * Preferences, then connects, sends and closes. Failures propagate to sendLostPIN, which turns
	 * them into toast text.
	 */
	private void sendEmailPinReminder(String toEmail) throws SendFailedException, MessagingException{
		final String pin = Preferences.getFinalPIN(this);
		
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", "smtp.sendgrid.net");
		props.put("mail.smtp.port", 587);
		props.put("mail.smtp.auth", "true");
		// The login and the PIN go only over TLS: the session is upgraded with STARTTLS, or fails.
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.starttls.required", "true");

		Authenticator auth = new SMTPAuthenticator();
		// getDefaultInstance returns a process-wide session, so the properties and authenticator
		// from the first call stay in effect for later calls.
		Session mailSession = Session.getDefaultInstance(props, auth);

		Transport transport = mailSession.getTransport();
		MimeMessage message = new MimeMessage(mailSession);
		Multipart multipart = new MimeMultipart("alternative");

		BodyPart messageBody = new MimeBodyPart();
		messageBody.setContent(
				"<h2>" + "KeepSMS " + getString(R.string.pin_reminder_text) + "</h2>" +
				"<p>" + getString(R.string.pin_reminder_email_body_p1) + ":" +" <b>" + pin + "</b>." + "</p>" +
		        "<p>" + "<i>KeepSMS team</i>" + "</p>", "text/html");

		multipart.addBodyPart(messageBody);
		message.setContent(multipart);

		message.setFrom(new InternetAddress("support@mail.example"));
		message.setSubject("KeepSMS " + getString(R.string.pin_reminder_text));
		// A malformed address makes InternetAddress throw AddressException, a MessagingException,
		// which sendLostPIN reports as a connection error.
		message.addRecipient(Message.RecipientType.TO, new InternetAddress(toEmail));
		
        transport.connect();
        // close sits in finally so the connection is released even when sending throws.
        try {
            transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
        } finally {
            transport.close();
        }
	}
	
	/**
	 * Acts only outside a reset and when no temporary PIN is pending. With a stored server email
	 * it asks yes or no, and yes starts sendLostPIN; without one it only explains that no reminder
	 * is set up.
	 */
	public void initiateLostPIN(){
		if(!mIsResetting){
			if(Preferences.getTemporaryPIN(this) == null){
				
				if(Preferences.getServerEmail(this) != null){
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.forgot_pin_prompt)
					.setCancelable(true)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							sendLostPIN();
							dialog.cancel();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					AlertDialog prompt = builder.create();
					prompt.show();
				}
				else{
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(
							getString(R.string.pin_reminder_no_reminder_setup_line1) + "\n\n" +
							getString(R.string.pin_reminder_no_reminder_setup_line2) + " " +
							"support@mail.example"
							)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					
					AlertDialog notification = builder.create();
					notification.show();
				}
			}
		}
	}
	/**
	 * An entry counts only if it has at least four characters and passes isNumeric. For a new
	 * user, typing 1234 stores it as temporary and asks for confirmation; 1234 again saves it as
	 * final, clears the temporary PIN and opens registration. Typing 1235 instead shows the
	 * mismatch header and keeps the first 1234 for the next try.
	 */
	public void handleNext(View v){
		final String pinValue = mPINField.getText().toString();

		boolean validEntry = false;

		final String finalPIN = Preferences.getFinalPIN(this);
		final String tempPIN = Preferences.getTemporaryPIN(this);

		boolean ret = (pinValue.length() >= 4 && StringUtilities.isNumeric(pinValue));

		if(ret){

			if(mIsResetting){
				// The first entry of a reset is stored as temporary without checking whether the
				// save succeeded.
				if(tempPIN == null){

					validEntry = true;

					Preferences.setTemporaryPIN(this, pinValue);

					mPINField.setText("");
					mTextField.setText(R.string.lockpassword_confirm_your_new_pin_header);
				}
				else{
					if(tempPIN.equalsIgnoreCase(pinValue)){
						//attempt to set this as the final PIN!
						ret = Preferences.setFinalPIN(this, pinValue);

						if(ret){
							Preferences.clearTempPIN(this);

							validEntry = true;

							entryConfirmed(false);

						}
					}
				}
			} //end of if mIsResetting
			else{
				if(finalPIN != null){
					if(finalPIN.equalsIgnoreCase(pinValue)){
						validEntry = true;

						// Registration is shown only until Preferences records that it has been
						// shown.
						boolean signup = !Preferences.hasShownRegistration(this);
						entryConfirmed(signup);
					}
				}
				else{
					if(tempPIN != null){
						if(tempPIN.equalsIgnoreCase(pinValue)){
							//attempt to set this as the final PIN!
							ret = Preferences.setFinalPIN(this, pinValue);

							if(ret){
								Preferences.clearTempPIN(this);

								validEntry = true;

								entryConfirmed(true);
							}
						}
					}
					else{
						ret = Preferences.setTemporaryPIN(this, pinValue);

						if(ret){
							validEntry = true;
							mPINField.setText("");
							mTextField.setText(R.string.lockpassword_confirm_your_new_pin_header);
						}
					}
				}//end of if no final PIN yet
			}//end of if not resetting
		}//end of if appropriate length and followed format.

		// Every failure path ends here: too short, not numeric, a mismatch or a failed save.
		if(!validEntry){
			mTextField.setText(R.string.lockpassword_confirm_pins_dont_match);
			mPINField.setText("");
		}
	}

	/**
	 * Maps each keypad button id to a digit keycode; any other view id sends delete, so a
	 * backspace button needs no case of its own.
	 */
	public void handleInput(View v){
		int keycode = 0;

		switch (v.getId()) {
		case R.id.zero:
			keycode = KeyEvent.KEYCODE_0;
			break;
		case R.id.one:
			keycode = KeyEvent.KEYCODE_1;
			break;

		case R.id.two:
			keycode = KeyEvent.KEYCODE_2;
			break;
		case R.id.three:
			keycode = KeyEvent.KEYCODE_3;
			break;
		case R.id.four:
			keycode = KeyEvent.KEYCODE_4;
			break;
		case R.id.five:
			keycode = KeyEvent.KEYCODE_5;
			break;
		case R.id.six:
			keycode = KeyEvent.KEYCODE_6;
			break;
		case R.id.seven:
			keycode = KeyEvent.KEYCODE_7;
			break;
		case R.id.eight:
			keycode = KeyEvent.KEYCODE_8;
			break;
		case R.id.nine:
			keycode = KeyEvent.KEYCODE_9;
			break;
		default:
			keycode = KeyEvent.KEYCODE_DEL;
			break;
		}

		long eventTime = SystemClock.uptimeMillis();

		// Only a key-down event is sent, with down time and event time both set to now; the flags
		// mark it as soft-keyboard input that keeps touch mode.
		mPINField.dispatchKeyEvent(new KeyEvent(eventTime,eventTime,KeyEvent.ACTION_DOWN, keycode,0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utilities.startErrorTracking(getApplicationContext());
		// Done before the layout, so mSharedDelegate is set even if inflation fails and onCreate
		// returns early.
		mSharedDelegate = ((GalteTorApplication)this.getApplicationContext());
		Utilities.log("PasswordActivity.java", "set mSharedDelegate");

		try{
			setContentView(R.layout.enter_pin);
		}
		catch (Exception e){
			e.printStackTrace();
			// Hmm we need to show an error here since we couldn't create the view
			// do the best we can
			Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
			return;
		}

		Bundle extras = getIntent().getExtras();

		if(extras != null){
			mIsResetting = extras.getBoolean("isResetting");

			if(!mIsResetting){
				mIsHiding = extras.getBoolean("isHiding");
			}
		}

		mPINField = (CustomEditText)findViewById(R.id.password_entry);
		// Keeps the system soft keyboard from appearing for the PIN field, leaving the on-screen
		// keypad as the way to type.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mTextField = (TextView)findViewById(R.id.headerText);
		// The header asks to choose a new PIN when none is saved or when resetting, and to confirm
		// the PIN otherwise.
		if(Preferences.getFinalPIN(this) == null){
			mTextField.setText(R.string.lockpassword_choose_your_new_pin_header);
		}
		else{
			mTextField.setText(R.string.lockpassword_confirm_your_pin_header);

			if(mIsResetting){
				mTextField.setText(R.string.lockpassword_choose_your_new_pin_header);
			}
		}

		
		ImageView icon = (ImageView)findViewById(R.id.pin_logo);
		icon.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				initiateLostPIN();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
