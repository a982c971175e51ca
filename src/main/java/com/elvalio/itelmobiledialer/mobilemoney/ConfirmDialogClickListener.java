/*
 * Button handler for the transfer flow's result dialogs. When finished is true it moves the
 * activity to the report page; otherwise the click adds nothing beyond the dialog's own handling.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

// A finished transfer's message leads back to the report page; a refused quote's just closes
final class ConfirmDialogClickListener implements DialogInterface.OnClickListener
{
	final MoneyTransferActivity activity;
	final boolean finished;

	ConfirmDialogClickListener(MoneyTransferActivity activity, boolean finished)
	{
		this.activity = activity;
		this.finished = finished;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (finished)
			activity.showReportFragment();
	}
}
