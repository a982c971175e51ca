/*
 * Routes the confirmation page's alert button to another page of the hosting
 * MoneyTransferActivity. The page is chosen by the flag fixed at construction.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

// Leaves the confirmation page: to the input page when not connected (its submit connects again),
// to the report page when the transfer is still being processed
final class AlertOkListener implements DialogInterface.OnClickListener
{
	final MoneyTransferConfirmationFragment fragment;
	final boolean notConnected;

	AlertOkListener(MoneyTransferConfirmationFragment fragment, boolean notConnected)
	{
		this.fragment = fragment;
		this.notConnected = notConnected;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The activity is read at click time, not kept, and the cast holds only while the fragment
		// sits in a MoneyTransferActivity.
		MoneyTransferActivity activity = (MoneyTransferActivity) fragment.getActivity();
		if (notConnected)
			activity.showInputFragment();
		else
			activity.showReportFragment();
	}
}
