/*
 * On the loader thread, picks the chat key from SendMessageActivity's statics, asks
 * CallLogDatabase for that chat's messages up to loaderPage, stores the row count in
 * loadedPosition, and ties the cursor to the loader's observer.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

// The open chat's newest loaderPage pages of messages, oldest first; loads again on each change
final class MessageCursorLoader extends CursorLoader {
	private final SendMessageActivity activity;
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

	MessageCursorLoader(SendMessageActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	public Cursor loadInBackground() {
		// a new group has no id until the dialer tells it
		String chat = SendMessageActivity.isGroup ? SendMessageActivity.groupId : SendMessageActivity.contactNumber;
		Cursor cursor = CallLogDatabase.getInstance(getContext()).getMessages(chat == null ? "" : chat, SendMessageActivity.isGroup,
				activity.loaderPage);
		// The row count is written to the activity from the background thread, before the cursor
		// is delivered.
		activity.loadedPosition = cursor.getCount();
		cursor.registerContentObserver(observer);
		return cursor;
	}
}
