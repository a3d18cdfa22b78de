package com.galtetor.android.sdk.payment;

/**
 * The billing service whose requests GalteTorPurchaseObserver's callbacks answer.
 */
public class GalteTorPaymentService {

	/** A request to buy one item. */
	public static class RequestPurchase {
	}

	/** A request to restore the transactions made before. */
	public static class RestoreTransactions {
	}
}
