/*
 * Sends the command held in command, with the member's number, to the dialer through the members
 * fragment on each tap.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

// A member's call button: the dialer calls the number
class CallClickListener implements View.OnClickListener {
	final GroupMembersFragment fragment;
	final String number;
	/**
	 * Left open so a subclass constructor can swap the command before any tap.
	 */
	String command = "startcall";

	CallClickListener(GroupMembersFragment.MembersAdapter adapter, String number) {
		this.fragment = adapter.fragment;
		this.number = number;
	}

	@Override
	public void onClick(View view) {
		GroupMembersFragment.sendToDialer(fragment, command, number);
	}
}
