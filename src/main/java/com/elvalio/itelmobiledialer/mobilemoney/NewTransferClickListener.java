/*
 * Button handler on the report page that starts a new transfer by having the hosting
 * MoneyTransferActivity send the dialer login request.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

// Logs in to the mobile-money server; its country list opens the input page
final class NewTransferClickListener implements View.OnClickListener
{
	final ReportFragment fragment;

	NewTransferClickListener(ReportFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		((MoneyTransferActivity) fragment.getActivity()).sendDialerLoginRequest();
	}
}
