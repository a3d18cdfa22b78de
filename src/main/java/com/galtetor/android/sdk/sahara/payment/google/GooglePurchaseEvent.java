package com.galtetor.android.sdk.sahara.payment.google;

import com.galtetor.android.sdk.payment.BillingConstants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is used to encode a purchase of anything through Google Play.
 */
public class GooglePurchaseEvent implements GooglePlayProtocol {
    // Google encoded data.
    private BillingConstants.PurchaseState purchaseState;
    private String appId;
    private String itemId;
    private String orderId;
    private long purchaseTime;
    private String purchaseToken;
    private String developerPayload;
    private String signedData;
    private String signature;

    /**
     * Creates a new purchase event for Google Play. Params are basically copied over.
     *
     * @param state Purchase state.
     * @param appid App id.
     * @param itemid Item id.
     * @param orderid Order id.
     * @param time Purchase time.
     * @param token Purchase token.
     * @param payload Developer payload.
     * @param data Signed data.
     * @param sig Signature.
     */
    public GooglePurchaseEvent(BillingConstants.PurchaseState state, String appid, String itemid, String orderid, long time, String token, String payload, String data, String sig) {
        // Values are stored as given, with no checks, so null fields reach getSaharaParams
        // unchanged.
        this.purchaseState = state;
        this.appId = appid;
        this.itemId = itemid;
        this.orderId = orderid;
        this.purchaseTime = time;
        this.purchaseToken = token;
        this.developerPayload = payload;
        this.signedData = data;
        this.signature = sig;
    }

    /**
     * Returns the object that needs to be sent to the server.
     * @return The object for the server.
     */
    public Map<String, String> getSaharaParams() {
        // LinkedHashMap keeps the order of the puts below when the map is iterated.
        Map<String, String> data = new LinkedHashMap<>();
        // A null purchaseState throws NullPointerException here. The other fields may be null and
        // are stored as null values.
        data.put(GP_PURCHASE_STATE, purchaseState.name());
        data.put(GP_APP_ID, appId);
        data.put(GP_ITEM_ID, itemId);
        data.put(GP_ORDER_ID, orderId);
        // The time is sent as a decimal string, so 1500 becomes "1500".
        data.put(GP_PURCHASE_TIME, Long.toString(purchaseTime));
        data.put(GP_PURCHASE_TOKEN, purchaseToken);
        data.put(GP_DEVELOPER_PAYLOAD, developerPayload);
        data.put(GP_SIGNED_DATA, signedData);
        data.put(GP_SIGNATURE, signature);
        return data;
    }
}
