/*
 * Closes the options panel, then sends the "leavegroup" command through the activity with the
 * static groupId.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

// Leave chat: the dialer leaves the group and answers group_left, which closes the chat
final class LeaveGroupClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	LeaveGroupClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.optionsLayout.setVisibility(View.GONE);
		// groupId is static on SendMessageActivity, so this sends whichever group it holds at
		// click time.
		activity.sendDialerCommand("leavegroup", SendMessageActivity.groupId);
	}
}
