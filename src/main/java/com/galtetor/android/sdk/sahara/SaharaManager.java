/*
 * Client for the Sahara account server. Each public request builds an HTTPS URI from the stored
 * server authority and the API version, adds a path and query parameters, posts it through one
 * shared HttpManager and reads a JSON reply. The three login-style calls save the returned
 * authentication token in SharedPreferences. Every billing, receipt and backup call reads that
 * token back first, so a login or account creation must succeed before those calls can run.
 * Connectivity is checked before each network call, and a JSON parse failure is printed and turned
 * into a false or null result rather than thrown.
 */
package com.galtetor.android.sdk.sahara;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.galtetor.android.sdk.Util;
import com.galtetor.android.sdk.sahara.constants.Constants;
import com.galtetor.android.sdk.sahara.constants.EndpointConstants;
import com.galtetor.android.sdk.sahara.constants.PaymentType;
import com.galtetor.android.sdk.sahara.constants.ProtocolConstants;
import com.galtetor.android.sdk.sahara.exceptions.NoInternetConnectionException;
import com.galtetor.android.sdk.sahara.exceptions.NotLoggedInException;
import com.galtetor.android.sdk.sahara.exceptions.SaharaServerException;
import com.galtetor.android.sdk.sahara.network.HttpManager;
import com.galtetor.android.sdk.sahara.payment.PaymentManager;
import com.galtetor.android.sdk.sahara.product.ProductManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the communication with the sahara server to
 * fulfill user account requests
 *
 */
