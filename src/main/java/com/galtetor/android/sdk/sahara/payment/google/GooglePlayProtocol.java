package com.galtetor.android.sdk.sahara.payment.google;

/**
 * Protocol for purchasing through Google Play.
 * <pre>
 * Object structure: { KS_PAYMENT_PROVIDER_GOOGLE_PLAY = { GP_APP_ID, GP_DEVELOPER_PAYLOAD, GP_EXPIRATION_DATE, GP_ITEM_ID, GP_ORDER_ID, GP_PURCHASE_STATE, GP_PURCHASE_TIME, GP_PURCHASE_TOKEN, GP_SIGNATURE, GP_SIGNED_DATA } }
 * </pre>
 */
public interface GooglePlayProtocol {
    /** Object for Google Play in. */
    String KS_PAYMENT_PROVIDER_GOOGLE_PLAY = "KS_PAYMENT_PROVIDER_GOOGLE_PLAY";
    /** Google application id. */
    String GP_APP_ID = "GP_APP_ID";
    /** Google developer payload. */
    String GP_DEVELOPER_PAYLOAD = "GP_DEVELOPER_PAYLOAD";
    /** Google expire date. */
    String GP_EXPIRATION_DATE = "GP_EXPIRATION_DATE";
    /** Google item id. */
    String GP_ITEM_ID = "GP_ITEM_ID";
    /** Google order id. */
    String GP_ORDER_ID = "GP_ORDER_ID";
    /** Google purchase state. */
    String GP_PURCHASE_STATE = "GP_PURCHASE_STATE";
    /** Google purchase time. */
    String GP_PURCHASE_TIME = "GP_PURCHASE_TIME";
    /** Google purchase token. */
    String GP_PURCHASE_TOKEN = "GP_PURCHASE_TOKEN";
    /** Google signature. */
    String GP_SIGNATURE = "GP_SIGNATURE";
    /** Google signed data. */
    String GP_SIGNED_DATA = "GP_SIGNED_DATA";
}
