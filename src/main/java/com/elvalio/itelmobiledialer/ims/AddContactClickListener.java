/*
 * Reuses CallClickListener's fragment and number, but its click hands the number to
 * GroupMembersFragment.addToContacts instead.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

// A member with no contact: the phone's contact editor opens with the number
final class AddContactClickListener extends CallClickListener {

	AddContactClickListener(GroupMembersFragment.MembersAdapter adapter, String number) {
		super(adapter, number);
	}

	@Override
	public void onClick(View view) {
		GroupMembersFragment.addToContacts(fragment, number);
	}
}
