/*
 * Calls createGroup with the members and name the activity holds when run, not when constructed.
 */
package com.elvalio.itelmobiledialer.ims;

final class CreateGroupRunnable implements Runnable {
	private final SendMessageActivity activity;

	CreateGroupRunnable(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.createGroup(activity.groupMembers, activity.groupName);
	}
}
