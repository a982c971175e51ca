/*
 * Calls sendMessage for every editor action, whatever its id or event, and returns true to mark it
 * handled.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.KeyEvent;
import android.widget.TextView;

// The keyboard's send key sends the text
final class SendOnEditorAction implements TextView.OnEditorActionListener {
	private final SendMessageActivity activity;

	SendOnEditorAction(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		activity.sendMessage();
		return true;
	}
}
