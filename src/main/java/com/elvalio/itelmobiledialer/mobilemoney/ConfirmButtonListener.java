/*
 * Handles the confirm button on the transfer confirmation page. With a live session it opens the
 * fragment's password dialog in a fresh state; otherwise it shows a not-connected alert that
 * cannot be cancelled.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class ConfirmButtonListener implements android.view.View.OnClickListener {

	ConfirmButtonListener(MoneyTransferConfirmationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		if (MoneyTransferActivity.session.isConnected()) {
			fragment.passwordDialog.show();
			// The input, error text and background are reset on every opening, so a wrong earlier
			// attempt never carries over into the next try.
			fragment.passwordInput.setText("");
			fragment.errorMessageView.setText("");
			fragment.passwordInput.setBackgroundResource(R.drawable.edit_text_background);
		} else {
			fragment.dialogBuilder = (new android.app.AlertDialog.Builder(fragment.getActivity())).setMessage(fragment.getString(R.string.not_connected_to_server)).setPositiveButton(android.R.string.yes, new AlertOkListener(fragment, true));
			fragment.dialogBuilder.setCancelable(false);
			fragment.dialogBuilder.show();
		}
	}

	final MoneyTransferConfirmationFragment fragment;
}
