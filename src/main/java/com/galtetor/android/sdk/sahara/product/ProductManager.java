package com.galtetor.android.sdk.sahara.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.galtetor.android.sdk.Util;
import com.galtetor.android.sdk.sahara.SaharaManager;
import com.galtetor.android.sdk.sahara.SaharaUtil;
import com.galtetor.android.sdk.sahara.constants.EndpointConstants;
import com.galtetor.android.sdk.sahara.constants.ProtocolConstants;
import com.galtetor.android.sdk.sahara.exceptions.NoInternetConnectionException;
import com.galtetor.android.sdk.sahara.exceptions.NotLoggedInException;
import com.galtetor.android.sdk.sahara.exceptions.SaharaServerException;
import com.galtetor.android.sdk.sahara.network.HttpManager;

import java.sql.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the products a user may or may not be apart of. These can be synced with the server to ensure the latest is always gotten.
 */
public class ProductManager implements ProductConstants, EndpointConstants, ProtocolConstants {
    private static final String TAG = "ProductManager";
    private static final boolean DEBUG = false;
    /**
     * Every read and write in this class uses this preferences file, so renaming it loses stored
     * products.
     */
    private static final String sharedPreferenceKey = "com.galtetor.sdk.product";

    private Context mContext;
    private String mServerUri;
    private SaharaManager mSahara;
    private HttpManager mHttpManager = new HttpManager();

    /**
     * Creates a new product manager.
     * @param context The context of object.
     * @param serverUri The server uri for the server the product call is going to.
     * @param manager The interface a client uses to make requests to the server.
     */
    public ProductManager(Context context, String serverUri, SaharaManager manager) {
        mContext = context;
        mServerUri = serverUri;
        mSahara = manager;
    }

