/*
 * A lookup with no projection answers only _id and display_name, and any other requested column
 * comes back null, where the phone's contacts provider fills many more columns, the number among
 * them.
 */
package com.galtetor.stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts (authority com.android.contacts), which no phone provides under
 * Robolectric. A contact is put in by inserting display_name and number into
 * content://com.android.contacts/phone_lookup; content://com.android.contacts/phone_lookup/<number>
 * answers _id and display_name of each contact whose number PhoneNumberUtils.compare matches.
 */
public class ContactsProvider extends ContentProvider {
	private final List<String[]> mContacts = new ArrayList<String[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		mContacts.add(new String[] { values.getAsString("display_name"), values.getAsString("number") });
		return ContentUris.withAppendedId(uri, mContacts.size());
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection : new String[] { "_id", "display_name" };
		MatrixCursor result = new MatrixCursor(columns);
		String number = uri.getLastPathSegment();
		for (int i = 0; i < mContacts.size(); i++) {
			if (PhoneNumberUtils.compare(number, mContacts.get(i)[1])) {
				Object[] row = new Object[columns.length];
				for (int c = 0; c < columns.length; c++) {
					if (columns[c].equals("_id")) {
						row[c] = Integer.valueOf(i + 1);
					} else if (columns[c].equals("display_name")) {
						row[c] = mContacts.get(i)[0];
					}
				}
				result.addRow(row);
			}
		}
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
