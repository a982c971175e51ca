/*
 * Sets only two statics and closes the popup: composeText gets the pressed message's text and
 * pickContactPending is raised.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

// Forward: once the popup is gone the chat picks a contact and opens its chat with the text
final class PopupForwardListener implements View.OnClickListener {
	private final MessageOptionsPopup popup;

	PopupForwardListener(MessageOptionsPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onClick(View view) {
		SendMessageActivity.composeText = SendMessageActivity.pendingText;
		SendMessageActivity.pickContactPending = true;
		popup.dismiss();
	}
}
