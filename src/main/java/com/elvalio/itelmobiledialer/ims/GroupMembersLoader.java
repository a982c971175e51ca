/*
 * Queries imsManager on the loader thread for the presence rows of the numbers the fragment holds
 * at load time, so after the number list is edited the loader must be restarted to show it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

// The members dialog's rows: name and presence of each number; loads again on each change
final class GroupMembersLoader extends CursorLoader {
	private final GroupMembersFragment fragment;
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

	GroupMembersLoader(GroupMembersFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = fragment.imsManager.getPresence(fragment.numbers.toArray(new String[0]));
		// Registering the loader's own observer on the cursor is what turns a data change into a
		// forced reload.
		cursor.registerContentObserver(observer);
		return cursor;
	}
}
