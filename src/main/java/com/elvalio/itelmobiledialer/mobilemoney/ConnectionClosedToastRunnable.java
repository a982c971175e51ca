/*
 * Shows a short connection-closed toast over the activity that owns a BankListTask, so background
 * work can hand the toast to a main-thread handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class ConnectionClosedToastRunnable implements Runnable {

	ConnectionClosedToastRunnable(MoneyTransferActivity.BankListTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		Toast.makeText(task.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
	}

	final MoneyTransferActivity.BankListTask task;
}
