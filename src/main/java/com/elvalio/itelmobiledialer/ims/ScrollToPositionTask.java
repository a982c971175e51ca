/*
 * Reads scrollPosition only when it runs, so the activity must set that field before posting the
 * task.
 */
package com.elvalio.itelmobiledialer.ims;

// Keeps the message that was on top in view after an older page came in above it
final class ScrollToPositionTask implements Runnable {
	private final SendMessageActivity activity;

	ScrollToPositionTask(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.messageList.setSelection(activity.scrollPosition);
	}
}
