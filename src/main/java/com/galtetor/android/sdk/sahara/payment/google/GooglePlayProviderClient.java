package com.galtetor.android.sdk.sahara.payment.google;

import com.galtetor.android.sdk.sahara.payment.PaymentProviderClientProtocol;
import com.galtetor.android.sdk.sahara.product.ProductConstants;

import java.util.Map;

/**
 * Sahara client for posting to server that a transaction has happened through Google Play.
 */
public class GooglePlayProviderClient implements GooglePlayProtocol, PaymentProviderClientProtocol {

    /** SKU id in Google Play. */
    public static final String PREMIUM_SKU_40_annual = "premium_anual_40";

    /** SKU id in Google Play. */
    public static final String STEALTH_SKU_1 = "stealth_package_0.99";

    /** SKU id in Google Play. */
    public static final String STEALTH_SKU_2 = "stealth_package_1.99";

    /** SKU id in Google Play. */
    public static final String PREMIUM_SKU_1 = "premium_0.99";

    /** SKU id in Google Play. */
    public static final String PREMIUM_SKU_2 = "premium_1.99";

    /** SKU id in Google Play. */
    public static final String PREMIUM_SKU_3 = "premium_2.99";

    /** SKU id in Google Play. */
    public static final String PREMIUM_SKU_4 = "premium_3.99";

    /** SKU id in Google Play. */
    public static final String PREMIUM_SKU_5 = "premium_4.99";

    /** SKU id in Google Play. */
    public static final String FAKE_PIN_SKU_1 = "fake_pin_0.99";

    /** SKU id in Google Play. */
    public static final String FAKE_PIN_SKU_2 = "fake_pin_1.99";

    /**
     * Returns the Google PLay SKU based on a Galtetor product, price and period.
     * @param galteTorProduct The product. Pin, KS plus or KS Stealth.
     * @param price The price for this product.
     * @param time The period in months.
     * @return The Google SKU.
     */
    public static String getSKU(ProductConstants.GaltetorProduct galteTorProduct, double price, int time) {
        // Stays null for KS_SECRET_DOOR, which has no case below, so callers can get null back.
        String sku = null;
        switch (galteTorProduct) {
            case KS_PLUS:
                if (time == 1) {
                    // Any other monthly price falls back to the 4.99 SKU.
                    if (price == 4.99) {
                        sku = PREMIUM_SKU_5;
                    } else if (price == 3.99) {
                        sku = PREMIUM_SKU_4;
                    } else if (price == 2.99) {
                        sku = PREMIUM_SKU_3;
                    } else if (price == 1.99) {
                        sku = PREMIUM_SKU_2;
                    } else if (price == 0.99) {
                        sku = PREMIUM_SKU_1;
                    } else {
                        sku = PREMIUM_SKU_5;
                    }
                } else if (time == 12) {
                    sku = PREMIUM_SKU_40_annual;
                } else {
                    // Periods other than 1 or 12 months also fall back to the 4.99 SKU.
                    sku = PREMIUM_SKU_5;
                }
                break;
            case KS_STEALTH:
                // Every stealth price other than 1.99 maps to the 0.99 SKU.
                if (price == 1.99) {
                    sku = STEALTH_SKU_2;
                } else {
                    sku = STEALTH_SKU_1;
                }
                break;
            case KS_FAKE_PIN:
                if (price == 1.99) {
                    sku = FAKE_PIN_SKU_2;
                } else if (price == 0.99) {
                    sku = FAKE_PIN_SKU_1;
                } else {
                    // An unknown fake pin price maps to the 1.99 SKU, while stealth falls back to
                    // its 0.99 SKU.
                    sku = FAKE_PIN_SKU_2;
                }
                break;

        }
        return sku;
    }

    /**
     * Returns Galtetor product based on Google Play SKU.
     * @param sku The Google Play SKU.
     * @return The Galtetor product.
     */
    public static ProductConstants.GaltetorProduct getGalteTorProductForSKU(String sku) {
        // Matching is by prefix only, so price and period are lost; "premium_anual_40" and
        // "premium_0.99" both give KS_PLUS. Null, unknown prefixes and KS_SECRET_DOOR all give
        // null.
        ProductConstants.GaltetorProduct id = null;
        if (sku == null) {
            id = null;
        } else if (sku.startsWith("premium")) {
            id = ProductConstants.GaltetorProduct.KS_PLUS;
        } else if (sku.startsWith("fake_pin")) {
            id = ProductConstants.GaltetorProduct.KS_FAKE_PIN;
        } else if (sku.startsWith("stealth_package")) {
            id = ProductConstants.GaltetorProduct.KS_STEALTH;
        }
        return id;
    }

    @Override
    public boolean validateParams(Map<String, String> params) {
        // Keys only need to be present, so null values pass. Developer payload, signed data and
        // signature are not required. A null map returns false.
        return params != null && params.containsKey(GP_APP_ID)
            && params.containsKey(GP_ITEM_ID)
            && params.containsKey(GP_ORDER_ID)
            && params.containsKey(GP_PURCHASE_STATE)
            && params.containsKey(GP_PURCHASE_TIME)
            && params.containsKey(GP_PURCHASE_TOKEN);
    }
}
