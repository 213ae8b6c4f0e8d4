package com.renrero.BuzzOff;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

/** Stands in for the phone's contacts: a few people, each with a mobile number, answered as the app asks. */
public class ContactsProvider extends ContentProvider {
	static final String[][] PEOPLE = {{"7", "Ann Lee", "555 0102"}, {"8", "Bob", "555 0103"}};

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<String> path = uri.getPathSegments();
		MatrixCursor cursor = new MatrixCursor(projection);
		if (path.contains("photo"))
			return cursor;
		for (String[] person : PEOPLE) {
			String key = path.get(0).equals("phone_lookup") ? person[2].replace(" ", "") : person[0];
			String wanted = path.get(0).equals("data") ? args[0] : path.get(1);
			if (!key.equals(wanted))
				continue;
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++)
				row[i] = projection[i].equals("_id") ? person[0] : projection[i].equals("display_name") ? person[1] : projection[i].equals("data1") ? person[2] : "";
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
