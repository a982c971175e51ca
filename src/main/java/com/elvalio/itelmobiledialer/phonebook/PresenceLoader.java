/*
 * Loads all presence rows from CallLogDatabase off the main thread for the phone book's lists.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

// The on-net friends (presence rows of the database); loads again whenever the database changes.
class PresenceLoader extends CursorLoader {
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

	PresenceLoader(ContactsListFragment fragment, Context context) {
		super(context);
	}

	@Override
	public Cursor loadInBackground() {
		// getCount makes the query run here on the loader thread, and the observer registered on
		// the cursor forces a new load when its data changes.
		Cursor cursor = CallLogDatabase.getInstance(getContext()).getPresence(null);
		cursor.getCount();
		cursor.registerContentObserver(observer);
		return cursor;
	}
}
