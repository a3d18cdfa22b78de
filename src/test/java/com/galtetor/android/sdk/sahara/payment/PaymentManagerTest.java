/*
 * Checks that the payment manager sends client-side purchases from either provider to the account
 * server, refuses an incomplete one, and holds purchases made while logged out or offline until
 * flushBufferedPurchases sends them. Each test builds a fresh SaharaManager against the shared
 * HTTPS test server and reads what that server received from its messages list, where the last
 * entry is the newest request. Implementing PaymentProtocol lets the tests use its KS_ key
 * constants without qualifying them.
 */
package com.galtetor.android.sdk.sahara.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtetor.android.sdk.payment.BillingConstants;
import com.galtetor.android.sdk.sahara.SaharaManager;
import com.galtetor.android.sdk.sahara.exceptions.NoInternetConnectionException;
import com.galtetor.android.sdk.sahara.exceptions.SaharaServerException;
import com.galtetor.android.sdk.sahara.payment.galtetor.GalteTorPurchaseEvent;
import com.galtetor.android.sdk.sahara.payment.google.GooglePlayProviderClient;
import com.galtetor.android.sdk.sahara.payment.google.GooglePurchaseEvent;
import com.galtetor.android.sdk.sahara.product.ProductConstants.GaltetorProduct;
import com.galtetor.sms.AppTestRunner;
import com.galtetor.sms.Servers;
import com.galtetor.stubs.server.AccountServer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Client-side purchases registered with the stand-in server, and the buffer that keeps them while
 * they can't be sent.
 */
@RunWith(AppTestRunner.class)
public class PaymentManagerTest implements PaymentProtocol {
    private AccountServer server;
    private SaharaManager sahara;
    private PaymentManager payments;
    private String email;

    @Before
    public void client() throws Exception {
        // Servers.https() returns the same running server for every test, so messages keeps
        // growing across tests. That is why the assertions read the last entry, or positions
        // counted from a saved size, and never absolute indexes.
        server = Servers.https().accounts;
        sahara = new SaharaManager(RuntimeEnvironment.getApplication(), "localhost");
        payments = sahara.getPaymentManager();
        // nanoTime makes each address new on the long-lived server, so createAccount never meets
        // an account left over from an earlier test.
        email = "user" + System.nanoTime() + "@mail.example";
    }

    /**
     * Builds the Sahara parameters of a completed Google Play purchase of KS_PLUS at 2.99. Before
     * building them, it checks the SKU mapping in both directions, so a change to SKU naming fails
     * here rather than in a server round trip.
     */
    private static Map<String, String> googlePurchase() {
        String sku = GooglePlayProviderClient.getSKU(GaltetorProduct.KS_PLUS, 2.99, 1);
        assertEquals("premium_2.99", sku);
        assertEquals(GaltetorProduct.KS_PLUS, GooglePlayProviderClient.getGalteTorProductForSKU(sku));
        return new GooglePurchaseEvent(BillingConstants.PurchaseState.PURCHASED, "com.galtetor.sms", sku,
                "GPA.1111", 1700000000000L, "token-1", "payload", "{}", "sig").getSaharaParams();
    }

    /**
     * Returns the most recent request the server recorded. If nothing has been recorded yet,
     * size() - 1 is -1 and get throws.
     */
    private Map<String, String> lastSent() {
        return server.messages.get(server.messages.size() - 1);
    }

    @Test
    public void purchasesOfBothProvidersAreRegistered() throws Exception {
        // Logging in first makes the purchase go straight to the server rather than into the
        // buffer, which the final assertFalse confirms.
        sahara.createAccount(email, "secret1");
        assertTrue(payments.registerClientSidePayment(PaymentProvider.GOOGLE_PLAY, googlePurchase()));
        assertEquals("KS_PAYMENT_PROVIDER_GOOGLE_PLAY", lastSent().get(KS_PAYMENT_PROVIDER));
        // The provider-specific fields travel as a single JSON string parameter. The purchase time
        // comes back as the decimal text of the epoch milliseconds.
        JSONObject dataset = new JSONObject(lastSent().get(KS_PAYMENT_PROVIDER_DATASET));
        assertEquals("premium_2.99", dataset.getString("GP_ITEM_ID"));
        assertEquals("PURCHASED", dataset.getString("GP_PURCHASE_STATE"));
        assertEquals("1700000000000", dataset.getString("GP_PURCHASE_TIME"));

        Map<String, String> coupon = new GalteTorPurchaseEvent(GaltetorProduct.KS_STEALTH).getSaharaParams();
        assertTrue(payments.registerClientSidePayment(PaymentProvider.GALTETOR, coupon));
        assertEquals("KS_PAYMENT_PROVIDER_GALTETOR", lastSent().get(KS_PAYMENT_PROVIDER));
        assertEquals("KS_STEALTH", new JSONObject(lastSent().get(KS_PAYMENT_PROVIDER_DATASET)).getString("KS_PRODUCT"));
        assertFalse(payments.hasBufferedPurchases());
    }

    @Test
    public void invalidParamsAreRefused() throws Exception {
        // No account is created in this test, yet the call must throw instead of buffering. A
        // refused purchase is therefore never kept for a later retry.
        Map<String, String> params = googlePurchase();
        params.remove("GP_ORDER_ID");
        try {
            payments.registerClientSidePayment(PaymentProvider.GOOGLE_PLAY, params);
            fail("accepted");
        } catch (SaharaServerException expected) {
        }
        assertFalse(payments.hasBufferedPurchases());
    }

    @Test
    public void purchasesWaitForALoginAndAConnection() throws Exception {
        // With nobody logged in, registration still reports true, and the purchase is kept locally
        // instead of being sent.
        assertTrue(payments.registerClientSidePayment(PaymentProvider.GALTETOR,
                new GalteTorPurchaseEvent(GaltetorProduct.KS_PLUS).getSaharaParams()));
        assertTrue(payments.hasBufferedPurchases());

        sahara.createAccount(email, "secret1");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so that it can be restored after the offline step. A
        // null active network is what makes the manager see no connection.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            // Sending while offline throws. The flush below still sends this purchase, so the
            // failed registration was added to the buffer behind the earlier one.
            payments.registerClientSidePayment(PaymentProvider.GOOGLE_PLAY, googlePurchase());
            fail("sent offline");
        } catch (NoInternetConnectionException expected) {
        }
        shadowOf(cm).setActiveNetworkInfo(online);

        int sentBefore = server.messages.size();
        // Flushing returns 0 and empties the buffer. It sends exactly the two held purchases, in
        // the order they were buffered: GalteTor first, then Google Play last.
        assertEquals(0, payments.flushBufferedPurchases());
        assertFalse(payments.hasBufferedPurchases());
        assertEquals(sentBefore + 2, server.messages.size());
        assertEquals("KS_PAYMENT_PROVIDER_GALTETOR", server.messages.get(sentBefore).get(KS_PAYMENT_PROVIDER));
        assertEquals("KS_PAYMENT_PROVIDER_GOOGLE_PLAY", lastSent().get(KS_PAYMENT_PROVIDER));
    }
}
