/*
 * Click handler made for each row, holding that row's name, contact id and position. onClick
 * passes the adapter's fragment, its list and its listeners to select, which subclasses reuse with
 * other lists.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

// A contact row was tapped: check it in two-pane mode, and have the host show the contact.
class ContactRowClickListener implements View.OnClickListener {
	final ContactsListFragment.ContactsCursorAdapter adapter;
	final String name;
	final long contactId;
	final int position;

	ContactRowClickListener(ContactsListFragment.ContactsCursorAdapter adapter, String name, long contactId, int position) {
		this.adapter = adapter;
		this.name = name;
		this.contactId = contactId;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		ContactsListFragment fragment = adapter.fragment;
		select(fragment, fragment.contactList, fragment.contactClickedListener, fragment.contactSelectedListener);
	}

	final void select(Fragment source, ListView list, ContactClickedListener clicked, ContactSelectedListener selected) {
		Bundle data = new Bundle();
		data.putString("name", name);
		data.putLong("_id", contactId);
		// The details fragment exists only in the two-pane layout, and only there does the tapped
		// row stay checked beside the shown details.
		if (source.getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
			list.setItemChecked(position, true);
		// The host is told of the click before the contact is shown, so the other lists drop their
		// checks first.
		clicked.onContactClicked(source);
		selected.onContactSelected(data);
	}
}
