/*
 * Sends "removegroupmember" with the group id and number, drops the number from the fragment's
 * list, and restarts loader 0 so the dialog requeries without it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

// The owner removes a member: the dialer tells the group, and the dialog drops the row
final class RemoveMemberClickListener extends CallClickListener {

	RemoveMemberClickListener(GroupMembersFragment.MembersAdapter adapter, String number) {
		super(adapter, number);
	}

	@Override
	public void onClick(View view) {
		GroupMembersFragment.sendPairToDialer(fragment, "removegroupmember", fragment.groupId, number);
		fragment.numbers.remove(number);
		// A restart is needed because the loader reads numbers only when it loads.
		fragment.getLoaderManager().restartLoader(0, null, fragment);
	}
}
