/*
 * Opens the members dialog with the group's member numbers, or with a one-element array holding
 * the static contact number in a one-to-one chat.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

// The chat header opens the members dialog (the one party of a one-to-one chat)
final class ContactInfoClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	ContactInfoClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.showGroupMembersDialog(SendMessageActivity.isGroup ? activity.groupMembers : new String[] {SendMessageActivity.contactNumber});
	}
}
