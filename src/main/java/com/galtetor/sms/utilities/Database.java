/*
 * Keeps two SQLite tables through SQLiteOpenHelper: "hashes", which maps the md5 of a folder path
 * to its existing and new paths, and "SMSDatabase", which holds hidden messages grouped by
 * thread_id. Nearly every method opens the database, prints and swallows any open error, and then
 * calls build so missing tables exist before the query runs. On an open failure a method returns
 * null, false, 0 or -1 instead of throwing. The hash methods close the database when done, while
 * the cursor-returning SMS methods leave it open and hand the cursor to the caller, who must close
 * it.
 */
package com.galtetor.sms.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteMisuseException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

/*
 *  Database is setup for SMSDatabase:
 *  _id, original_id, thread_id, address, person, date, protocol,
 *  read, status, type, reply_path_present, subject, body, service_center, locked,
 *  error_code, seen
 *  
 * */
public class Database extends SQLiteOpenHelper {

    @SuppressWarnings("unused")
    private static final boolean      DEBUG                = false;

    @SuppressWarnings("unused")
    private static final String       TAG                  = "Database";

    /**
     * Public flag that nothing in this class sets or reads.
     */
    public boolean hasChanged;

    public Database(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

    }

    /**
     * Uses CREATE TABLE IF NOT EXISTS, so it can run before every operation and after reset
     * without touching existing rows.
     */
    private void build(SQLiteDatabase db) {
        String CREATE_HASH_TABLE = "CREATE TABLE IF NOT EXISTS "
                + Database.DATABASE_HASH_TABLE
                + " ("
                + Database.DATABASE_HASH_HASH
                + " TEXT, "
                + Database.DATABASE_HASH_OLD
                + " TEXT, "
                + Database.DATABASE_HASH_NEW
                + " TEXT, "
                + "UNIQUE ("
                + Database.DATABASE_HASH_HASH + "))";

        db.execSQL(CREATE_HASH_TABLE);

        // _id is INTEGER PRIMARY KEY, so SQLite assigns it when a row is inserted without one;
        // columns declared LONG get numeric affinity and still store whole numbers as integers.
        String CREATE_SMS_TABLE = "CREATE TABLE IF NOT EXISTS "
                + Database.DATABASE_SMS_TABLE
                + " ("
                + Database.DATABASE_MASTER_KEY
                + " INTEGER PRIMARY KEY, "
                + Database.DATABASE_ORIGINAL_ID
                + " LONG, "
                + Database.THREAD_ID
                + " LONG, "
                + Database.ADDRESS
                + " TEXT, "
                + Database.PERSON
                + " TEXT, "
                + Database.DATE
                + " LONG, "
                + Database.PROTOCOL
                + " INTEGER, "
                + Database.READ
                + " INTEGER, "
                + Database.STATUS
                + " INTEGER, "
                + Database.TYPE
                + " INTEGER, "
                + Database.REPLY_PATH_PRESENT
                + " INTEGER, "
                + Database.SUBJECT
                + " TEXT, "
                + Database.BODY
                + " TEXT, "
                + Database.SERVICE_CENTER
                + " TEXT, "
                + Database.LOCKED
                + " INTEGER, "
                + Database.ERROR_CODE
                + " INTEGER, "
                + Database.SEEN
                + " INTEGER, "
                + "UNIQUE ("
                + Database.DATABASE_MASTER_KEY + "))";
        db.execSQL(CREATE_SMS_TABLE);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        build(db);
    }

    /**
     * Empty, so raising the version changes no schema; build's IF NOT EXISTS still adds tables
     * that are missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* Specific Database Interaction */
    private static final String DATABASE_HASH_HASH              = "hash";
    private static final String DATABASE_HASH_OLD               = "existing_path";
    private static final String DATABASE_HASH_NEW               = "new_path";
    private static final String DATABASE_HASH_TABLE             = "hashes";

