/*
 * Sends HTTP POST requests and turns server errors into typed exceptions. httpPost executes the
 * request with one shared client and reads the whole body as a string. It then checks the status
 * code: success codes return the body, and codes 400 and above throw. A 412 reply is parsed as
 * JSON so that an invalid-token error can become NotLoggedInException, while every other error
 * becomes SaharaServerException. I/O failures during the request become
 * NoInternetConnectionException.
 */
package com.galtetor.android.sdk.sahara.network;

import android.net.Uri;
import android.util.Log;

import com.galtetor.android.sdk.sahara.constants.ProtocolConstants;
import com.galtetor.android.sdk.sahara.exceptions.NoInternetConnectionException;
import com.galtetor.android.sdk.sahara.exceptions.NotLoggedInException;
import com.galtetor.android.sdk.sahara.exceptions.SaharaServerException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager implements ProtocolConstants {
    private static final String TAG = "HttpManager";
    private static final boolean DEBUG = false;

    /**
     * A single DefaultHttpClient is created per manager and reused for every httpPost call on it.
     */
    private HttpClient mHttpClient;

    public HttpManager() {
        mHttpClient = new DefaultHttpClient();
    }

    /**
     * Makes HttpPost request to server.
     *
     * @param uri
     * @return server response
     * @throws com.galtetor.android.sdk.sahara.exceptions.SaharaServerException
     * @throws com.galtetor.android.sdk.sahara.exceptions.NoInternetConnectionException
     */
    public String httpPost(Uri uri) throws SaharaServerException, NoInternetConnectionException {
        HttpPost postRequest = new HttpPost(uri.toString());

        String responseString = null;
        try {
            HttpResponse response = mHttpClient.execute(postRequest);
            HttpEntity entity = response.getEntity();
            // The body is read before the status is checked so that error replies can still be
            // parsed or quoted in the exception message.
            responseString = EntityUtils.toString(entity);

            int responseCode = response.getStatusLine().getStatusCode();

            if (responseCode >= HttpStatus.SC_BAD_REQUEST) {
                Log.w(TAG, "Server response: " + response.getStatusLine());

                // Only a 412 body is expected to be JSON. For example, a 412 whose
                // KS_MESSAGE_ERROR_TYPE field equals KS_ACCOUNT_INVALID_TOKEN_ERROR throws
                // NotLoggedInException, and any other value in that field throws
                // SaharaServerException carrying that value.
                if (responseCode == HttpStatus.SC_PRECONDITION_FAILED) {
                    try {
                        JSONObject jResult = new JSONObject(responseString);
                        final String errorMsg = jResult.getString(KS_MESSAGE_ERROR_TYPE);

                        boolean isNotLoggedIn = errorMsg.equals(KS_ACCOUNT_INVALID_TOKEN_ERROR);
                        if (isNotLoggedIn) {
                            // NotLoggedInException extends SaharaServerException, so a caller that
                            // catches only the parent type also catches this case.
                            throw new NotLoggedInException(errorMsg);
                        } else {
                            throw new SaharaServerException(errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A 412 body that is not valid JSON, or that lacks the error field, ends
                        // up here with an exception that has no message.
                        throw new SaharaServerException();
                    }
                } else {
                    throw new SaharaServerException("Error code: " + responseCode
                            + ", response string: " + responseString);
                }
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // The server could not be reached, or the connection dropped.
            e.printStackTrace();
            // The SaharaServerExceptions thrown above do not extend IOException, so they pass
            // through this catch unchanged.
            throw new NoInternetConnectionException();
        }

        return responseString;
    }
}
