/*
 * Downloads a JSON config in a background task, stores the raw text in Preferences, and answers
 * experiment questions by parsing the stored text again on every call. A load only changes what
 * the next read sees, and until a load succeeds every experiment reads as absent.
 */
package com.galtetor.sms.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote experiments. The config server serves one JSON object keyed by experiment name, each
 * holding that experiment's values, for example
 * {"pinMessage": {"message": "...", "messageTitle": "..."}}. The last config fetched is kept in
 * Preferences and read from there.
 */
public class DynamicConfigManager {
	private static final String TAG = "DynamicConfigManager";
	public static final String DEFAULT_CONFIG_SERVER_URL = "https://config.examplesoft.example/config";

	/**
	 * Fetches the config from the config server URL in Preferences, or from the default URL while
	 * none is stored, and stores it. A failed fetch keeps the config stored before.
	 */
	public class AsyncConfigLoader extends AsyncTask<Void, Void, String> {
		private final Context mContext;

		/**
		 * AsyncConfigLoader is an inner class, not a static one, so it is created from an
		 * instance, as in new DynamicConfigManager().new AsyncConfigLoader(context).
		 */
		public AsyncConfigLoader(Context context) {
			mContext = context;
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = Preferences.getDynamicConfigServerUrl(mContext);
			if (url == null) {
				url = DEFAULT_CONFIG_SERVER_URL;
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				// Any status but 200 returns null, so onPostExecute keeps the stored config.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Copies the body in 4096-byte chunks until read reports the end of the stream,
				// then decodes it as UTF-8.
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				return body.toString("UTF-8");
			} catch (Exception e) {
				Log.w(TAG, "config not loaded", e);
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String json) {
			// Runs on the main thread. A null result means the fetch failed; an empty or malformed
			// body is still stored, and getConfig then treats it as an empty config.
			if (json != null) {
				Preferences.setDynamicConfigJson(mContext, json);
			}
		}
	}

	private static JSONObject getConfig(Context context) {
		String json = Preferences.getDynamicConfigJson(context);
		if (json != null) {
			try {
				return new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A missing or unparseable config gives an empty object, so callers see absent experiments
		// instead of an exception.
		return new JSONObject();
	}

	public static boolean isInExperiment(Context context, String experiment) {
		// True for any key that is present, whatever its value: with {"a": true}, isInExperiment
		// is true but hasExperimentValues is false, because the value is not an object.
		return getConfig(context).has(experiment);
	}

	public static boolean hasExperimentValues(Context context, String experiment) {
		JSONObject values = getConfig(context).optJSONObject(experiment);
		// An experiment mapped to {} counts as in the experiment but without values.
		return values != null && values.length() > 0;
	}

	/**
	 * The values of the experiment, or null when it has none.
	 */
	public static JSONObject getExperimentValueFromJson(Context context, String experiment) {
		return getConfig(context).optJSONObject(experiment);
	}
}
