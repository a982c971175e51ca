/*
 * Shows the connection-closed message as an alert dialog over the activity that owns a
 * LoadDataTask, through MoneyTransferActivity.showAlertDialog; it must run on the main thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class ConnectionClosedAlertRunnable implements Runnable {

	ConnectionClosedAlertRunnable(MoneyTransferActivity.LoadDataTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		MoneyTransferActivity.showAlertDialog(task.getActivity(), task.getActivity().getString(R.string.connection_closed_alert));
	}

	final MoneyTransferActivity.LoadDataTask task;
}
