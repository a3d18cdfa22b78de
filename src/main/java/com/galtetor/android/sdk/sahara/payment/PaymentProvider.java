/*
 * Lists the supported payment providers. Each constant maps to the provider name used in the
 * server request and to a client that validates that provider's purchase params. Both switches
 * cover every constant.
 */
package com.galtetor.android.sdk.sahara.payment;

import com.galtetor.android.sdk.sahara.payment.google.GooglePlayProviderClient;
import com.galtetor.android.sdk.sahara.payment.galtetor.GalteTorProviderClient;

public enum PaymentProvider {
    GOOGLE_PLAY, GALTETOR;

    
    public String getSaharaPaymentProviderName() {
        String name = null;
        switch (this) {
        case GOOGLE_PLAY:
            name = "KS_PAYMENT_PROVIDER_GOOGLE_PLAY";
            break;
        case GALTETOR:
            name = "KS_PAYMENT_PROVIDER_GALTETOR";
            break;
        }
        return name;
    }
    
    public PaymentProviderClientProtocol getPaymentProviderServiceClient() {
        PaymentProviderClientProtocol paymentProviderClient = null;
        switch (this) {
        case GOOGLE_PLAY:
            // A new client instance is created on each call; none is cached.
            paymentProviderClient = new GooglePlayProviderClient();
            break;
        case GALTETOR:
            paymentProviderClient = new GalteTorProviderClient();
            break;
        }
        return paymentProviderClient;
    }
};
