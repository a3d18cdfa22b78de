package com.galtetor.stubs.server;

import com.galtetor.android.sdk.sahara.SaharaManager;
import com.galtetor.android.sdk.sahara.constants.ProtocolConstants;
import com.galtetor.android.sdk.sahara.product.ProductConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the account and billing server that the SDK's SaharaManager, ProductManager and
 * PaymentManager post to under /route/, a sign-in and billing service that can't be had here.
 * Accounts are kept by email and password, with a new token for each login. Billing answers unpaid
 * and no products: only setPaid and setProduct, called by a test, change that. Every /route/send
 * message is kept in {@link #messages}.
 */
public class AccountServer implements HttpHandler, ProtocolConstants {

	private static class Account {
		String password;
		boolean paid;
		final Map<String, String> products = new LinkedHashMap<String, String>();
		final Map<String, String> backup = new LinkedHashMap<String, String>();
	}

	private final Map<String, Account> mAccounts = new HashMap<String, Account>();
	private final Map<String, String> mTokens = new HashMap<String, String>();
	/** The /route/send messages received, each with its query fields. */
	public final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** The emails that asked for a password reset. */
	public final List<String> passwordResets = Collections.synchronizedList(new ArrayList<String>());

	public synchronized void setPaid(String email, boolean paid) {
		mAccounts.get(email).paid = paid;
	}

	/** Gives the account a product until the expiry date (yyyy-mm-dd), or "NONE" for ever. */
	public synchronized void setProduct(String email, ProductConstants.GaltetorProduct product, String expiry) {
		mAccounts.get(email).products.put(product.name(), expiry);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = StubServer.readForm(exchange);
		String email = form.get(KS_ACCOUNT_EMAIL);
		String password = form.get(KS_ACCOUNT_PASSWORD);
		Account account = email == null ? null : mAccounts.get(email);
		switch (exchange.getRequestURI().getPath()) {
		case "/route/account/create":
			create(exchange, email, password);
			break;
		case "/route/account/loginorcreate":
			if (account == null) {
				create(exchange, email, password);
			} else {
				login(exchange, account, email, password);
			}
			break;
		case "/route/account/login":
			login(exchange, account, email, password);
			break;
		case "/route/account/requestPasswordReset":
			if (account == null) {
				refuse(exchange, KS_ACCOUNT_INVALID_EMAIL_ERROR);
			} else {
				passwordResets.add(email);
				StubServer.respond(exchange, 200, json(KS_MESSAGE_RESPONSE, KS_SUCCESS));
			}
			break;
		case "/route/send":
			send(exchange, form);
			break;
		default:
			StubServer.respond(exchange, 404, "{}");
		}
	}

	private void create(HttpExchange exchange, String email, String password) throws IOException {
		if (email == null || mAccounts.containsKey(email)) {
			refuse(exchange, KS_ACCOUNT_INVALID_EMAIL_ERROR);
		} else if (password == null || !SaharaManager.isValidPassword(password)) {
			refuse(exchange, KS_ACCOUNT_PASSWORD_TOO_SHORT_ERROR);
		} else {
			Account account = new Account();
			account.password = password;
			mAccounts.put(email, account);
			login(exchange, account, email, password);
		}
	}

	private void login(HttpExchange exchange, Account account, String email, String password) throws IOException {
		if (account == null) {
			refuse(exchange, KS_ACCOUNT_INVALID_EMAIL_ERROR);
		} else if (!account.password.equals(password)) {
			refuse(exchange, KS_ACCOUNT_INVALID_LOGIN_ERROR);
		} else {
			String token = UUID.randomUUID().toString();
			mTokens.put(token, email);
			StubServer.respond(exchange, 200, json(KS_ACCOUNT_AUTHENTICATION_TOKEN, token));
		}
	}

	private void send(HttpExchange exchange, Map<String, String> form) throws IOException {
		String email = mTokens.get(form.get(KS_ACCOUNT_AUTHENTICATION_TOKEN));
		if (email == null) {
			refuse(exchange, KS_ACCOUNT_INVALID_TOKEN_ERROR);
			return;
		}
		Account account = mAccounts.get(email);
		messages.add(form);
		String type = String.valueOf(form.get(KS_MESSAGE_TYPE));
		switch (type) {
		case KS_BILLING_REQUEST_STATUS_MESSAGE:
			StubServer.respond(exchange, 200, json(KS_BILLING_STATUS, account.paid ? KS_ACTIVE : KS_INACTIVE));
			break;
		case KS_BILLING_SEND_PAYMENT_EVENT_MESSAGE:
		case KS_RECEIPT_LINK_ACCOUNT_MESSAGE:
		case KS_PAYMENT_SEND_PAYMENT_MESSAGE:
			StubServer.respond(exchange, 200, json(KS_MESSAGE_RESPONSE, KS_SUCCESS));
			break;
		case KS_BACKUP_REGISTER_MESSAGE:
			account.backup.put(KS_BACKUP_ACCOUNT, form.get(KS_BACKUP_ACCOUNT));
			account.backup.put(KS_BACKUP_PASSWORD, form.get(KS_BACKUP_PASSWORD));
			StubServer.respond(exchange, 200, json(KS_MESSAGE_RESPONSE, KS_SUCCESS));
			break;
		case KS_BACKUP_REQUEST_MESSAGE:
			StubServer.respond(exchange, 200, new JSONObject(account.backup).toString());
			break;
		case KS_PRODUCT_FETCH_ACTIVE_PRODUCTS_MESSAGE:
			StubServer.respond(exchange, 200,
					new JSONObject(Collections.singletonMap(ProductConstants.KS_PRODUCT, new JSONObject(account.products))).toString());
			break;
		default:
			refuse(exchange, KS_MESSAGE_INVALID_TYPE_ERROR);
		}
	}

	private static void refuse(HttpExchange exchange, String error) throws IOException {
		StubServer.respond(exchange, 412, json(KS_MESSAGE_ERROR_TYPE, error));
	}

	private static String json(String name, String value) {
		return new JSONObject(Collections.singletonMap(name, value)).toString();
	}
}
