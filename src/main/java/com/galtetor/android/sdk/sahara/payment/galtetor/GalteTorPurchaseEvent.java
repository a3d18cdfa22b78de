package com.galtetor.android.sdk.sahara.payment.galtetor;

import com.galtetor.android.sdk.sahara.product.ProductConstants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Event is used to handle a purchase through Galtetor (coupon codes).
 */
public class GalteTorPurchaseEvent implements GalteTorProtocol {
    // Galtetor enum product
    private ProductConstants.GaltetorProduct product;

    /**
     * Creates a new purchase through Galtetor.
     * @param product Galtetor Product.
     */
    public GalteTorPurchaseEvent(ProductConstants.GaltetorProduct product) {
        this.product = product;
    }

    /**
     * Returns the data needed to update Sahara.
     * @return The data needed.
     */
    public Map<String, String> getSaharaParams() {
        Map<String, String> map = new LinkedHashMap<>();
        // The enum constant name is stored, so KS_PLUS becomes "KS_PLUS" under the KS_PRODUCT key.
        // A null product throws here.
        map.put(ProductConstants.KS_PRODUCT, product.name());
        return map;
    }

}
