// Stands in for the Android support library: CursorLoader (obfuscated d), over the framework's CursorLoader.
package android.support.v4.content;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

public class d extends CursorLoader implements e<Cursor> {

	public d(Context context) { super(context); }

	public d(Context context, Uri uri, String[] projection, String selection, String sortOrder) {
		super(context, uri, projection, selection, null, sortOrder);
	}

	public int j() { return getId(); }
}
