/*
 * Checks GalteTorPurchaseObserver through a minimal subclass: postPurchaseStateChange must deliver
 * the callback on the thread of the Handler passed to the constructor, and startBuyPageActivity
 * must start the pending intent's activity from the observer's Activity. Only the seven-argument
 * onPurchaseStateChange records anything; the other callbacks are empty.
 */
package com.galtetor.android.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.galtetor.android.sdk.payment.BillingConstants.BillingResponseCode;
import com.galtetor.android.sdk.payment.BillingConstants.PurchaseState;
import com.galtetor.sms.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The purchase observer that a buying screen of the app supplies to the SDK.
 */
@RunWith(AppTestRunner.class)
public class GalteTorPurchaseObserverTest {

    static class Observer extends GalteTorPurchaseObserver {
        /**
         * State, productId, time and payload joined by spaces, so a single string comparison also
         * checks the argument order.
         */
        String purchase;
        /**
         * The thread the callback ran on, compared with the HandlerThread afterwards.
         */
        Thread thread;

        Observer(Activity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onPurchaseStateChange(PurchaseState state, String productId, long time, String payload,
                String status, String receipt, String signature) {
            purchase = state + " " + productId + " " + time + " " + payload;
            thread = Thread.currentThread();
        }

        @Override
        public void onPurchaseStateChange(PurchaseState state, String orderId, String productId, long time,
                String payload, String status, String receipt, String signature) {
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
        }

        @Override
        public void onRequestPurchaseResponse(GalteTorPaymentService.RequestPurchase request, BillingResponseCode code) {
        }

        @Override
        public void onRestoreTransactionsResponse(GalteTorPaymentService.RestoreTransactions request, BillingResponseCode code) {
        }
    }

    @Test
    public void aPurchaseStateChangeArrivesOnTheHandlersThread() {
        HandlerThread billing = new HandlerThread("billing");
        billing.start();
        // A purchase state change needs no Activity, so null is passed; the Handler runs on the
        // billing thread, not the test thread.
        Observer observer = new Observer(null, new Handler(billing.getLooper()));
        // The fourth argument, token-1, arrives as the callback's payload, and payload, {} and sig
        // fill status, receipt and signature.
        observer.postPurchaseStateChange(PurchaseState.PURCHASED, "premium_2.99", 1500L, "token-1", "payload", "{}", "sig");
        // Nothing runs until the billing looper is drained, so the fields are read only after
        // idle.
        shadowOf(billing.getLooper()).idle();
        assertEquals("PURCHASED premium_2.99 1500 token-1", observer.purchase);
        assertEquals(billing, observer.thread);
        billing.quit();
    }

    @Test
    public void theBuyPageStartsThroughTheActivity() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Observer observer = new Observer(screen, new Handler(screen.getMainLooper()));
        Intent buyPage = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        // The launch goes through the screen passed to the constructor, so that Activity's shadow
        // records the buy page intent.
        observer.startBuyPageActivity(PendingIntent.getActivity(screen, 0, buyPage, 0), new Intent());
        assertEquals("com.android.vending.billing.PURCHASE", shadowOf(screen).getNextStartedActivity().getAction());
    }
}
