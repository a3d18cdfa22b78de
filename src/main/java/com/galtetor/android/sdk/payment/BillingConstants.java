/*
 * Plain enums that the purchase observer's callbacks receive: the state a purchase ended in and
 * the billing service's answer to a request.
 */
package com.galtetor.android.sdk.payment;

/**
 * The states of a purchase and the answers of the billing service, as the purchase observer
 * receives them.
 */
public class BillingConstants {

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	public enum BillingResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}
}
