/*
 * Checks that ProductManager fetches the logged-in user's products from the account server, keeps
 * them on the device, and counts a product as owned only while its expiry has not passed. Setup
 * creates, and so logs into, a fresh account for every test. server.setProduct seeds one row per
 * product for that email, with an expiry of "NONE" or a java.sql.Date string. hasProduct reflects
 * the server only after updatePurchaseStatus has run.
 */
package com.galtetor.android.sdk.sahara.product;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtetor.android.sdk.sahara.SaharaManager;
import com.galtetor.android.sdk.sahara.product.ProductConstants.GaltetorProduct;
import com.galtetor.sms.AppTestRunner;
import com.galtetor.sms.Servers;
import com.galtetor.stubs.server.AccountServer;

import java.sql.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The products of the logged-in user, fetched from the stand-in server and kept on the device.
 */
@RunWith(AppTestRunner.class)
public class ProductManagerTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private AccountServer server;
    private SaharaManager sahara;
    private ProductManager products;
    private String email;

    @Before
    public void loggedIn() throws Exception {
        server = Servers.https().accounts;
        sahara = new SaharaManager(RuntimeEnvironment.getApplication(), "localhost");
        email = "user" + System.nanoTime() + "@mail.example";
        sahara.createAccount(email, "secret1");
        products = sahara.getProductManager();
    }

    @Test
    public void theServersProductsAreStoredAndHonouredUntilTheyExpire() throws Exception {
        // For a brand-new account the update succeeds but yields no products.
        assertTrue(products.updatePurchaseStatus());
        assertFalse(products.hadAnyProduct());

        server.setProduct(email, GaltetorProduct.KS_PLUS, "NONE");
        // java.sql.Date.toString gives only yyyy-mm-dd, so offsets of three days keep each expiry
        // clearly in the future or the past whatever the time of day.
        server.setProduct(email, GaltetorProduct.KS_STEALTH, new Date(System.currentTimeMillis() + 3 * DAY).toString());
        server.setProduct(email, GaltetorProduct.KS_FAKE_PIN, new Date(System.currentTimeMillis() - 3 * DAY).toString());
        assertTrue(products.updatePurchaseStatus());

        assertTrue(products.hadAnyProduct());
        // An expiry of "NONE" counts as owned with no end date.
        assertTrue(products.hasProduct(GaltetorProduct.KS_PLUS));
        assertTrue(products.hasProduct(GaltetorProduct.KS_STEALTH));
        assertFalse(products.hasProduct(GaltetorProduct.KS_FAKE_PIN));
        assertFalse(products.hasProduct(GaltetorProduct.KS_SECRET_DOOR));
    }

    @Test
    public void aTemporaryProductLastsUntilTheServerSaysOtherwise() throws Exception {
        // A product granted locally is owned at once, before any server contact.
        assertTrue(products.setProductTemporaryAvailable(GaltetorProduct.KS_SECRET_DOOR));
        assertTrue(products.hasProduct(GaltetorProduct.KS_SECRET_DOOR));
        products.updatePurchaseStatus();
        // The server has no row for this product, so the next update removes the temporary grant.
        assertFalse(products.hasProduct(GaltetorProduct.KS_SECRET_DOOR));
    }

    @Test
    public void aLoggedOutUserHasNone() throws Exception {
        server.setProduct(email, GaltetorProduct.KS_PLUS, "NONE");
        products.updatePurchaseStatus();
        sahara.logout();
        // After logout the product is gone, even though it was fetched while logged in.
        assertFalse(products.hasProduct(GaltetorProduct.KS_PLUS));
        sahara.login(email, "secret1");
        // Logging back in without a new update shows no products at all. Logout therefore dropped
        // the stored list rather than just hiding it.
        assertFalse(products.hadAnyProduct());
    }
}
