/*
 * Checks a provider's purchase params before they are sent or buffered.
 */
package com.galtetor.android.sdk.sahara.payment;

import java.util.Map;

public interface PaymentProviderClientProtocol {
    boolean validateParams(Map<String, String> params);
}
