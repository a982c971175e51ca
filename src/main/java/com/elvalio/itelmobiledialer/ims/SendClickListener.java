/*
 * Calls the activity's sendMessage on each tap, and SendOnEditorAction calls the same method from
 * the keyboard.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class SendClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	SendClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.sendMessage();
	}
}
