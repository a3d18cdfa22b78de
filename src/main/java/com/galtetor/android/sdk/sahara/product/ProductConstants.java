package com.galtetor.android.sdk.sahara.product;

/**
 * Constants relating to updating a user's product upgrade.
 */
public interface ProductConstants {
    /** Enum for different actual products, NOT how they are bought. */
    public enum GaltetorProduct {
        /** Enum for being able to add Fake Pins to app. */
        KS_FAKE_PIN,
        /** Product allows you to show a hidden view behind normal pin entry. */
        KS_SECRET_DOOR,
        /** Galtetor extra features not related to Fake Pin or secret door. */
        KS_PLUS,
        /** Access to hiding the app. */
        KS_STEALTH
    }

    /**
     * JSON object for products the user is a part of.
     */
    String KS_PRODUCT = "KS_PRODUCT";

    /**
     * Date object of a user's membership ending.
     */
    String KS_PRODUCT_EXPIRATION_DATE = "KS_PRODUCT_EXPIRATION_DATE";
}
