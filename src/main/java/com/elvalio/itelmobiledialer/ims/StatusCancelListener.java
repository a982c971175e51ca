/*
 * Cancels the dialog whose button was pressed, whichever button id arrives.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;

final class StatusCancelListener implements DialogInterface.OnClickListener {

	StatusCancelListener(PresenceStatusFragment fragment) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
