/*
 * Deletes the message selected in the popup, then shows a "deleted" toast and dismisses the popup.
 * It reads static state that SendMessageActivity must set before the popup is shown: group
 * messages are matched by groupId and pendingTime, others by pendingText and pendingTime.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class MessageDeleteListener implements OnClickListener {
	final MessageOptionsPopup popup;

	MessageDeleteListener(MessageOptionsPopup popup) {
		this.popup = popup;
	}

	@Override
	public final void onClick(View v) {
		// pendingTime is unboxed with longValue, so it must not be null when the button is
		// pressed.
		if(SendMessageActivity.isGroup)
			popup.messageDb.deleteGroupMessage(SendMessageActivity.groupId, SendMessageActivity.pendingTime.longValue());
		else
			popup.messageDb.deleteMessage(SendMessageActivity.pendingText, SendMessageActivity.pendingTime.longValue());
		Toast.makeText(popup.context, R.string.deleted, Toast.LENGTH_SHORT).show();
		popup.dismiss();
	}
}
