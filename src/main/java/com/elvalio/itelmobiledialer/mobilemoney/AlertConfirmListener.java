/*
 * Button handler for the input page's alert. It takes the fragment but keeps no reference, and its
 * click adds no action of its own.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

// Closes the input page's "connection closed" alert
final class AlertConfirmListener implements DialogInterface.OnClickListener
{
	AlertConfirmListener(MoneyTransferFragment fragment)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
