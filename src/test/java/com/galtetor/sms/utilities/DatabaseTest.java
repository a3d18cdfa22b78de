/*
 * Checks the hidden-message database against the phone's contacts and SMS providers. The database
 * is built on a cursor factory, and the providers are wrapped, so every cursor they hand out lands
 * in one static list. One test runs the address lookups and the copy paths, then requires all
 * seven recorded cursors to be closed. The others use the app's own database to add, find, move
 * and remove folder records, and to show that reset clears those records but keeps messages.
 */
package com.galtetor.sms.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.telephony.SmsMessage;

import com.galtetor.sms.GalteTorApplication;
import com.galtetor.sms.Phone;
import com.galtetor.sms.intents.SmsReceiverTest;
import com.galtetor.stubs.phone.ContactsProvider;
import com.galtetor.stubs.phone.SmsProvider;

import java.util.ArrayList;
import java.util.List;

import com.galtetor.sms.AppTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The folder records: where a moved folder came from, keyed by the md5 of its new path; and the
 * lookups of the hidden messages, which close every cursor they open.
 */
@RunWith(AppTestRunner.class)
public class DatabaseTest {
    /** Every cursor that the watched database and the phone's stand-ins below hand out. */
    private static final List<Cursor> OPENED = new ArrayList<Cursor>();

    /**
     * Records a cursor and returns it unchanged, so it can wrap any query's result in place.
     */
    private static Cursor keep(Cursor cursor) {
        OPENED.add(cursor);
        return cursor;
    }

    /**
     * Same query results as the parent provider, with each cursor recorded; registered under the
     * contacts authority in the first test.
     */
    public static class WatchedContacts extends ContactsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return keep(super.query(uri, projection, selection, selectionArgs, sortOrder));
        }
    }

    public static class WatchedSms extends SmsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return keep(super.query(uri, projection, selection, selectionArgs, sortOrder));
        }
    }

    @Test
    public void lookupsCloseEveryCursorTheyOpen() {
        Context app = RuntimeEnvironment.getApplication();
        // Registered under the authorities that the lookups query, so their cursors are recorded
        // as well.
        Robolectric.buildContentProvider(WatchedContacts.class).create("com.android.contacts");
        Robolectric.buildContentProvider(WatchedSms.class).create("sms");
        // A separate database file whose cursor factory records every cursor it makes.
        Database db = new Database(app, "watched.db", (sqlite, driver, table, query) -> keep(new SQLiteCursor(driver, table, query)), 1);
        ContentValues hidden = new ContentValues();
        hidden.put("thread_id", 3);
        hidden.put("address", "+15551230001");
        db.writeSMStoDB(hidden);

        // The stored row's address leads to its thread, 3.
        assertEquals(3, db.getPrivateThreadId("+15551230001"));
        // An address with no hidden row gets a new thread id: 4 here, where 3 is the only id in
        // use.
        assertEquals(4, db.getPrivateThreadId("5559876"));
        // Returns the thread id when the address has hidden rows and -1 when it has none.
        assertEquals(3, db.isAddressInHiddenSMS("+15551230001"));
        assertEquals(-1, db.isAddressInHiddenSMS("5559876"));
        SmsMessage incoming = SmsMessage.createFromPdu(SmsReceiverTest.pdu("+15551230001", "hi"), "3gpp");
        // A parsed incoming message written into thread 3 comes back with a positive row id.
        assertTrue(db.writeSMStoDB(app, incoming, "hi", 3) > 0);
        long onPhone = 0;
        for (int i = 0; i < 3; i++) {
            // past the hidden rows' ids, which the copy keeps
            onPhone = Phone.addSms("5559876", "copied", 1000, 1);
        }
        // Copies the last phone row into the hidden table under its phone id; true reports the
        // copy.
        assertTrue(db.addSMS(app, Uri.parse("content://sms/" + onPhone), 0));

        // Seven cursors in all, counted so that a lookup which quietly stops querying also fails
        // the test; each one must be closed.
        assertEquals(7, OPENED.size());
        for (Cursor cursor : OPENED) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void folderRecordsAreAddedFoundMovedAndRemoved() {
        Database db = ((GalteTorApplication) RuntimeEnvironment.getApplication()).mDatabase;
        // A record for a new path is accepted once.
        assertTrue(db.addHash("/sdcard/DCIM", "/data/vault/1"));
        // A second record for the same new path is refused, whatever its original directory.
        assertFalse(db.addHash("/sdcard/Other", "/data/vault/1"));
        // A null original directory is refused.
        assertFalse(db.addHash(null, "/data/vault/2"));
        assertEquals("/sdcard/DCIM", db.getOriginalDirectory("/data/vault/1"));

        // Moving re-keys the record: the old path finds nothing, the new path finds the original,
        // and moving from a path with no record fails.
        assertTrue(db.updateHash("/data/vault/1", "/data/vault/9"));
        assertNull(db.getOriginalDirectory("/data/vault/1"));
        assertEquals("/sdcard/DCIM", db.getOriginalDirectory("/data/vault/9"));
        assertFalse(db.updateHash("/data/vault/1", "/data/vault/3"));

        // Removal reports true once and false when nothing is left to remove.
        assertTrue(db.removeHash("/data/vault/9"));
        assertFalse(db.removeHash("/data/vault/9"));
        assertNull(db.getOriginalDirectory("/data/vault/9"));
    }

    @Test
    public void resetEmptiesTheFolderRecordsOnly() {
        Database db = ((GalteTorApplication) RuntimeEnvironment.getApplication()).mDatabase;
        db.addHash("/sdcard/DCIM", "/data/vault/1");
        ContentValues sms = new ContentValues();
        sms.put("thread_id", 0);
        sms.put("address", "5551234");
        sms.put("body", "kept");
        long id = db.writeSMStoDB(sms);

        // Clears folder records while the message row stays; the same record can then be added
        // again.
        db.reset();
        assertNull(db.getOriginalDirectory("/data/vault/1"));
        assertEquals(1, db.getSMS(id).getCount());
        assertTrue(db.addHash("/sdcard/DCIM", "/data/vault/1"));
    }
}
