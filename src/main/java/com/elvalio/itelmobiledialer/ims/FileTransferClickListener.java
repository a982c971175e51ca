/*
 * Forwards every tap to the activity's togglePad with the pressed view, and EmoticonClickListener2
 * and SoundClickListener reuse it unchanged.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

// A pad button (files, emoticons, sound): shows its pad below the input, or hides it
class FileTransferClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	FileTransferClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.togglePad(view);
	}
}
