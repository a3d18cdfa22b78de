/*
 * Messages live in an in-memory SQLite database (the helper has no file name), unlike the phone's
 * persistent store. A new thread id is the highest existing one plus one, not taken from a threads
 * table as on the phone.
 */
package com.galtetor.stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * Stand-in for the phone's SMS store (authorities sms and mms-sms), which no phone provides under
 * Robolectric. It keeps the messages in SQLite and answers the URIs the app uses:
 * content://sms/ and content://sms/<id> (messages), content://sms/conversations/ (one row per
 * thread: thread_id, snippet, msg_count), content://sms/conversations/<thread_id> (the messages of
 * a thread, which a delete removes), and inserts into content://sms/. As on the phone, the
 * combined content://mms-sms/ view refuses inserts. A message inserted without a thread joins the
 * thread of its address, or starts a new one.
 */
public class SmsProvider extends ContentProvider {
	private static final String TABLE = "sms";
	private static final String CONVERSATIONS = "(SELECT thread_id, "
			+ "(SELECT body FROM sms newest WHERE newest.thread_id = sms.thread_id ORDER BY date DESC LIMIT 1) AS snippet, "
			+ "COUNT(*) AS msg_count FROM sms GROUP BY thread_id)";

	private SQLiteOpenHelper mStore;

	@Override
	public boolean onCreate() {
		mStore = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER, "
						+ "date INTEGER, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, "
						+ "type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT, "
						+ "locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		List<String> path = uri.getPathSegments();
		if (path.isEmpty()) {
			query.setTables(TABLE);
		} else if (path.get(0).equals("conversations")) {
			if (path.size() == 1) {
				query.setTables(CONVERSATIONS);
			} else {
				query.setTables(TABLE);
				query.appendWhere("thread_id = ");
				query.appendWhereEscapeString(path.get(1));
			}
		} else {
			query.setTables(TABLE);
			query.appendWhere("_id = ");
			query.appendWhereEscapeString(path.get(0));
		}
		return query.query(mStore.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if ("mms-sms".equals(uri.getAuthority())) {
			throw new UnsupportedOperationException("no inserts into " + uri);
		}
		ContentValues message = new ContentValues(values);
		Long threadId = message.getAsLong("thread_id");
		String address = message.getAsString("address");
		if ((threadId == null || threadId == 0) && address != null) {
			message.put("thread_id", getOrCreateThreadId(address));
		}
		if (!message.containsKey("date")) {
			message.put("date", System.currentTimeMillis());
		}
		long id = mStore.getWritableDatabase().insert(TABLE, null, message);
		return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://sms/"), id);
	}

	private long getOrCreateThreadId(String address) {
		SQLiteDatabase db = mStore.getReadableDatabase();
		Cursor threads = db.rawQuery("SELECT DISTINCT address, thread_id FROM sms", null);
		try {
			while (threads.moveToNext()) {
				if (PhoneNumberUtils.compare(address, threads.getString(0))) {
					return threads.getLong(1);
				}
			}
		} finally {
			threads.close();
		}
		return DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null);
	}

	/**
	 * The selection and its arguments are ignored: the rows are picked only from the URI's last
	 * segment, where the phone's provider also applies the selection.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> path = uri.getPathSegments();
		String where = path.size() == 2 && path.get(0).equals("conversations") ? "thread_id = ?" : "_id = ?";
		return mStore.getWritableDatabase().delete(TABLE, where, new String[] { uri.getLastPathSegment() });
	}

	/**
	 * Changes nothing and returns 0, where the phone's provider updates the matching messages.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
