/*
 * Maps a picked Uri to a filesystem path. A file: Uri gives its own path and a content: Uri is
 * queried for the MediaStore DATA column. Any other scheme, like every failed lookup, yields null.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class FileChooserUtils {
	/** Local path of a file: or MediaStore content: Uri; null if it has none. */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			// try-with-resources closes the cursor on every exit, the early return included.
			try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
				// A null cursor, an empty result or a missing column (index -1) all fall through
				// to null.
				if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.MediaColumns.DATA) >= 0) {
					return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
				}
			}
		}
		return null;
	}

	/** True unless the path is an http(s) URL. */
	public static boolean isLocal(String path) {
		return path != null && !path.startsWith("http://") && !path.startsWith("https://");
	}
}
