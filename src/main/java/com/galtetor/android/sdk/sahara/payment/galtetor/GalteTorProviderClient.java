package com.galtetor.android.sdk.sahara.payment.galtetor;

import com.galtetor.android.sdk.sahara.payment.PaymentProviderClientProtocol;
import com.galtetor.android.sdk.sahara.product.ProductConstants;

import java.util.Map;

/**
 * Client for communicating with the server when a purchase is made through Galtetor (coupon system).
 */
public class GalteTorProviderClient implements GalteTorProtocol, PaymentProviderClientProtocol {

    @Override
    public boolean validateParams(Map<String, String> params) {
        // Only the KS_PRODUCT key must be present; its value is not inspected.
        return params.containsKey(ProductConstants.KS_PRODUCT);
    }
}
