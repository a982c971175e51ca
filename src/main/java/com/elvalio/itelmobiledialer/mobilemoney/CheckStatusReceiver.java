/*
 * Receives the broadcast sent after the pending transfers' rows are written. It closes the shared
 * progress dialog if it is showing, then has the report fragment reload its list.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The status check wrote the pending rows: the report lists them again
final class CheckStatusReceiver extends BroadcastReceiver
{
	final ReportFragment fragment;

	CheckStatusReceiver(ReportFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (MoneyTransferSession.progressDialog.isShowing())
			MoneyTransferSession.progressDialog.dismiss();
		ReportFragment.postRefresh(fragment);
	}
}
