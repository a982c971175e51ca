/*
 * Puts SendMessageActivity.pendingText on the system clipboard as plain text labelled "message",
 * shows the copied toast and closes the popup.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

// Copy: the pressed message's text goes to the clipboard
final class PopupCopyListener implements View.OnClickListener {
	private final MessageOptionsPopup popup;

	PopupCopyListener(MessageOptionsPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onClick(View view) {
		((ClipboardManager) popup.context.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("message", SendMessageActivity.pendingText));
		Toast.makeText(popup.context, R.string.copied, Toast.LENGTH_SHORT).show();
		popup.dismiss();
	}
}
