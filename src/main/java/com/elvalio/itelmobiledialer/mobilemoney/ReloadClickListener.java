/*
 * Button handler that reads the pending transfer ids from CallLogDatabase and asks the activity to
 * check their status.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

// Asks the server for the present status of the pending transfers
final class ReloadClickListener implements View.OnClickListener
{
	final ReportFragment fragment;

	ReloadClickListener(ReportFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		String[] ids = CallLogDatabase.getInstance(fragment.getActivity()).getPendingTransactionIds();
		// Nothing is sent when no transfer is pending or while a dialer login is still in
		// progress.
		if (ids.length > 0 && !MoneyTransferActivity.dialerLoginPending)
			((MoneyTransferActivity) fragment.getActivity()).checkPendingStatus(ids);
	}
}
