package com.galtetor.android.sdk.sahara.payment.galtetor;

/**
 * Protocol for purchasing through Galtetor.
 * <pre>
 * Object structure: { KS_PAYMENT_PROVIDER_GALTETOR: { } }
 * </pre>
 */
public interface GalteTorProtocol {
    /** String for object in. */
    String KS_PAYMENT_PROVIDER_GALTETOR = "KS_PAYMENT_PROVIDER_GALTETOR";
}
