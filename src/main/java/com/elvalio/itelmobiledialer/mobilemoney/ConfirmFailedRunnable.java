/*
 * Shows the connection-closed toast for the confirmation fragment's transfer task.
 * ConfirmTransferTask posts it to the fragment's main-thread handler because a toast cannot be
 * shown from the worker thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class ConfirmFailedRunnable implements Runnable {

	ConfirmFailedRunnable(MoneyTransferConfirmationFragment.ConfirmTransferTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		Toast.makeText(task.getFragment().getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
	}

	final MoneyTransferConfirmationFragment.ConfirmTransferTask task;
}
