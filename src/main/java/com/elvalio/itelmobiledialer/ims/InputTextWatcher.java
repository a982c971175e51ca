/*
 * After each edit, shows the send button and hides the sound button when the input holds any text,
 * and does the reverse when it is empty, while the other two callbacks do nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

// With text typed the send button replaces the sound button, and the other way round
final class InputTextWatcher implements TextWatcher {
	private final SendMessageActivity activity;

	InputTextWatcher(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable text) {
		// Length is the only test, so a lone space already counts as text.
		activity.sendButton.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
		activity.soundButton.setVisibility(text.length() > 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
	}
}
