/*
 * Touch listener that hides the search keyboard through the adapter's fragment on every touch
 * event, whether down, move or up.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

// Touching the list puts the search keyboard away; the row's click still happens.
final class ContactRowTouchListener implements View.OnTouchListener {
	final ContactsListFragment.ContactsCursorAdapter adapter;

	ContactRowTouchListener(ContactsListFragment.ContactsCursorAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		adapter.fragment.hideKeyboard();
		// Returning false leaves the event to the view's own handling.
		return false;
	}
}