    /**
     * Drops and recreates only the hashes table; hidden SMS rows survive a reset.
     */
    public void reset() {
        String query = null;

        // try and fail
        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            query = "DROP TABLE IF EXISTS " + DATABASE_HASH_TABLE;
            db.execSQL(query);
            build(db);
        }

    }

    /**
     * Finds the row keyed by the md5 of newLocation and returns its existing_path, or null when
     * there is no row or the database cannot be opened.
     */
    public String getOriginalDirectory(String newLocation) {
        String hash = StringUtilities.md5(newLocation);
        String path = null;
        String query = null;
        // try and fail
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            query = "SELECT " + DATABASE_HASH_OLD + " FROM "
                    + DATABASE_HASH_TABLE + " WHERE " + DATABASE_HASH_HASH
                    + "=?";
            String[] selectionArgs = {
                hash
            };

            try {
                Cursor cursor = db.rawQuery(query, selectionArgs);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    path = cursor.getString(0);
                }
                cursor.close();
            } catch (SQLiteMisuseException e) {
                e.printStackTrace();
            }
            db.close();
        }
        return path;
    }

    /**
     * Re-keys the row for oldFolder to newFolder's hash and new_path while keeping existing_path;
     * after addHash("A","B") then updateHash("B","C"), getOriginalDirectory("C") returns "A".
     * Returns true only if a row for oldFolder existed.
     */
    public boolean updateHash(String oldFolder, String newFolder) {
        boolean success = false;

        String oldHash = StringUtilities.md5(oldFolder);
        String newHash = StringUtilities.md5(newFolder);

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            ContentValues cv = new ContentValues();
            cv.put(DATABASE_HASH_HASH, newHash);
            cv.put(DATABASE_HASH_NEW, newFolder);

            String[] selectionArgs = {
                oldHash
            };

            if (db.update(DATABASE_HASH_TABLE, cv, DATABASE_HASH_HASH + "=?",
                    selectionArgs) > 0)
                success = true;
            else
                success = false;
            db.close();
        }
        return success;
    }

    /**
     * A null folder returns false without opening the database; otherwise true only if a row for
     * its hash was deleted.
     */
    public boolean removeHash(String newFolder) {
        boolean success = false;

        if (newFolder != null) {
            int writeResults = 0;
            String newHash = StringUtilities.md5(newFolder);

            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (db != null) {
                String[] selectionArgs = {
                    newHash
                };

                writeResults = db.delete(DATABASE_HASH_TABLE, DATABASE_HASH_HASH  + "=?", selectionArgs);
                db.close();
            }

            if (writeResults > 0)
                success = true;
        }

        return success;
    }
    
    /**
     * The key is the hash of newFolder, not oldFolder, so lookups go from the new path back to the
     * old one. A null oldFolder returns false, and a second add for the same newFolder returns
     * false because insert yields -1 on the unique hash.
     */
    public boolean addHash(String oldFolder, String newFolder) {
        boolean success = false;
        if (oldFolder != null) {
            String hash = StringUtilities.md5(newFolder);

            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (db != null) {
                ContentValues cv = new ContentValues();
                cv.put(DATABASE_HASH_HASH, hash);
                cv.put(DATABASE_HASH_OLD, oldFolder);
                cv.put(DATABASE_HASH_NEW, newFolder);
                long newRowId = db.insert(DATABASE_HASH_TABLE, DATABASE_HASH_HASH, cv);
                if (newRowId > -1)
                    success = true;
                else
                    success = false;
                db.close();
            }
        }
        return success;
    }

    /* Specific Database Interaction */
    private static final String DATABASE_SMS_TABLE              = "SMSDatabase";
    private static final String DATABASE_MASTER_KEY             = "_id";
    private static final String DATABASE_ORIGINAL_ID            = "original_id";
    private static final String THREAD_ID                       = "thread_id";
    private static final String ADDRESS                         = "address";
    private static final String PERSON                          = "person";
    private static final String DATE                            = "date";
    private static final String PROTOCOL                        = "protocol";
    private static final String READ                            = "read";
    private static final String STATUS                          = "status";
    private static final String TYPE                            = "type";
    private static final String REPLY_PATH_PRESENT              = "reply_path_present";
    private static final String SUBJECT                         = "subject";
    private static final String BODY                            = "body";
    private static final String SERVICE_CENTER                  = "service_center";
    private static final String LOCKED                          = "locked";
    private static final String ERROR_CODE                      = "error_code";
    private static final String SEEN                            = "seen";                                                

	/**
	 * Stores the body of this single SMS part; the overload below takes a body already joined from
	 * several parts.
	 */
	public long writeSMStoDB(Context context, SmsMessage sms, long threadID) {
		return writeSMStoDB(context, sms, sms.getMessageBody(), threadID);
	}

	/**
	 * Builds an incoming-message row: type "1", read "0", seen "0" and locked "0", which
	 * numeric-affinity columns store as integers; date is the time of storing, not the time the
	 * SMS was sent.
	 */
	public long writeSMStoDB(Context context, SmsMessage sms, String body, long threadID) {

        ContentValues cv = new ContentValues();
        
        cv.put(THREAD_ID, threadID);
        cv.put(ADDRESS, sms.getOriginatingAddress());

		// Query the contact ID and see if they match.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sms.getOriginatingAddress()));
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);

		// person is filled only when the sender's number matches a contact, and holds that
		// contact's _ID as text; otherwise it stays null.
		if (c.moveToFirst()) {
			String personID = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup._ID));

			cv.put(PERSON, personID);
		}
		c.close();

        cv.put(DATE, System.currentTimeMillis());
        cv.put(READ, "0");
        cv.put(STATUS, sms.getStatus());
        cv.put(TYPE, "1");
        cv.put(SUBJECT, sms.getPseudoSubject());
        cv.put(BODY, body);
        cv.put(SERVICE_CENTER, sms.getServiceCenterAddress());
        cv.put(LOCKED, "0");
        cv.put(SEEN, "0");
		
		return writeSMStoDB(cv);
	}

    /**
     * Returns the new row id, or -1 when the database cannot be opened or the insert fails.
     */
    public long writeSMStoDB(ContentValues cv) {
	    long rowId = -1;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {

        	build(db);

		    rowId = db.insert(DATABASE_SMS_TABLE, DATABASE_MASTER_KEY, cv);
        }
        return rowId;

    }

    /**
     * Receivers use 0 for sent and 128 for awaiting retry; an id with no row changes nothing and
     * nothing is returned.
     */
    public void setSmsStatus(long id, int statusCode) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            build(db);

    	    String[] args = new String[] { Long.toString(id) };

    	    ContentValues cv = new ContentValues();
    	    cv.put(STATUS, statusCode);
    	    db.update(DATABASE_SMS_TABLE, cv, DATABASE_MASTER_KEY + "=?", args);
        }
    }

    /**
     * Copies only _id and body from the last row the given Uri returns, reusing that _id as this
     * table's key, so adding the same message twice fails and returns false. thread_id, address
     * and status stay null, so the row matches no thread or status query.
     */
    public boolean addSMS(Context context, Uri write, int id) {
        boolean success = false;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {

    	    build(db);

    	    Cursor queries = context.getContentResolver().query(write, null, null, null, null);
    	    if (queries == null)
    	    	return success;
    	    ContentValues cv = new ContentValues();

    	    queries.moveToLast();
            
            cv.put(DATABASE_MASTER_KEY, queries.getLong(queries.getColumnIndex("_id")));

            cv.put(BODY, queries.getString(queries.getColumnIndex("body")));

        	
	        long newRowId = db.insert(DATABASE_SMS_TABLE, DATABASE_MASTER_KEY , cv);
	        if (newRowId > -1) {
	        	success = true;
	        } else {
	        	success = false;
	        }
	        queries.close();
        }
        return success;
    }
        
    
    /**
     * The where clause "1" matches every row and makes delete report how many were removed; an
     * already empty table returns false.
     */
    public boolean deleteAllSMS() {
        boolean success = false;
        
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
    	    build(db);
    	    String[] selectionArgs = {};
    	    
    		int deleteCount = db.delete(DATABASE_SMS_TABLE, "1", selectionArgs);

    	    if (deleteCount > 0) {
    	        success = true;
    	    } else {
    	        success = false;
    	    }
        }
        return success;
    }
    
    
    /**
     * Returns 1 when the row existed and 0 otherwise, since _id is unique.
     */
    public int deleteSMS(long id) {
        int deleteCount = 0;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {

    	    build(db);

    	    String[] selectionArgs = {
    	            Long.toString(id)
    	        };
    	    deleteCount = db.delete(DATABASE_SMS_TABLE, DATABASE_MASTER_KEY + "=?",
    	            selectionArgs);

        }
        return deleteCount;
    }
	    

    public int deleteThread(long threadId) {
        int deleteCount = 0;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {

    	    build(db);

    	    String[] selectionArgs = {
    	            Long.toString(threadId)
    	        };

    	    deleteCount = db.delete(DATABASE_SMS_TABLE, THREAD_ID + "=?",
    	            selectionArgs);
        }

	    return deleteCount;
	}


    /**
     * The argument is a thread id; every message in that thread gets read = 1 and the count of
     * changed rows is returned.
     */
    public int markThreadRead(long id) {
        int editCount = 0;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {

        	build(db);

        	String[] selectionArgs = {
        	        Long.toString(id)
        	    };

        	ContentValues cv = new ContentValues();
        	cv.put(READ, 1);

        	editCount = db.update(DATABASE_SMS_TABLE, cv, THREAD_ID + "=?",
        	        selectionArgs);

        }

        return editCount;
	}

	/**
	 * Rows come back oldest first because they are ordered by date ascending.
	 */
	public Cursor getThread(long id) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {

            build(db);
			cursor = db.query(DATABASE_SMS_TABLE, null, THREAD_ID + "=" + id, null, null,
					null, DATE);
        }
		return cursor;
    }
	
    /**
     * Reuses the thread of the first stored row whose address matches, compared with
     * PhoneNumberUtils so differently formatted forms of one number can match; an unknown address
     * gets one more than the highest thread_id, so with threads 0 and 3 stored it gets 4. Returns
     * 0 if the database cannot be opened.
     */
    public long getPrivateThreadId(String address) {
	    SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (db != null) {

            build(db);
        } else {
        	return 0;
        }

	    int column = 0;

	    Cursor ret = db.rawQuery("SELECT DISTINCT address, thread_id FROM " + DATABASE_SMS_TABLE, null);
	    boolean isHiddenContact;
        while (ret.moveToNext()) {
            column = ret.getColumnIndex(ADDRESS);
            String contact = ret.getString(column);
            isHiddenContact = PhoneNumberUtils.compare(contact, address);
            if (isHiddenContact) {
                column = ret.getColumnIndex(THREAD_ID);
                long threadId = ret.getLong(column);
                ret.close();
                return threadId;
            }
        }
        ret.close();
	    // no thread yet for this address, so hand out the next free thread id
	    String[] columns = new String [] {
	     	"max("+THREAD_ID+") AS thread_id"
	    };
	    ret = db.query(DATABASE_SMS_TABLE, columns, null, null, null, null, null);

	    int inner_column = 0;
	    // Acts as an if: the aggregate query yields a single row and the method returns on the
	    // first pass.
	    while (ret.moveToFirst()) {
	        // only on first line
	        inner_column = ret.getColumnIndex(THREAD_ID);
	        long next = ret.getLong(inner_column) + 1;
	        ret.close();
	        return next;
	    }
	    ret.close();
	    return 0;
	}

    /**
     * PhoneStateReceiver calls this with 128 to collect messages to resend; the caller must close
     * the cursor.
     */
    public Cursor getSMSByStatus(int status) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {

            build(db);

			cursor = db.query(DATABASE_SMS_TABLE, null, STATUS + "=" + status, null, null,
					null, null);
        }
		return cursor;
    }
    
    
    
    /**
     * GROUP BY thread_id gives one row per thread, with thread_id also exposed as _id as
     * CursorAdapter needs; body, address and date come from whichever row of the group SQLite
     * picks, and threads are ordered by that date, newest first.
     */
    public Cursor allHiddenThreads(Context context) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {

            build(db);

            String[] projection = {
            	    Database.THREAD_ID + " AS _id",
            	    Database.THREAD_ID,
            	    Database.BODY,
            	    Database.ADDRESS,
            	    Database.DATE
            	};
            
            cursor = db.query(DATABASE_SMS_TABLE, projection, null,
					null, Database.THREAD_ID, null, Database.DATE + " DESC");

        }
		return cursor;
    }
	    
	
	
    /**
     * Returns one row per distinct address, but the loop leaves the cursor past the last row, so
     * the caller must reposition it, for example with moveToFirst, before reading.
     */
    public Cursor allHiddenNumbers(Context c) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            build(db);

            cursor = db.query(DATABASE_SMS_TABLE, null, null,
					null, ADDRESS, null, null);

			while (cursor.moveToNext()) {
			}
        }
		return cursor;
    }
	
	

    /**
     * The cursor holds at most one row, since _id is unique.
     */
    public Cursor getSMS(long id) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            build(db);
            cursor = db.query(DATABASE_SMS_TABLE, null, DATABASE_MASTER_KEY + "=" + id, null, null,
					null, null);
        }
		return cursor;
    }
	
	/*
     * This checks to see if an unknown address has some thread_id, if not it
     * returns -1
     */
    public long isAddressInHiddenSMS(String address) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        
        // rebuild
        
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            build(db);

            // Reads every row and returns the thread of the first address that matches by
            // PhoneNumberUtils.compare; unlike getPrivateThreadId it hands out no new id for an
            // unknown address.
            cursor = db.query(DATABASE_SMS_TABLE, null,
    				null, null, null, null, null);

        }
		if(cursor.getCount() > 0) {
			String contact;
			long returnVal = -1;

			while (cursor.moveToNext()) {
				contact = cursor.getString(cursor.getColumnIndex(ADDRESS));
				boolean isHiddenContact = PhoneNumberUtils.compare(address, contact);

				// isHiddenContact
				if (isHiddenContact) {
			    	returnVal = cursor.getLong(cursor.getColumnIndex(THREAD_ID));
			    	cursor.close();
					return returnVal;
				}
			}
		}
		cursor.close();
        return -1;
    }
}