    /**
     * This is used to see if the user has bought an product or been given an product. This is important, because this changes
     * the user's behavior so much. Communicates with server to see if the user is a part of any products. Returns true if it was able to
     * update locally, or false if it couldn't. This does NOT mean the user doesn't have a product.
     * @return true if it was able to update locally, or false if it couldn't.
     * @throws NoInternetConnectionException If the device does not have an internet connection.
     * @throws SaharaServerException A problem with the json format of the response.
     * @throws NotLoggedInException When user has not logged into app yet.
     */
    public boolean updatePurchaseStatus() throws NoInternetConnectionException, SaharaServerException, NotLoggedInException {
        // This runs before the connectivity check, so a logged-out user gets NotLoggedInException
        // even when offline.
        String auth = mSahara.getAuthToken();

        if (!Util.isInternetConnected(mContext)) {
            // No wifi or internet, therefore can't check as of now
            throw new NoInternetConnectionException();
        }
        Uri.Builder builder = SaharaUtil.getServerUriBuilder(mServerUri).path("/route/send")
            .appendQueryParameter("KS_MESSAGE_TYPE", "KS_PRODUCT_FETCH_ACTIVE_PRODUCTS_MESSAGE")
            .appendQueryParameter("KS_ACCOUNT_AUTHENTICATION_TOKEN", auth);
        String msg = mHttpManager.httpPost(builder.build());

        // A null response is not an exception. It returns false and leaves the stored products as
        // they were.
        if (msg == null) {
            // It could be that the wifi isn't working, but it could be other things. Either respond with a server error, or
            // make the http manager throw an exception.
            return false;
        }

        try {
            JSONObject res = new JSONObject(msg);
            if (res.has(KS_PRODUCT)) {
                // The server's product map replaces the stored one entirely, so grants from
                // setProductTemporaryAvailable are dropped unless the server lists them.
                JSONObject products = new JSONObject(res.getString(KS_PRODUCT));
                setProduct(products.toString());
            } else {
                // This is not a JSONException, so it leaves the try unchanged rather than being
                // rewrapped below.
                throw new SaharaServerException("Expected " + KS_PRODUCT + " to be there");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new SaharaServerException("Error with message format from KS_PRODUCT_FETCH_ACTIVE_PRODUCTS_MESSAGE");
        }
        return true;
    }

    /**
     * Has bought or been given an product before using the app.
     * @return True if the user has bought product or been given an product before, or false if otherwise.
     */
    public boolean hadAnyProduct() {
        try {
            // This is called only to test login. A logged-out user has local products wiped, so
            // grants don't outlive the session.
            mSahara.getAuthToken();
        } catch (NotLoggedInException e) {
            clearProductsLocal();
            e.printStackTrace();
            return false;
        }
        String productsString = Util.getSharedPreferences(mContext, sharedPreferenceKey).getString(KS_PRODUCT, null);

        if (productsString != null) {
            try {
                JSONObject products = new JSONObject(productsString);
                // "{}" counts as no product. Any key counts, including an expired one. Unparsable
                // stored text also gives false.
                if (products.length() > 0) {
                    return true;
                }
            } catch (JSONException e) {
            }
        }
        return false;
    }

    /**
     * Checks to see if the user has bought an product or been given an product. This is important, because this changes the user's
     * behavior so much. Read from local storage. Assumes setProduct() has been successfully called at some point.
     * @param galteTorProduct The product.
     * @return True if the user actually has this product at this moment, false if otherwise.
     */
    public boolean hasProduct(GaltetorProduct galteTorProduct) {
        String galteTorProductId = galteTorProduct.name();
        try {
            mSahara.getAuthToken();
        } catch (NotLoggedInException e) {
            clearProductsLocal();
            return false;
        }
        String productsString = Util.getSharedPreferences(mContext, sharedPreferenceKey).getString(KS_PRODUCT, null);

        if (productsString != null) {
            try {
                JSONObject products = new JSONObject(productsString);
                if (products.has(galteTorProductId)) {
                    // Stored values are either "NONE" for no expiry or a date in the
                    // yyyy-[m]m-[d]d form that Date.valueOf accepts.
                    String expirationDateString = products.getString(galteTorProductId);

                    if (expirationDateString.equals("NONE")) {
                        // User has the product forever.
                        return true;
                    }

                    Date expirationDate = null;

                    // A malformed date makes valueOf throw IllegalArgumentException, which denies
                    // the product.
                    try {
                        expirationDate = Date.valueOf(expirationDateString);
                        if (expirationDate == null) {
                            // No usable expiration date.
                            return false;
                        }
                    } catch (IllegalArgumentException e) {
                        return false;
                    }

                    Date now = new Date(System.currentTimeMillis());

                    // valueOf gives midnight at the start of the expiry day in the default zone,
                    // so access ends as that day begins, not at its end.
                    if (expirationDate.before(now)) {
                        // User's product has expired.
                    } else {
                        // User's product has not expired yet.
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * This defaults the product information to there being no paid for products.
     * @return True if it was successfully defaulted, or false if otherwise.
     */
    public boolean clearProductsLocal() {
        // Putting null removes the key in Android SharedPreferences, so later reads see null and
        // report no products.
        return setProduct(null);
    }

    /**
     * This sets product access temporarily (for two days), in order to allow it to be quickly changed through the server later.
     * @param galteTorProduct The product.
     * @return True if the product was saved, or false if otherwise.
     */
    public boolean setProductTemporaryAvailable(GaltetorProduct galteTorProduct) {
        String galteTorProductId = galteTorProduct.name();
        String productsString = Util.getSharedPreferences(mContext, sharedPreferenceKey).getString(KS_PRODUCT, null);

        try {
            JSONObject products;
            // Existing entries are kept and only this product's entry is overwritten. That
            // includes a "NONE" entry, so permanent access is cut to a temporary one.
            if (productsString == null) {
                products = new JSONObject();
            } else {
                products = new JSONObject(productsString);
            }

            // toString keeps only the day, so the time is dropped. A grant made at 18:00 on day 1
            // is stored as day 3 and ends at 00:00 on day 3, 30 hours later. Access always lasts
            // between 24 and 48 hours.
            Date tmpExpirationDate = new Date(System.currentTimeMillis() + (TimeUnit.DAYS.toMillis(2)));
            products.put(galteTorProductId, tmpExpirationDate.toString());
            SharedPreferences.Editor editor = Util.getSharedPreferencesEditor(mContext, sharedPreferenceKey);
            editor.putString(KS_PRODUCT, products.toString());
            // commit writes synchronously and returns whether the write succeeded.
            return editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * May set product to null, therefore clearing it. This is how we clear it, because it's easier than handling JSON objects.
     * @param json The json object for products.
     * @return True if the putString() was a success, or false if otherwise.
     */
    private boolean setProduct(String json) {
        // A null json removes the key, which every reader here treats as having no products.
        SharedPreferences.Editor pref = Util.getSharedPreferencesEditor(mContext, sharedPreferenceKey);
        pref.putString(KS_PRODUCT, json);
        return pref.commit();
    }
}
