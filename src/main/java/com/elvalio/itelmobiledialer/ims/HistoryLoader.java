/*
 * Reads the conversation list from CallLogDatabase using the fragment's searchQuery and pageNumber
 * as they stand when the load runs, so changing either and reloading gives a new result.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

// The history list: one row per conversation, newest first, searched, pageNumber pages; loads again on each change
final class HistoryLoader extends CursorLoader {
	private final ImsHistoryFragment fragment;
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

	HistoryLoader(ImsHistoryFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = CallLogDatabase.getInstance(getContext()).getConversations(fragment.searchQuery, fragment.pageNumber);
		// The loader's observer on the cursor turns a database change notification into a reload.
		cursor.registerContentObserver(observer);
		return cursor;
	}
}
