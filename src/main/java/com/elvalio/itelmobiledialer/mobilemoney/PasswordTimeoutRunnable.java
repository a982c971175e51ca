/*
 * Runs one minute after a correct password. If the processing dialog is still up, it closes it,
 * tells the user to check the status later, clears dialerLoginPending and disconnects the session.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class PasswordTimeoutRunnable
	implements Runnable
{

	PasswordTimeoutRunnable(PasswordOkListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void run()
	{
		// MoneyTransferReceiver sets the dialog to null once it has shown a final result, so in
		// that case this does nothing.
		if(MoneyTransferConfirmationFragment.progressDialog != null && MoneyTransferConfirmationFragment.progressDialog.isShowing())
		{
			MoneyTransferConfirmationFragment.progressDialog.dismiss();
			listener.fragment.dialogBuilder = (new android.app.AlertDialog.Builder(listener.fragment.getActivity())).setMessage(listener.fragment.getString(R.string.your_transaction_is_processing_check_status_later)).setPositiveButton(android.R.string.yes, new AlertOkListener(listener.fragment, false));
			listener.fragment.dialogBuilder.setCancelable(false);
			listener.fragment.dialogBuilder.show();
			MoneyTransferActivity.dialerLoginPending = false;
			MoneyTransferSession.getInstance(listener.fragment.getActivity()).disconnect();
		}
	}

	final PasswordOkListener listener;
}
