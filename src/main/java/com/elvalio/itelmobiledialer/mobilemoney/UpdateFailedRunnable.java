/*
 * Shows a long update-failed toast over the LoadAccountsTask's activity; LoadAccountsTask posts it
 * to the uiHandler when the session cannot be connected.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class UpdateFailedRunnable implements Runnable {

	UpdateFailedRunnable(LoadAccountsTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		Toast.makeText(task.activity, R.string.update_failed_alert, Toast.LENGTH_LONG).show();
	}

	final LoadAccountsTask task;
}
