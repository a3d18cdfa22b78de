package com.galtetor.android.sdk.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Receives billing results through the abstract callbacks. Purchase state changes reach them on
 * the handler's thread.
 */
public abstract class GalteTorPurchaseObserver {
	private static final boolean DEBUG = false;
	private static final String TAG = "PurchaseObserver";
	/**
	 * Must match Activity.startIntentSender(IntentSender, Intent, int, int, int) exactly, or
	 * getMethod throws NoSuchMethodException and the PendingIntent.send path is used.
	 */
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] { IntentSender.class, Intent.class, int.class, int.class, int.class };
	
	private final Activity mActivity;
	private final Handler mHandler;
	private Method mStartIntentSender;
	/**
	 * Reused on every call. All five slots are filled before each invoke.
	 */
	private Object[] mStartIntentSenderArgs = new Object[5];

	public GalteTorPurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
		initCompatibilityLayer();
	}

	public abstract void onBillingSupported(boolean supported, String type);
	
	public abstract void onPurchaseStateChange(BillingConstants.PurchaseState purchaseState, String orderId, String productId, long purchaseTime, String payload, String status, String receipt, String signature);
	
	public abstract void onPurchaseStateChange(BillingConstants.PurchaseState purchaseState, String productId, long purchaseTime, String payload, String status, String receipt, String signature);
	
	public abstract void onRequestPurchaseResponse(GalteTorPaymentService.RequestPurchase request, BillingConstants.BillingResponseCode responseCode);
	
	public abstract void onRestoreTransactionsResponse(GalteTorPaymentService.RestoreTransactions request, BillingConstants.BillingResponseCode responseCode);

	/**
	 * Looks up Activity.startIntentSender by reflection once (in the
	 * constructor). When it is available it is used for each purchase request,
	 * otherwise the PendingIntent is sent directly.
	 */
	private void initCompatibilityLayer() {
		// With no activity, neither launch path is available, so startBuyPageActivity does
		// nothing.
		if (mActivity == null) {
			mStartIntentSender = null;
		} else {
			try {
				// getMethod finds only public methods, including inherited ones. Any lookup
				// failure leaves the field null.
				mStartIntentSender = mActivity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
			} catch (SecurityException e) {
				mStartIntentSender = null;
			} catch (NoSuchMethodException e) {
				mStartIntentSender = null;
			}
		}
	}

	/**
	 * Starts the buy page activity.
	 * 
	 * @param pendingIntent
	 *            a PendingIntent to start the buy page activity
	 * @param intent
	 *            the Intent to start the buy page activity
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		if (mStartIntentSender != null) {
			try {
				mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
				mStartIntentSenderArgs[1] = intent;
				// flagsMask, flagsValues and extraFlags are all 0, so no intent flags are changed.
				mStartIntentSenderArgs[2] = Integer.valueOf(0);
				mStartIntentSenderArgs[3] = Integer.valueOf(0);
				mStartIntentSenderArgs[4] = Integer.valueOf(0);
				// Exceptions from invoke are logged and not rethrown. There is no fallback to
				// PendingIntent.send.
				mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
			} catch (Exception e) {
				Log.e(TAG, "error starting activity", e);
			}
		} else if (mActivity != null) {
			try {
				pendingIntent.send(mActivity, 0  /* code */, intent);
			} catch (PendingIntent.CanceledException e) {
				Log.e(TAG, "error starting activity", e);
			}
		}
	}

	/**
	 * Posts a purchase state change to the handler's thread.
	 * 
	 * @param purchaseState
	 *            the purchase state for the product
	 * @param itemId
	 *            a developer-provided String that uniquely identifies the item
	 *            being purchased
	 * @param purchaseTime
	 *            the time the product was purchased
	 * @param purchaseToken
	 *            the token of the purchase
	 * @param developerPayload
	 *            the developer-provided string provided for the purchase
	 * @param signedData
	 *            the signed JSON object with all of the data for this purchase
	 * @param signature
	 *            the signature of signedData
	 */
	void postPurchaseStateChange(final BillingConstants.PurchaseState purchaseState, final String itemId, final long purchaseTime, final String purchaseToken,
			final String developerPayload, final String signedData, final String signature) {
		// The callback runs on the handler's thread, not the caller's. The overload without
		// orderId is the one called.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, purchaseTime, purchaseToken, developerPayload, signedData, signature);
			}
		});
	}
}
