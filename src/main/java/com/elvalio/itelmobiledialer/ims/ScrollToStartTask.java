/*
 * A Runnable so it can be posted, and when run it selects position 0 of the message list.
 */
package com.elvalio.itelmobiledialer.ims;

// Shows the oldest message once no older ones are left
final class ScrollToStartTask implements Runnable {
	private final SendMessageActivity activity;

	ScrollToStartTask(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.messageList.setSelection(0);
	}
}
