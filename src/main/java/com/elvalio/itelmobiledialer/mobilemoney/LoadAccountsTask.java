/*
 * Requests, in the background, the status of the given transaction ids, first connecting the
 * session if needed, while the shared MoneyTransferSession progress dialog stays up. onPreExecute
 * puts the dialog up on the main thread. doInBackground then either sends the status request or
 * dismisses the dialog, and if no connection can be made it posts UpdateFailedRunnable to the
 * activity's uiHandler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class LoadAccountsTask extends AsyncTask {

	LoadAccountsTask(MoneyTransferActivity activity, String[] transactionIds) {
		this.activity = activity;
		this.transactionIds = transactionIds;
	}

	@Override
	protected final void onPreExecute() {
		// A new dialog is created only when none is showing, so a loading dialog that is already
		// visible is reused rather than stacked.
		if (!MoneyTransferSession.progressDialog.isShowing()) {
			MoneyTransferSession.progressDialog.dismiss();
			MoneyTransferSession.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.getting_data), activity.getString(R.string.please_wait));
		}
		MoneyTransferSession.progressDialog.setCancelable(true);
	}

	@Override
	protected final Object doInBackground(Object params[]) {
		// Only one connect attempt is made; the second isConnected check chooses between sending
		// the request and reporting failure.
		if (!MoneyTransferActivity.session.isConnected())
			MoneyTransferActivity.session.connect();
		if (MoneyTransferActivity.session.isConnected()) {
			// An empty id array leaves nothing to query, so the dialog is simply closed.
			if (transactionIds.length > 0)
				TransferRequester.requestStatus(MoneyTransferActivity.session.getSessionId(), transactionIds, MoneyTransferSession.userName, MoneyTransferSession.password);
			else
				MoneyTransferSession.progressDialog.dismiss();
		} else {
			MoneyTransferSession.progressDialog.dismiss();
			activity.uiHandler.post(new UpdateFailedRunnable(this));
		}
		return null;
	}

	final MoneyTransferActivity activity;
	final String transactionIds[];
}
