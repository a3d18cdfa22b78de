/*
 * Checks that PaymentTransactionLogger appends each i, w and e call as one line of a JSON array in
 * SharedPreferences, and that flushRemote posts the whole array but clears it only when the post
 * succeeds. The stored helper reads the same preferences file and key directly.
 */
package com.galtetor.android.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.galtetor.sms.AppTestRunner;
import com.galtetor.sms.Servers;
import com.galtetor.stubs.server.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Payment transaction logs, kept on the device and flushed to the log endpoint.
 */
@RunWith(AppTestRunner.class)
public class PaymentTransactionLoggerTest {

    private static JSONArray stored(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("com.galtetor.sharedPrefs.transactionLog", Context.MODE_PRIVATE);
        String logs = prefs.getString("pref-logs", "");
        // A missing value reads as an empty array.
        return logs.isEmpty() ? new JSONArray() : new JSONArray(logs);
    }

    private static void flush(PaymentTransactionLogger logger) {
        logger.flushRemote();
        // With AsyncTasks running inline, draining the main looper completes the flush before
        // storage is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logLinesAreKeptUntilAPostSucceeds() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context app = RuntimeEnvironment.getApplication();
        PaymentTransactionLogger logger = PaymentTransactionLogger.getInstance(app, "https://localhost/log", "uuid-7");
        logger.i("req-1", "premium_2.99", "buy", "RESULT_OK", "0");
        logger.w("req-2", "premium_2.99", "restore", "RESULT_USER_CANCELED", "1");
        logger.e("req-3", "premium_2.99", "buy", "RESULT_ERROR", "6");
        JSONArray lines = stored(app);
        assertEquals(3, lines.length());
        // Each line is an array with the level first (WARNING for w), the call's arguments as a
        // nested array at index 2 in call order, so restore sits at position 2, and the uuid at
        // index 4.
        assertEquals("WARNING", lines.getJSONArray(1).getString(0));
        assertEquals("restore", lines.getJSONArray(1).getJSONArray(2).getString(2));
        assertEquals("uuid-7", lines.getJSONArray(2).getString(4));

        // With the server stopped the post fails, and the three lines stay stored unchanged.
        Servers.stop();
        flush(logger);
        assertEquals(lines.toString(), stored(app).toString());

        StubServer server = Servers.https();
        server.transactionLogs.clear();
        flush(logger);
        // After the restart, a single post carries the whole array as its log parameter and the
        // stored log is emptied.
        assertEquals(0, stored(app).length());
        assertEquals(1, server.transactionLogs.size());
        assertEquals(lines.toString(), new JSONArray(server.transactionLogs.get(0).get("log")).toString());
    }
}
