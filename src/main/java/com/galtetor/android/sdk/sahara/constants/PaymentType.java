/*
 * Payment events. sendPayment sends each constant's name as the event value.
 */
package com.galtetor.android.sdk.sahara.constants;

public enum PaymentType {
	KS_PLUS_ONE_MONTH_SUBSCRIPTION,
	KS_PLUS_ONE_MONTH_SPONSORSHIP,
	KS_PLUS_ONE_YEAR_SUBSCRIPTION,
	KS_PLUS_CANCEL_SUBSCRIPTION;
}
