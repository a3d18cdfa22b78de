/*
 * Registers client-side purchases with the Sahara server and keeps a local buffer of purchases
 * that could not be sent yet. A purchase is checked by its provider's client and sent together
 * with the account token. It is stored in SharedPreferences instead when the user is not logged
 * in, when the device is offline, or when the server reply asks for a later retry. The buffer is a
 * JSON array string of objects, each holding the provider's enum name and its params as a nested
 * JSON string. flushBufferedPurchases replays that array once the user is logged in and online,
 * then stores back only the entries that failed.
 */
package com.galtetor.android.sdk.sahara.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;

import com.galtetor.android.sdk.Util;
import com.galtetor.android.sdk.sahara.SaharaManager;
import com.galtetor.android.sdk.sahara.SaharaUtil;
import com.galtetor.android.sdk.sahara.constants.EndpointConstants;
import com.galtetor.android.sdk.sahara.constants.ProtocolConstants;
import com.galtetor.android.sdk.sahara.exceptions.NoInternetConnectionException;
import com.galtetor.android.sdk.sahara.exceptions.NotLoggedInException;
import com.galtetor.android.sdk.sahara.exceptions.SaharaServerException;
import com.galtetor.android.sdk.sahara.network.HttpManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManager implements EndpointConstants, ProtocolConstants {
    private Context mContext;
    private String mServerUri;
    private HttpManager mHttpManager;
    private SaharaManager mSahara;

    private static final String sharedPreferenceKey = "com.galtetor.sdk.payment";
    /**
     * The whole buffer is one JSON array string under this key. When the key is absent, the buffer
     * counts as empty.
     */
    private static final String keyPurchaseBuffer = "keyPurchaseBuffer";

    // Just names keys for local JSONObject which is encoded by keyPurchaseBuffer.
    private static final String PROVIDER = "provider";
    private static final String PARAMS = "params";

    public PaymentManager(Context context, String serverUri, SaharaManager sahara) {
        mHttpManager = new HttpManager();
        mContext = context;
        mServerUri = serverUri;
        mSahara = sahara;
    }

    /**
     * Method sends data from received from payment provider (GooglePlay, GalteTor or other) to Sahara server.
     * Data format and data types will depend on the payment provider.
     *
     * @param provider
     * @param params
     * @return true in success, false otherwise
     * @throws com.galtetor.android.sdk.sahara.exceptions.SaharaServerException
     * @throws com.galtetor.android.sdk.sahara.exceptions.NoInternetConnectionException
     *
     */
    public boolean registerClientSidePayment(PaymentProvider provider, Map<String, String> params) throws SaharaServerException, NoInternetConnectionException {
        PaymentProviderClientProtocol providerService = provider.getPaymentProviderServiceClient();

        boolean areParamsValid = providerService.validateParams(params);
        // Invalid params are rejected before any buffering, so they are never stored for a retry.
        if (!areParamsValid) {
            throw new SaharaServerException("Parameters to register GooglePlay purchase are not valid");
        }

        String authToken;
        try {
            authToken = mSahara.getAuthToken();
        } catch (NotLoggedInException e1) {
            try {
                addPurchaseToBuffer(provider, params);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new SaharaServerException("Error while storing purchase in buffer for not logged in user.");
            }
            return true;
        }

        // When offline, the purchase is buffered first and the exception is thrown after. A
        // buffering error is only printed, so the caller still sees the offline exception.
        if (!Util.isInternetConnected(mContext)) {
            try {
                addPurchaseToBuffer(provider, params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            throw new NoInternetConnectionException();
        }

        // The params map is sent as a single JSON string. For example, {a=1} becomes the dataset
        // value {"a":"1"}.
        Uri.Builder builder = SaharaUtil.getServerUriBuilder(mServerUri)
            .path("/route/send")
            .appendQueryParameter(KS_MESSAGE_TYPE, PaymentProtocol.KS_PAYMENT_SEND_PAYMENT_MESSAGE)
            .appendQueryParameter(PaymentProtocol.KS_PAYMENT_PROVIDER, provider.getSaharaPaymentProviderName())
            .appendQueryParameter(KS_ACCOUNT_AUTHENTICATION_TOKEN, authToken)
            .appendQueryParameter(PaymentProtocol.KS_PAYMENT_PROVIDER_DATASET, new JSONObject(params).toString());

        // NotLoggedInException and other server errors thrown by httpPost pass straight to the
        // caller; this path does not buffer them.
        String serverResponse = mHttpManager.httpPost(builder.build());

        try {
            // Checking for incoming server error and returns true if all is ok.
            JSONObject jReturn = new JSONObject(serverResponse);

            // There are four outcomes. A success reply returns true. A payment error of type
            // PROBLEM_WHILE_VALIDATING_PURCHASE is buffered and returns true. Any other payment
            // error returns false without buffering. Any unrecognised reply is buffered and
            // returns true.
            if (jReturn.has(KS_MESSAGE_RESPONSE) && jReturn.getString(KS_MESSAGE_RESPONSE).equals(KS_SUCCESS)) {
                return true;
            } else if (jReturn.has(KS_MESSAGE_ERROR_TYPE) && jReturn.getString(KS_MESSAGE_ERROR_TYPE).equals(PaymentProtocol.KS_PAYMENT_ERROR)) {
                if (jReturn.has(PaymentProtocol.KS_PAYMENT_ERROR_TYPE) && jReturn.getString(PaymentProtocol.KS_PAYMENT_ERROR_TYPE).equals("PROBLEM_WHILE_VALIDATING_PURCHASE")) {
                    addPurchaseToBuffer(provider, params);
                    return true;
                } else {
                    return false;
                }
            } else {
                addPurchaseToBuffer(provider, params);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Check if there is some purchase for registration in the purchase buffer.
     *
     * @return
     */
    public boolean hasBufferedPurchases() {
        // This needs no parsing. Any stored string counts as buffered, even an empty array.
        return getSharedPrefs().getString(keyPurchaseBuffer, null) != null;
    }

    /**
     * Use this method to send all purchases saved in purchase buffer at the right time (after the sucessful login/.)
     *
     * @return Number of unsuccessfull purchases, or -1 if the purchase buffer is empty or can't be parsed.
     * @throws NotLoggedInException
     * @throws NoInternetConnectionException
     * @throws SaharaServerException
     */
    public int flushBufferedPurchases() throws NotLoggedInException, NoInternetConnectionException, SaharaServerException, JSONException {
        // Connectivity is checked before the buffer is read, so an offline call leaves the buffer
        // untouched.
        if (!Util.isInternetConnected(mContext)) {
            throw new NoInternetConnectionException();
        }

        // The token itself is discarded. The call is made so that NotLoggedInException is thrown
        // before any purchase is sent.
        mSahara.getAuthToken();

        String purchaseBuffer = getSharedPrefs().getString(keyPurchaseBuffer, null);
        if (purchaseBuffer != null) {
            List<Pair<PaymentProvider, Map<String, String>>> failed = new ArrayList<Pair<PaymentProvider, Map<String, String>>>();

            try {
                final JSONArray jPurchases = new JSONArray(purchaseBuffer);

                for (int i = 0; i < jPurchases.length(); i++) {
                    final JSONObject purchase = (JSONObject) jPurchases.get(i);
                    // An entry missing either key is skipped and not collected as failed, so the
                    // clear below drops it.
                    if (validateJsonPurchase(purchase)) {
                        final PaymentProvider provider = getPaymentProvider(purchase);
                        final Map<String, String> params = getPurchaseParams(purchase);
                        // An exception from this call escapes before the buffer is cleared, which
                        // leaves the stored buffer as it was.
                        final boolean success = registerClientSidePayment(provider, params);
                        if (!success) {
                            failed.add(Pair.create(provider, params));
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A buffer that cannot be parsed is left in storage and reported as -1.
                return -1;
            }

            SharedPreferences.Editor editor = getSharedPrefsEditor();
            // Writing null under the key removes it, so hasBufferedPurchases becomes false.
            editor.putString(keyPurchaseBuffer, null);
            editor.commit();

            // Each failed entry is appended again. For example, with 3 entries of which 1 returns
            // false, the buffer ends with 1 entry and the method returns 1.
            for (Pair<PaymentProvider, Map<String, String>> p : failed) {
                addPurchaseToBuffer(p.first, p.second);
            }

            return failed.size();
        }
        return -1;
    }

    /**
     * This reads the stored array, or starts a new one, appends one entry, and writes the whole
     * array back. It returns the result of commit, which writes synchronously.
     */
    private boolean addPurchaseToBuffer(PaymentProvider paymentProvider, Map<String, String> params) throws JSONException {
        final JSONArray purchases;
        if (!hasBufferedPurchases()) {
            purchases = new JSONArray();
        } else {
            String purchasesJson = getSharedPrefs().getString(keyPurchaseBuffer, null);
            purchases = new JSONArray(purchasesJson);
        }
        purchases.put(getPurchaseInJson(paymentProvider, params));
        SharedPreferences.Editor editor = getSharedPrefsEditor();
        editor.putString(keyPurchaseBuffer, purchases.toString());
        return editor.commit();
    }

    private static JSONObject getPurchaseInJson(PaymentProvider provider, Map<String, String> params) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(PROVIDER, provider.name());
        // The params are stored as a JSON string rather than a nested object, so getPurchaseParams
        // must parse that string a second time.
        json.put(PARAMS, new JSONObject(params).toString());
        return json;
    }

    private static PaymentProvider getPaymentProvider(JSONObject json) throws JSONException {
        if (!validateJsonPurchase(json)) return null;
        // This reverses provider.name(). A name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        return PaymentProvider.valueOf(json.getString(PROVIDER));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> getPurchaseParams(JSONObject json) throws JSONException {
        if (!validateJsonPurchase(json)) return null;
        // It returns null for an entry without both keys. Every value is read back with getString,
        // so the map holds only strings.
        final JSONObject json1 = new JSONObject(json.getString(PARAMS));
        Iterator<String> itr = json1.keys();
        Map<String, String> resultMap = new HashMap<String, String>();
        while (itr.hasNext()) {
            String key = itr.next();
            String val = json1.getString(key);
            resultMap.put(key, val);
        }
        return resultMap;
    }

    private static boolean validateJsonPurchase(JSONObject singlePurchaseJson) {
        // It checks only that both keys are present, not the types of their values.
        return singlePurchaseJson.has(PROVIDER) && singlePurchaseJson.has(PARAMS);
    }

    private SharedPreferences getSharedPrefs() {
        // The reading helper and the editing helper below pass the same sharedPreferenceKey.
        return Util.getSharedPreferences(mContext, sharedPreferenceKey);
    }

    private SharedPreferences.Editor getSharedPrefsEditor() {
        return Util.getSharedPreferencesEditor(mContext, sharedPreferenceKey);
    }
}