public class SaharaManager implements Constants, ProtocolConstants,
		EndpointConstants {
	private static final String TAG = "SaharaManager";
	private static final boolean DEBUG = false;

	/**
	 * Used to reach SharedPreferences and to check connectivity, and handed on to the product and
	 * payment managers.
	 */
	private Context mContext;
	/**
	 * Holds only the authority, such as host:port; SaharaUtil adds the scheme, so this must not
	 * include one.
	 */
	private String mServerUri;
	/**
	 * One HTTP client shared by every request this manager sends.
	 */
	private HttpManager mHttpManager;
	/**
	 * Created on first use by getProductManager and reused after that.
	 */
	private ProductManager mProductManager;
	/**
	 * Created on first use by getPaymentManager and reused after that.
	 */
	private PaymentManager mPaymentManager;

	/**
	 * Default Constructor
	 *
	 * @param context
	 *
	 * @param serverUrl
	 *            uri of Sahara Server in the format of <domain-name>:<port>
	 */
	public SaharaManager(Context context, String serverUrl) {
		mServerUri = serverUrl;
		mContext = context;
		mHttpManager = new HttpManager();
	}

	/**
	 * Creates a new account.
	 * <p>
	 * This registers a user account with the Sahara server.
	 *
	 * @param email
	 *            Account email for the account to be registered.
	 * @param password
	 *            Account password to be registered.
	 * @throws SaharaServerException
	 *             Indicates that the server has encountered an error
	 * @throws NoInternetConnectionException
	 *             Indicates that the device does not have an internet
	 *             connection.
	 * @return Indicates whether the account was successfully created.
	 */
	public boolean createAccount(String email, String password)
			throws SaharaServerException, NoInternetConnectionException {
		// The connectivity check runs first, so no request is sent and no token is stored when the
		// device is offline.
		checkInternetConnection();
		// The email and password travel as query parameters of the POST URI, next to the message
		// type and the API version that getServerUriBuilder adds.
		Uri.Builder uriBuilder = SaharaUtil
				.getServerUriBuilder(mServerUri)
				.path(ACCOUNT_CREATE)
				.appendQueryParameter(KS_MESSAGE_TYPE,
						KS_ACCOUNT_CREATE_MESSAGE)
				.appendQueryParameter(KS_ACCOUNT_EMAIL, email)
				.appendQueryParameter(KS_ACCOUNT_PASSWORD, password);
		String response = mHttpManager.httpPost(uriBuilder.build());
		// Stays false unless all three steps succeed: a non-null reply, a token field in that
		// reply, and a successful commit of the token. A reply with no token leaves any stored
		// token untouched.
		boolean created = false;
		if (response != null) {
			String token = getAuthTokenFromJson(response);
			if (token != null) {
				created = setAuthToken(token);
			}
		}
		return created;
	}

	/**
	 * Attempts to log in or creates a new account using the given email and
	 * password.
	 * <p>
	 * If the user already has a Sahara account all that is required is that
	 * they supply their credentials to log in. If the user does not have an
	 * account, a new account will be created with this email and password
	 * combination.
	 *
	 * @param email
	 *            Email account of the user.
	 * @param password
	 *            Password of the user.
	 * @return Whether the user's request for login was successful.
	 * @throws SaharaServerException
	 *             Indicates that the server has encountered an error
	 * @throws NoInternetConnectionException
	 *             Indicates that the device does not have an internet
	 *             connection.
	 *
	 */
	public boolean loginOrCreateAccount(String email, String password)
			throws SaharaServerException, NoInternetConnectionException {
		checkInternetConnection();
		boolean created = false;
		// The same request and token handling as createAccount; only the path and the message type
		// differ.
		Uri.Builder uriBuilder = SaharaUtil
				.getServerUriBuilder(mServerUri)
				.path(ACCOUNT_LOGIN_OR_CREATE)
				.appendQueryParameter(KS_MESSAGE_TYPE,
						KS_ACCOUNT_LOGIN_OR_CREATE_MESSAGE)
				.appendQueryParameter(KS_ACCOUNT_EMAIL, email)
				.appendQueryParameter(KS_ACCOUNT_PASSWORD, password);
		String response = mHttpManager.httpPost(uriBuilder.build());
		if (response != null) {
			String token = getAuthTokenFromJson(response);
			if (token != null) {
				created = setAuthToken(token);
			}
		}
		return created;
	}

	/**
	 * Logs the user in to the account.
	 *
	 * @param email
	 *            Account email of the user.
	 * @param password
	 *            Password of the user.
	 * @throws SaharaServerException
	 *             Indicates that the server has encountered an error
	 * @throws NoInternetConnectionException
	 *             Indicates that the device does not have an internet
	 *             connection.
	 * @return Indicates whether the credentials of the user were valid to log
	 *         in.
	 */
	public boolean login(String email, String password)
			throws SaharaServerException, NoInternetConnectionException {
		checkInternetConnection();
		boolean created = false;
		// The same flow as createAccount, using the login path and message type, so a wrong
		// password gives false unless the server reports an error through HttpManager.
		Uri.Builder uriBuilder = SaharaUtil
				.getServerUriBuilder(mServerUri)
				.path(ACCOUNT_LOGIN)
				.appendQueryParameter(KS_MESSAGE_TYPE, KS_ACCOUNT_LOGIN_MESSAGE)
				.appendQueryParameter(KS_ACCOUNT_EMAIL, email)
				.appendQueryParameter(KS_ACCOUNT_PASSWORD, password);
		String response = mHttpManager.httpPost(uriBuilder.build());
		if (response != null) {
			String token = getAuthTokenFromJson(response);
			if (token != null) {
				created = setAuthToken(token);
			}
		}
		return created;
	}

	// Stub: always reports the user as logged in.
	private boolean isLoggedIn() {
		return true;
	}

	/**
	 * Log a user out of the account
	 *
	 * @return Whether clearing the auth token in SharedPreferences succeeded.
	 */
	public boolean logout() {
		// On Android, putting null for a key removes it, so afterwards getAuthToken throws
		// NotLoggedInException and hasAccount returns false.
		return setAuthToken(null);
	}

	/**
	 * Send user a password reset email.
	 *
	 * @param email
	 *            The user's email.
	 * @throws SaharaServerException
	 *             Indicates that the server has encountered an error
	 * @throws NoInternetConnectionException
	 *             Indicates that the device does not have an internet
	 *             connection.
	 * @return Whether the request for a password reset was successful.
	 */
	public boolean requestPasswordReset(String email)
			throws SaharaServerException, NoInternetConnectionException {
		checkInternetConnection();
		boolean isValidRequest = false;
		// No message type parameter is sent here, unlike the other account calls. The locale is
		// the device's three-letter ISO language code, for example "eng".
		Uri.Builder uriBuilder = SaharaUtil.getServerUriBuilder(mServerUri)
				.path(ACCOUNT_REQUEST_PASSWORD_RESET)
				.appendQueryParameter(KS_ACCOUNT_EMAIL, email)
				.appendQueryParameter(KS_LOCALE, Locale.getDefault().getISO3Language());
		String response = mHttpManager.httpPost(uriBuilder.build());
		if (response != null) {
			try {
				JSONObject resp = new JSONObject(response);
				// A reply whose response field is KS_SUCCESS gives true. A reply that carries an
				// error type is rethrown as SaharaServerException with the server's error string.
				// A reply with neither field, or one that is not JSON, gives false.
				if (resp.has(KS_MESSAGE_RESPONSE)
						&& resp.getString(KS_MESSAGE_RESPONSE).equals(
								KS_SUCCESS)) {
					isValidRequest = true;
				} else if (resp.has(KS_MESSAGE_ERROR_TYPE)) {
					throw new SaharaServerException(
							resp.getString(KS_MESSAGE_ERROR_TYPE));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isValidRequest;
	}

	/**
	 * Check if the user has already created an account.
	 *
	 * @return Whether or not the user has created an account.
	 */
	public boolean hasAccount() {
		// Only checks whether a token is stored locally and sends no request, so a token the
		// server no longer accepts still counts as an account.
		boolean hasAccount = false;
		try {
			String token = getAuthToken();
			if (token != null) {
				hasAccount = true;
			}
		} catch (NotLoggedInException e) {
		}
		return hasAccount;
	}

	/**
	 * Check if user's subscription for Galtetor + is active.
	 *
	 * @return Whether the user is subscribed to galtetor + features.
	 * @throws NotLoggedInException 
	 * @throws NoInternetConnectionException 
	 * @throws SaharaServerException
	 */
	public boolean isPaid() throws NotLoggedInException,
			SaharaServerException, NoInternetConnectionException {
		// The token is read before connectivity is checked, so a logged-out user gets
		// NotLoggedInException even when offline.
		String token = getAuthToken();
		checkInternetConnection();
		Uri.Builder uriBuilder = SaharaUtil.getServerUriBuilder(mServerUri)
				.path(SEND)
				.appendQueryParameter(KS_MESSAGE_TYPE, KS_BILLING_REQUEST_STATUS_MESSAGE)
				.appendQueryParameter(KS_ACCOUNT_AUTHENTICATION_TOKEN, token);
		String response = mHttpManager.httpPost(uriBuilder.build());
		boolean active = false;
		try {
			JSONObject resp = new JSONObject(response);
			// Only a billing status equal to KS_ACTIVE counts as paid. KS_INACTIVE or any other
			// value gives false, and a missing status field ends up in the JSONException branch,
			// which also gives false.
			String billingStatus = resp.getString(KS_BILLING_STATUS);
			if (billingStatus.equals(KS_ACTIVE)) {
				active = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return active;
	}

	/**
	 * Get the {@link ProductManager} in order to perform requests for available
	 * products.
	 *
	 * @return The {@link ProductManager}.
	 */
	public ProductManager getProductManager() {
		// Lazy creation means every caller shares one ProductManager, built with this manager's
		// context and server authority and with this manager itself.
		if (mProductManager == null) {
			mProductManager = new ProductManager(mContext, mServerUri, this);
		}
		return mProductManager;
	}

	/**
	 * Get the {@link PaymentManager} in order to send payment requests to the server.
	 *
	 * @return The {@link PaymentManager}.
	 */
	public PaymentManager getPaymentManager() {
		// Lazy creation works as in getProductManager, so one PaymentManager is reused for the
		// life of this object.
		if (mPaymentManager == null) {
			mPaymentManager = new PaymentManager(mContext, mServerUri, this);
		}
		return mPaymentManager;
	}


	/**
	 * Link the purchased receipt id to the current profile.
	 *
	 * @param receipt Receipt id that was purchased with Google Play.
	 *
	 * @return Whether or not linking was successful.
	 * @throws NotLoggedInException 
	 * @throws NoInternetConnectionException 
	 * @throws SaharaServerException
	 */
	public boolean linkReceipt(String receipt) 
			throws NotLoggedInException, NoInternetConnectionException, SaharaServerException {
		// As in isPaid, the token is read before connectivity is checked.
		String token = getAuthToken();
		checkInternetConnection();
		Uri.Builder uriBuilder = SaharaUtil.getServerUriBuilder(mServerUri)
				.path(SEND)
				.appendQueryParameter(KS_MESSAGE_TYPE, KS_RECEIPT_LINK_ACCOUNT_MESSAGE)
				.appendQueryParameter(KS_RECEIPT_ID, receipt)
				.appendQueryParameter(KS_ACCOUNT_AUTHENTICATION_TOKEN, token);
		String response = mHttpManager.httpPost(uriBuilder.build());
		boolean success = false;
		try {
			JSONObject resp = new JSONObject(response);
			// A reply without a response field throws JSONException here, so linking then reports
			// false.
			String message_response = resp.getString(KS_MESSAGE_RESPONSE);
			if (message_response.equals(KS_SUCCESS)) {
				success = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Check if the password is of valid format. At the moment, that just
	 * checks that it's a length:6 string or more.
	 *
	 * @param password the password to check.
	 * @return true if password is valid
	 */
	public static boolean isValidPassword(String password) {
		// Length greater than 5 means six characters or more: "abcdef" (6) passes and "abcde" (5)
		// fails. The check is local only and sends nothing to the server.
		return password.length() > 5;
	} 


	/**
	 * Send a payment event to be processed and update the user's current billing status.
	 *
	 * @param paymentType The payment event that occurred.
	 * @throws NotLoggedInException 
	 * @throws  NoInternetConnectionException 
	 *
	 * @return Whether or not the server accepted the payment event.
	 * @throws SaharaServerException
	 */
	public boolean sendPayment(PaymentType paymentType) 
			throws NotLoggedInException, SaharaServerException, NoInternetConnectionException {
		String token = getAuthToken();
		checkInternetConnection();
		Uri.Builder uriBuilder = SaharaUtil.getServerUriBuilder(mServerUri)
				.path(SEND)
				.appendQueryParameter(KS_MESSAGE_TYPE, KS_BILLING_SEND_PAYMENT_EVENT_MESSAGE)
				.appendQueryParameter(KS_ACCOUNT_AUTHENTICATION_TOKEN, token)
				.appendQueryParameter(KS_BILLING_PAYMENT_EVENT, paymentType.toString());
		String response = mHttpManager.httpPost(uriBuilder.build());
		boolean success = false;
		try {
			JSONObject resp = new JSONObject(response);
			String resp_msg = resp.getString(KS_MESSAGE_RESPONSE);
			// Only a response field equal to KS_SUCCESS counts as accepted. Any other value or a
			// missing field gives false.
			if (resp_msg != null && resp_msg.equals(KS_SUCCESS)) {
				success = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}


	/**
	 * Register the user's credentials for Kii Cloud backups, so it can be re-downloaded
	 * to this device through Galtetor if necessary.
	 *
	 * @param kiiUsername The user's Kii Cloud username.
	 * @param kiiPassword The user's Kii Cloud password.
	 *
	 * @return Whether or not the credentials were successfully stored in Sahara.
	 * @throws NotLoggedInException 
	 * @throws SaharaServerException 
	 * @throws NoInternetConnectionException 
	 */
	public boolean registerBackupCredentials(String kiiUsername, String kiiPassword) 
			throws NotLoggedInException, SaharaServerException, NoInternetConnectionException {
		boolean success = false;
		String token = getAuthToken();
		checkInternetConnection();
		// The backup username and password are sent as query parameters together with the account
		// token.
		Uri.Builder uriBuilder = SaharaUtil.getServerUriBuilder(mServerUri)
				.path(SEND)
				.appendQueryParameter(KS_MESSAGE_TYPE, KS_BACKUP_REGISTER_MESSAGE)
				.appendQueryParameter(KS_ACCOUNT_AUTHENTICATION_TOKEN, token)
				.appendQueryParameter(KS_BACKUP_ACCOUNT, kiiUsername)
				.appendQueryParameter(KS_BACKUP_PASSWORD, kiiPassword);
		String response = mHttpManager.httpPost(uriBuilder.build());
		try {
			JSONObject resp = new JSONObject(response);
			String resp_msg = resp.getString(KS_MESSAGE_RESPONSE);
			if (resp_msg.equals(KS_SUCCESS)) {
				success = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Request the user's credentials for Kii Cloud backups, in order to download
	 * their backups.
	 *
	 * @return The user's credentials.
	 * @throws NotLoggedInException 
	 * @throws SaharaServerException 
	 * @throws NoInternetConnectionException 
	 */
	public JSONObject requestBackupCredentials() 
			throws NotLoggedInException, SaharaServerException, NoInternetConnectionException {
		String token = getAuthToken();
		checkInternetConnection();
		Uri.Builder uriBuilder = SaharaUtil.getServerUriBuilder(mServerUri)
				.path(SEND)
				.appendQueryParameter(KS_MESSAGE_TYPE, KS_BACKUP_REQUEST_MESSAGE)
				.appendQueryParameter(KS_ACCOUNT_AUTHENTICATION_TOKEN, token);
		String response = mHttpManager.httpPost(uriBuilder.build());
		// The whole parsed reply is returned without any filtering, so callers must pick out the
		// credential fields themselves. The result is null when the reply cannot be parsed.
		JSONObject credentials = null;
		try {
			credentials = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return credentials;
	}

	/**
	 * Returns the token field of a reply, or null when the reply is not JSON or has no token, for
	 * example a reply that only carries an error type. Callers treat null as failure and leave the
	 * stored token unchanged.
	 */
	private String getAuthTokenFromJson(String response) {
		String token = null;
		try {
			JSONObject respBody = new JSONObject(response);
			token = respBody.getString(KS_ACCOUNT_AUTHENTICATION_TOKEN);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return token;
	}

	/**
	 * Retrieves a uniquely generated token that represents the logged in user.
	 *
	 * @return A unique user authentication token.
	 * @throws NotLoggedInException
	 *             Indicates that this method was called when the user is not
	 *             logged in
	 */
	public String getAuthToken() throws NotLoggedInException {
		// Reads from the preference file named by PREFERENCE_KEY, under the TOKEN key, which is
		// the same place setAuthToken writes to.
		SharedPreferences prefs = Util.getSharedPreferences(mContext,
				PREFERENCE_KEY);
		String token = prefs.getString(TOKEN, null);
		// A missing token is reported by exception, so a caller that gets a return value always
		// has a non-null token.
		if (token == null)
			throw new NotLoggedInException();
		return token;
	}

	/**
	 * Writes the token, or clears it when null, with a synchronous commit. The return value tells
	 * whether the write reached storage, and the login calls and logout pass that result on to
	 * their own callers.
	 */
	private boolean setAuthToken(String token) {
		SharedPreferences.Editor editor = Util.getSharedPreferencesEditor(mContext,
				PREFERENCE_KEY);
		editor.putString(TOKEN, token);
		return editor.commit();
	}

	/**
	 * Called before each network request so that callers get NoInternetConnectionException instead
	 * of a failed HTTP call.
	 */
	private void checkInternetConnection() throws NoInternetConnectionException {
		if (!Util.isInternetConnected(mContext))
			throw new NoInternetConnectionException();
	}
}
