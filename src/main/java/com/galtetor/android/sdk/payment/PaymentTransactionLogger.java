package com.galtetor.android.sdk.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.galtetor.android.sdk.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores payment transaction logs locally and sends them to a remote endpoint.
 * 
 */
public class PaymentTransactionLogger {
	private static final boolean DEBUG = false;
	private static final String TAG = "PaymentTransactionLogger";

	private boolean isFlushing = false;

	/**
	 * Created once by getInstance. Arguments passed on later calls are ignored.
	 */
	private static PaymentTransactionLogger logger = null;
	private static String PREFERENCE_KEY = "com.galtetor.sharedPrefs.transactionLog";
	private static String PREFERENCE_KEY_LOGS = "pref-logs";
	private static String PREFERENCE_KEY_TMP_LOGS = "pref-logs-temp";

	/**
	 * Each flushRemote adds one and each finished flush subtracts one. Example: three calls during
	 * one flush leave 3. The finishing flushes then bring it to 2, 1 and 0, so three flushes run
	 * in all.
	 */
	protected static int flushCounter = 0;
	private static String API_TOKEN = "YOUR_API_TOKEN";
	private Context context;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferenceEditor;
	private String remoteEndpoint;
	private String uuid;

	enum LogLevel {
		INFO, WARNING, ERROR
	}

	/**
	 * Only allow singleton access to this class
	 * 
	 * @param appContext
	 * @param remoteEndpoint
	 * @param uuid
	 */
	private PaymentTransactionLogger(Context appContext, String remoteEndpoint, String uuid) {
		this.remoteEndpoint = remoteEndpoint;
		context = appContext;
		this.uuid = uuid;
		preferences = Util.getSharedPreferences(appContext, PREFERENCE_KEY);
		preferenceEditor = Util.getSharedPreferencesEditor(appContext, PREFERENCE_KEY);
	}

	/**
	 * Get instance. We only want the singleton pattern
	 * 
	 * @param appContext
	 * @param remoteEndpoint
	 * @param uuid
	 * @return the single logger instance
	 */
	public static PaymentTransactionLogger getInstance(Context appContext, String remoteEndpoint, String uuid) {
		if (logger == null) {
			logger = new PaymentTransactionLogger(appContext, remoteEndpoint, uuid);
		}

		return logger;
	}

	/**
	 * Wrapper. Log,INFO
	 * 
	 * @param requestId
	 * @param subscriptionSLU
	 * @param userAction
	 * @param responseType
	 * @param responseValue
	 */
	public void i(String requestId, String subscriptionSLU, String userAction, String responseType, String responseValue) {
		addLog(LogLevel.INFO, requestId, subscriptionSLU, userAction, responseType, responseValue);
	}

	/**
	 * Wrapper. Log,WARNING
	 * 
	 * @param requestId
	 * @param subscriptionSLU
	 * @param userAction
	 * @param responseType
	 * @param responseValue
	 */
	public void w(String requestId, String subscriptionSLU, String userAction, String responseType, String responseValue) {
		addLog(LogLevel.WARNING, requestId, subscriptionSLU, userAction, responseType, responseValue);
	}

	/**
	 * Wrapper. Log,ERROR
	 * 
	 * @param requestId
	 * @param subscriptionSLU
	 * @param userAction
	 * @param responseType
	 * @param responseValue
	 */
	public void e(String requestId, String subscriptionSLU, String userAction, String responseType, String responseValue) {
		addLog(LogLevel.ERROR, requestId, subscriptionSLU, userAction, responseType, responseValue);
	}

	/**
	 * Send all logs to server. AsyncTask
	 */
	public synchronized void flushRemote() {
		flushCounter++;

		// A new task starts only when none is running. Requests made meanwhile are served by the
		// re-run in onPostExecute.
		if (!isFlushing) {
			new AsyncLogFlusher().execute();
		}
	}

