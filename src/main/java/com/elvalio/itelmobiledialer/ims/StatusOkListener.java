/*
 * Copies the input's text into the fragment's statusText view, then calls postStatus, so the new
 * text is on screen before publishing runs.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;
import android.widget.EditText;

// The status note typed in the dialog is shown and published
final class StatusOkListener implements DialogInterface.OnClickListener {
	private final PresenceStatusFragment fragment;
	private final EditText input;

	StatusOkListener(PresenceStatusFragment fragment, EditText input) {
		this.fragment = fragment;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.statusText.setText(input.getText());
		fragment.postStatus();
	}
}
