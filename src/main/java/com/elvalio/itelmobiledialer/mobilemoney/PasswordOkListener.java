/*
 * Checks the password typed into the confirmation dialog against the one stored in the
 * MobileDialer shared preferences and, on a match, starts the transfer. It shows the processing
 * dialog, sets dialerLoginPending, schedules PasswordTimeoutRunnable on the fragment's handler and
 * runs ConfirmTransferTask. Either MoneyTransferReceiver or the timeout later closes the
 * processing dialog.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class PasswordOkListener implements android.view.View.OnClickListener {
	PasswordOkListener(MoneyTransferConfirmationFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view)
	{
			// A lost session closes the password dialog and shows the not-connected alert, and the
			// password is not checked at all.
			if(!MoneyTransferActivity.session.isConnected())
			{
				fragment.passwordDialog.dismiss();
				fragment.dialogBuilder = (new android.app.AlertDialog.Builder(fragment.getActivity())).setMessage(fragment.getString(R.string.not_connected_to_server)).setPositiveButton(android.R.string.yes, new AlertOkListener(fragment, true));
				fragment.dialogBuilder.setCancelable(false);
				fragment.dialogBuilder.show();
				return;
			}
			if(fragment.passwordInput.getText().toString().equals(fragment.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", "")))
			{
				fragment.passwordDialog.dismiss();
				MoneyTransferConfirmationFragment.progressDialog = ProgressDialog.show(fragment.getActivity(), "", "", true);
				MoneyTransferConfirmationFragment.progressDialog.setMessage(fragment.getString(R.string.your_transaction_is_processing));
				MoneyTransferActivity.dialerLoginPending = true;
				// After 60000 ms, that is one minute, the timeout acts only if the processing
				// dialog is still showing. It is scheduled before the task starts.
				fragment.handler.postDelayed(new PasswordTimeoutRunnable(this), 60000L);
				fragment.new ConfirmTransferTask().execute();
			} else
			{
				// A wrong password keeps the dialog open, shows an error message and switches the
				// field to the error background.
				fragment.errorMessageView.setText(R.string.password_is_not_correct);
				fragment.passwordInput.setBackgroundResource(R.drawable.edit_text_background_error);
			}
	}

	final MoneyTransferConfirmationFragment fragment;
}
