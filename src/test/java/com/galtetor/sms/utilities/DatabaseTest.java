package com.galtetor.sms.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.galtetor.sms.GalteTorApplication;

import com.galtetor.sms.AppTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The folder records: where a moved folder came from, keyed by the md5 of its new path.
 */
@RunWith(AppTestRunner.class)
public class DatabaseTest {

    @Test
    public void folderRecordsAreAddedFoundMovedAndRemoved() {
        Database db = ((GalteTorApplication) RuntimeEnvironment.getApplication()).mDatabase;
        assertTrue(db.addHash("/sdcard/DCIM", "/data/vault/1"));
        assertFalse(db.addHash("/sdcard/Other", "/data/vault/1"));
        assertFalse(db.addHash(null, "/data/vault/2"));
        assertEquals("/sdcard/DCIM", db.getOriginalDirectory("/data/vault/1"));

        assertTrue(db.updateHash("/data/vault/1", "/data/vault/9"));
        assertNull(db.getOriginalDirectory("/data/vault/1"));
        assertEquals("/sdcard/DCIM", db.getOriginalDirectory("/data/vault/9"));
        assertFalse(db.updateHash("/data/vault/1", "/data/vault/3"));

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

        db.reset();
        assertNull(db.getOriginalDirectory("/data/vault/1"));
        assertEquals(1, db.getSMS(id).getCount());
        assertTrue(db.addHash("/sdcard/DCIM", "/data/vault/1"));
    }
}
