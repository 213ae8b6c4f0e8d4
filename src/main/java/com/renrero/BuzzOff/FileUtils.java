package com.renrero.BuzzOff;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

	/**
	 * The file path behind a picked file: a file: Uri's own path, or the path that a content: Uri's
	 * provider gives for it. Null when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();

		String path = null;
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			try {
				Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst())
						path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
					cursor.close();
				}
			} catch (Exception e) {
			}
		}
		return path;
	}
}
