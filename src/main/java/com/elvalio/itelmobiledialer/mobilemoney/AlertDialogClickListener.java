/*
 * Button handler for the activity's alert. It takes the activity but keeps no reference, and its
 * click adds no action of its own.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

// Closes the activity's "connection closed" alert
final class AlertDialogClickListener implements DialogInterface.OnClickListener
{
	AlertDialogClickListener(MoneyTransferActivity activity)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
