/*
 * Exposes the shared database under this package; getInstance returns the same object as the base
 * class.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;

/** The app database under the package name some screens import; the same object and file. */
public class CallLogDatabase extends com.elvalio.itelmobiledialer.database.CallLogDatabase {

	public CallLogDatabase(Context context) {
		super(context);
	}

	public static CallLogDatabase getInstance(Context context) {
		// The cast holds because the base getInstance always builds this subclass.
		return (CallLogDatabase) com.elvalio.itelmobiledialer.database.CallLogDatabase.getInstance(context);
	}
}