	/**
	 * Create a log and add it to preference for local storage
	 * 
	 * @param level
	 * @param requestId
	 * @param subscriptionSLU
	 * @param userAction
	 * @param responseType
	 * @param responseValue
	 * @return True if successful. False is unsuccessful
	 */
	private boolean addLog(LogLevel level, String requestId, String subscriptionSLU, String userAction, String responseType,
			String responseValue) {
		String version = Util.getAppVersion(context);
		// Seconds, not milliseconds. For example, 12345 ms becomes 12.
		long timeStamp = new Date().getTime() / 1000;
		String appName = context.getPackageName();
		String logLevel = level.name();
		JSONArray purchaseLog = new JSONArray();

		purchaseLog//
				.put(requestId)//
				.put(subscriptionSLU)//
				.put(userAction)//
				.put(responseType)//
				.put(responseValue);

		JSONArray appData = new JSONArray();
		appData.put(version).put(appName);

		JSONArray logLine = new JSONArray();
		// Layout: [level, seconds, [requestId, subscriptionSLU, userAction, responseType,
		// responseValue], [version, package], uuid].
		logLine.put(logLevel).put(timeStamp).put(purchaseLog).put(appData).put(uuid);

		return appendLogs(logLine);
	}

	/**
	 * Add logs to Shared Preferences.
	 * 
	 * @param input
	 * @return True if successful. False is unsuccessful
	 */
	private boolean appendLogs(JSONArray input) {
		boolean success = false;

		if (input != null) {
			// All pending logs are stored as one JSON array string, and each append rewrites the
			// whole string.
			String logs = preferences.getString(PREFERENCE_KEY_LOGS, null);
			JSONArray newLogs;
			try {
				// A missing or empty stored value starts a new array.
				if (logs == null || logs.equalsIgnoreCase("")) {
					newLogs = new JSONArray();
				} else {
					newLogs = new JSONArray(logs);
				}
				newLogs.put(input);
				preferenceEditor.putString(PREFERENCE_KEY_LOGS, newLogs.toString());
				// Returns false if commit fails. A JSONException in the stored value also leaves
				// this false.
				success = preferenceEditor.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Async Task for flushing local logs to remote endpoint
	 * 
	 */
	private class AsyncLogFlusher extends AsyncTask<Void, Void, Boolean> {
		String logs;
		boolean noLogs = false;

		/**
		 * Check for logs in preferences
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the background work starts.
			isFlushing = true;
			// Check for logs
			logs = preferences.getString(PREFERENCE_KEY_LOGS, "");

			if (logs.equalsIgnoreCase("")) {
				noLogs = true;
			} else {
				// If we have logs, now safe to flush
				preferenceEditor.putString(PREFERENCE_KEY_TMP_LOGS, logs);
				preferenceEditor.putString(PREFERENCE_KEY_LOGS, "");
				preferenceEditor.commit();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Send logs to server if any.
			if (noLogs) return true;

			// Reached only when logs were moved to the temp key in onPreExecute.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(remoteEndpoint);

			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("log", logs));
				nameValuePairs.add(new BasicNameValuePair("token", API_TOKEN));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				// Only HTTP 200 counts as success. Any other status or an exception keeps the
				// logs.
				if (response.getStatusLine().getStatusCode() == 200) {
					return true;
				}
				return false;
			} catch (ClientProtocolException e) {
				Log.e(TAG, "ClientProtocolException", e);

			} catch (IOException e) {
				Log.e(TAG, "IOException", e);

			}

			return false;
		}

		/**
		 * Delete logs from preferences. If flush to server fails, add logs back to preferences
		 */
		@Override
		protected void onPostExecute(Boolean successful) {
			super.onPostExecute(successful);
			if (!successful) {
				try {
					// If successful is false, that means we're not able to send
					// the logs, so add it back to preferences
					String oldLogs = preferences.getString(PREFERENCE_KEY_TMP_LOGS, null);

					// The temp contents are appended after any logs stored during the upload.
					if (oldLogs != null && !oldLogs.equalsIgnoreCase("")) {
						JSONArray newLogs = new JSONArray(oldLogs);
						for (int i = 0; i < newLogs.length(); i++) {
							appendLogs(newLogs.getJSONArray(i));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Delete temp logs
			preferenceEditor.putString(PREFERENCE_KEY_TMP_LOGS, "");
			// The temp key is cleared whether or not the upload succeeded.
			preferenceEditor.commit();

			flushCounter--;
			// Runs another flush for each flush request still counted.
			if (flushCounter > 0) {
				new AsyncLogFlusher().execute();
			} else {
				// Reset only when the counter reaches zero, so flushRemote can start a new task
				// again.
				isFlushing = false;
			}
		}

	}
}
