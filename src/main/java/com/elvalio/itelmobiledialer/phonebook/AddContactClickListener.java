/*
 * Button handler that launches ACTION_INSERT on the contacts URI through the fragment. The
 * contacts app does the editing and saving, and nothing comes back here.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.provider.ContactsContract.Contacts;
import android.view.View;

// Opens the phone's new-contact editor.
final class AddContactClickListener implements View.OnClickListener {
	final ContactsListFragment fragment;

	AddContactClickListener(ContactsListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.startActivity(new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI));
	}
}
