/*
 * Selects the adapter's last position; with an empty adapter the index passed is -1.
 */
package com.elvalio.itelmobiledialer.ims;

// Shows the newest message
final class ScrollToEndTask implements Runnable {
	private final SendMessageActivity activity;

	ScrollToEndTask(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.messageList.setSelection(activity.messageAdapter.getCount() - 1);
	}
}
