/*
 * Tests SaharaManager's account, billing and backup calls against the account part of the HTTPS
 * test server. Each test makes a new client for localhost and a fresh email from System.nanoTime,
 * so accounts left by earlier tests never collide. Server refusals surface as a
 * SaharaServerException whose message is the error constant, and lost connectivity as a
 * NoInternetConnectionException.
 */
package com.galtetor.android.sdk.sahara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.galtetor.android.sdk.sahara.constants.Constants;
import com.galtetor.android.sdk.sahara.constants.PaymentType;
import com.galtetor.android.sdk.sahara.constants.ProtocolConstants;
import com.galtetor.android.sdk.sahara.exceptions.NoInternetConnectionException;
import com.galtetor.android.sdk.sahara.exceptions.NotLoggedInException;
import com.galtetor.android.sdk.sahara.exceptions.SaharaServerException;
import com.galtetor.sms.Servers;
import com.galtetor.stubs.server.AccountServer;

import java.util.Map;

import org.json.JSONObject;
import com.galtetor.sms.AppTestRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The account and billing client against the stand-in server.
 */
@RunWith(AppTestRunner.class)
public class SaharaManagerTest implements Constants, ProtocolConstants {
    private AccountServer server;
    private SaharaManager sahara;
    private String email;

    @Before
    public void client() throws Exception {
        // Holds the accounts, payments and reset requests that the assertions read back.
        server = Servers.https().accounts;
        sahara = new SaharaManager(RuntimeEnvironment.getApplication(), "localhost");
        email = "user" + System.nanoTime() + "@mail.example";
    }

    /** Runs the call and returns the server's error type it was refused with. */
    private static String refusal(Call call) throws Exception {
        try {
            call.run();
        } catch (SaharaServerException e) {
            return e.getMessage();
        }
        // fail throws AssertionError, so the return after it is never reached; it is there only
        // because the method returns a String.
        fail("not refused");
        return null;
    }

    /**
     * A Runnable that may throw checked exceptions, so lambdas can wrap the client's calls.
     */
    interface Call {
        void run() throws Exception;
    }

    @Test
    public void accountsAreCreatedLoggedInAndOut() throws Exception {
        assertFalse(sahara.hasAccount());
        // Five characters is refused as too short while secret1, seven, passes; creating an
        // account for an existing email is refused as an invalid email.
        assertEquals(KS_ACCOUNT_PASSWORD_TOO_SHORT_ERROR, refusal(() -> sahara.createAccount(email, "12345")));
        assertTrue(sahara.createAccount(email, "secret1"));
        assertTrue(sahara.hasAccount());
        assertEquals(KS_ACCOUNT_INVALID_EMAIL_ERROR, refusal(() -> sahara.createAccount(email, "secret1")));

        // logout clears the local session, so hasAccount turns false while the account stays on
        // the server.
        assertTrue(sahara.logout());
        assertFalse(sahara.hasAccount());
        // A wrong password gives invalid login, while an unknown email gives invalid email.
        assertEquals(KS_ACCOUNT_INVALID_LOGIN_ERROR, refusal(() -> sahara.login(email, "wrong12")));
        assertEquals(KS_ACCOUNT_INVALID_EMAIL_ERROR, refusal(() -> sahara.login("nobody@mail.example", "secret1")));
        assertTrue(sahara.login(email, "secret1"));
        assertTrue(sahara.hasAccount());

        String other = "other" + email;
        // loginOrCreateAccount creates the account when the email is new and logs in when it
        // exists; a wrong password for an existing account is still refused.
        assertTrue(sahara.loginOrCreateAccount(other, "secret2"));
        sahara.logout();
        assertTrue(sahara.loginOrCreateAccount(other, "secret2"));
        assertEquals(KS_ACCOUNT_INVALID_LOGIN_ERROR, refusal(() -> sahara.loginOrCreateAccount(other, "secret3")));
    }

    @Test
    public void passwordResetsAreAskedForKnownEmailsOnly() throws Exception {
        sahara.createAccount(email, "secret1");
        assertTrue(sahara.requestPasswordReset(email));
        assertTrue(server.passwordResets.contains(email));
        assertEquals(KS_ACCOUNT_INVALID_EMAIL_ERROR, refusal(() -> sahara.requestPasswordReset("nobody@mail.example")));
    }

    @Test
    public void billingPaymentsReceiptsAndBackups() throws Exception {
        sahara.createAccount(email, "secret1");
        assertFalse(sahara.isPaid());
        // isPaid asks the server on each call, so flipping the server's flag shows up on the next
        // call.
        server.setPaid(email, true);
        assertTrue(sahara.isPaid());

        assertTrue(sahara.linkReceipt("GPA.1234-5678"));
        assertTrue(sahara.sendPayment(PaymentType.KS_PLUS_ONE_MONTH_SUBSCRIPTION));
        // The payment is the newest message on the server and names the PaymentType constant under
        // the payment event key.
        Map<String, String> payment = server.messages.get(server.messages.size() - 1);
        assertEquals("KS_PLUS_ONE_MONTH_SUBSCRIPTION", payment.get(KS_BILLING_PAYMENT_EVENT));

        assertTrue(sahara.registerBackupCredentials("cloud-user", "cloud-pass"));
        // The credentials registered just before come back as a JSONObject under the backup
        // account and password keys.
        JSONObject backup = sahara.requestBackupCredentials();
        assertEquals("cloud-user", backup.getString(KS_BACKUP_ACCOUNT));
        assertEquals("cloud-pass", backup.getString(KS_BACKUP_PASSWORD));
    }

    @Test(expected = NotLoggedInException.class)
    public void anUnknownTokenIsNotLoggedIn() throws Exception {
        sahara.createAccount(email, "secret1");
        // Replacing the stored token with one the server does not know makes the next
        // authenticated call throw NotLoggedInException.
        RuntimeEnvironment.getApplication().getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
                .edit().putString(TOKEN, "stale-token").commit();
        sahara.isPaid();
    }

    @Test(expected = NoInternetConnectionException.class)
    public void anUnreachableServerIsNoConnection() throws Exception {
        // Port 1 on localhost refuses connections, and the client reports that as no internet
        // connection.
        new SaharaManager(RuntimeEnvironment.getApplication(), "localhost:1").login(email, "secret1");
    }

    @Test(expected = NoInternetConnectionException.class)
    public void withoutAConnectionNothingIsSent() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the client throws before making any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        sahara.login(email, "secret1");
    }
}
