/*
 * Parameter keys, message types, reply values and error codes of the Sahara protocol, where each
 * constant's value equals its own name. Requests carry a message type under KS_MESSAGE_TYPE and
 * their data under the other keys as query parameters. Replies are JSON objects read with the same
 * keys. Extending PaymentProtocol gives every class that implements this interface access to those
 * constants as well.
 */
package com.galtetor.android.sdk.sahara.constants;

import com.galtetor.android.sdk.sahara.payment.PaymentProtocol;

public interface ProtocolConstants extends PaymentProtocol {
	// Message headers
	public static final String KS_MESSAGE_TYPE = "KS_MESSAGE_TYPE";
	/**
	 * SaharaUtil.getServerUriBuilder sends this key with KS_API_VERSION on every request.
	 */
	public static final String KS_MESSAGE_VERSION = "KS_MESSAGE_VERSION";

	// Error messages strings
	public static final String KS_ACCOUNT_INVALID_LOGIN_ERROR = "KS_ACCOUNT_INVALID_LOGIN_ERROR";
	public static final String KS_ACCOUNT_INVALID_EMAIL_ERROR = "KS_ACCOUNT_INVALID_EMAIL_ERROR";
	public static final String KS_ACCOUNT_INVALID_TOKEN_ERROR = "KS_ACCOUNT_INVALID_TOKEN_ERROR";
	public static final String KS_ACCOUNT_PASSWORD_TOO_SHORT_ERROR = "KS_ACCOUNT_PASSWORD_TOO_SHORT_ERROR";
	public static final String KS_MESSAGE_INVALID_TYPE_ERROR = "KS_MESSAGE_INVALID_TYPE_ERROR";
	public static final String KS_MESSAGE_SYSTEM_ERROR = "KS_MESSAGE_SYSTEM_ERROR";

	/**
	 * The result field that SaharaManager compares with KS_SUCCESS in every reply.
	 */
	public static final String KS_MESSAGE_RESPONSE = "KS_MESSAGE_RESPONSE";
	/**
	 * The error field whose value requestPasswordReset passes into a SaharaServerException.
	 */
	public static final String KS_MESSAGE_ERROR_TYPE = "KS_MESSAGE_ERROR_TYPE";

	/**
	 * The only response value that SaharaManager treats as success.
	 */
	public static final String KS_SUCCESS = "KS_SUCCESS";

	// Account
	public static final String KS_ACCOUNT_AUTHENTICATION_TOKEN = "KS_ACCOUNT_AUTHENTICATION_TOKEN";
	public static final String KS_ACCOUNT_CREATE_MESSAGE = "KS_ACCOUNT_CREATE_MESSAGE";
	public static final String KS_ACCOUNT_EMAIL = "KS_ACCOUNT_EMAIL";
	public static final String KS_ACCOUNT_ID = "KS_ACCOUNT_ID";
	public static final String KS_ACCOUNT_PASSWORD = "KS_ACCOUNT_PASSWORD";
	public static final String KS_ACCOUNT_LOGIN_OR_CREATE_MESSAGE = "KS_ACCOUNT_LOGIN_OR_CREATE_MESSAGE";
	public static final String KS_ACCOUNT_LOGIN_MESSAGE = "KS_ACCOUNT_LOGIN_MESSAGE";	
	/**
	 * Carries the device's three-letter language code with password-reset requests.
	 */
	public static final String KS_LOCALE = "KS_LOCALE";
	
	// Product
	public static final String KS_PRODUCT_FETCH_ACTIVE_PRODUCTS_MESSAGE = "KS_PRODUCT_FETCH_ACTIVE_PRODUCTS_MESSAGE";

	// Payment
	public static final String KS_PLUS_ONE_MONTH_SUBSCRIPTION = "KS_PLUS_ONE_MONTH_SUBSCRIPTION";
	public static final String KS_PLUS_ONE_MONTH_SPONSORSHIP = "KS_PLUS_ONE_MONTH_SPONSORSHIP";
	public static final String KS_PLUS_CANCEL_SUBSCRIPTION = "KS_PLUS_CANCEL_SUBSCRIPTION";
	public static final String KS_BILLING_SEND_PAYMENT_EVENT_MESSAGE = "KS_BILLING_SEND_PAYMENT_EVENT_MESSAGE";
	public static final String KS_BILLING_REQUEST_STATUS_MESSAGE = "KS_BILLING_REQUEST_STATUS_MESSAGE";
	public static final String KS_BILLING_PAYMENT_EVENT = "KS_BILLING_PAYMENT_EVENT";
	/**
	 * The reply key isPaid reads. Only the value KS_ACTIVE counts as paid.
	 */
	public static final String KS_BILLING_STATUS = "KS_BILLING_STATUS";
	public static final String KS_ACTIVE = "KS_ACTIVE";
	public static final String KS_INACTIVE = "KS_INACTIVE";
	public static final String KS_RECEIPT_LINK_ACCOUNT_MESSAGE = "KS_RECEIPT_LINK_ACCOUNT_MESSAGE";
	public static final String KS_RECEIPT_ID = "KS_RECEIPT_ID";
	
	// Kii Cloud Backup
	public static final String KS_BACKUP_REGISTER_MESSAGE = "KS_BACKUP_REGISTER_MESSAGE";
	public static final String KS_BACKUP_REQUEST_MESSAGE = "KS_BACKUP_REQUEST_MESSAGE";
	public static final String KS_BACKUP_ACCOUNT = "KS_BACKUP_ACCOUNT";
	public static final String KS_BACKUP_PASSWORD = "KS_BACKUP_PASSWORD";
}
