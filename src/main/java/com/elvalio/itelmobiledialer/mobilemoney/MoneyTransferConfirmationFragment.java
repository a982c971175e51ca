/*
 * Shows a summary of a pending money transfer for a final check and drives its confirmation.
 * onCreateView fills the page from the static MoneyTransferActivity.transferData and transferState
 * and from the session currency, and it builds a password dialog. ConfirmButtonListener opens that
 * dialog, and PasswordOkListener checks the password and starts ConfirmTransferTask, which sends
 * the transfer. The package-visible fields are shared with those listeners and with
 * PasswordTimeoutRunnable, and MoneyTransferReceiver also clears the static progressDialog.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

public final class MoneyTransferConfirmationFragment extends Fragment {
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
			View view = inflater.inflate(R.layout.money_transfer_confirmation_page_layout, container, false);
			// The Handler is created on the main thread here, so anything the transfer task or the
			// password timeout posts to it runs on the UI thread.
			handler = new Handler();
			countryNameView = (TextView)view.findViewById(R.id.country_name);
			confirmationMessageView = (TextView)view.findViewById(R.id.money_transfer_confirmation_message_holder);
			transactionTypeView = (TextView)view.findViewById(R.id.transaction_type);
			accountTypeView = (TextView)view.findViewById(R.id.account_type);
			transactionNumberView = (TextView)view.findViewById(R.id.transaction_number);
			amountView = (TextView)view.findViewById(R.id.amount);
			totalCostView = (TextView)view.findViewById(R.id.total_cost);
			smsCostView = (TextView)view.findViewById(R.id.sms_cost);
			smsCostHolder = (LinearLayout)view.findViewById(R.id.sms_cost_holder);
			notificationNumberView = (TextView)view.findViewById(R.id.notification_number);
			notificationNumberHolder = (LinearLayout)view.findViewById(R.id.notification_number_holder);            confirmButton = (Button)view.findViewById(R.id.confirm_button);
			confirmButton.setOnClickListener(new ConfirmButtonListener(this));
			backButton = (Button)view.findViewById(R.id.back_button);
			backButton.setOnClickListener(new BackButtonListener(this));

			// The password dialog is built once for each view and then reused. Listeners reset its
			// contents each time it opens, and it closes on back or on a touch outside it.
			passwordDialog = new Dialog(getActivity(), R.style.ThemeTransparent);
			passwordDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.money_transfer_password_verfication_layout, null));
			passwordDialog.setCancelable(true);
			passwordDialog.setCanceledOnTouchOutside(true);

			// These views belong to the dialog's own layout, so they are looked up through
			// passwordDialog and not through the page view.
			errorMessageView = (TextView)passwordDialog.findViewById(R.id.error_message_holder);
			passwordInput = (EditText)passwordDialog.findViewById(R.id.confirmation_password);
			okButton = (Button)passwordDialog.findViewById(R.id.ok_button);
			okButton.setOnClickListener(new PasswordOkListener(this));

			amountLabelView = (TextView)view.findViewById(R.id.amount_label);
			transactionTypeView.setText(MoneyTransferActivity.transferData.transactionType);
			accountTypeView.setText(MoneyTransferActivity.transferData.accountType);
			transactionNumberView.setText(MoneyTransferActivity.transferData.transactionNumber);
			amountView.setText(MoneyTransferActivity.transferData.amount);
			totalCostView.setText(MoneyTransferActivity.transferState.totalCost);
			// When the notification number is empty, the number row and the SMS cost row are
			// hidden together, so an SMS cost only ever appears next to a number.
			if(MoneyTransferActivity.transferData.notificationNumber.length() > 0) {
				notificationNumberView.setText(MoneyTransferActivity.transferData.notificationNumber);
				smsCostView.setText(MoneyTransferActivity.transferState.smsCost);
			} else {
				notificationNumberHolder.setVisibility(View.GONE);
				smsCostHolder.setVisibility(View.GONE);
			}
			confirmationMessageView.setText(MoneyTransferActivity.transferState.message);
			countryNameView.setText(lookupCountryName(MoneyTransferActivity.transferData.countryCode));
			// Builds the localized amount label followed by the session currency code in
			// parentheses; session.currency must be non-null at this point.
			amountLabelView.setText(String.format("%s (%s)", getString(R.string.amount), MoneyTransferActivity.session.currency.code));
			context = getActivity();
			return view;
	}
	/**
	 * Scans the activity's transferItems in order and compares each item's id, turned into a
	 * string, with countryCode; for example an item with id 44 matches the code "44". It returns
	 * the first match's name, or "" when nothing matches, which leaves the country field blank.
	 */
	private String lookupCountryName(String countryCode)
	{
		for(int i = 0; i < ((MoneyTransferActivity)getActivity()).transferItems.size(); i++) 
			if(String.valueOf(((MoneyTransferActivity)getActivity()).transferItems.get(i).getId()).equals(countryCode))
				return ((MoneyTransferActivity)getActivity()).transferItems.get(i).getName();

			return "";
	}
	private Button backButton;
	private TextView confirmationMessageView;
	private Context context;
	private TextView countryNameView;
	private Button confirmButton;
	private TextView transactionNumberView;
	private TextView accountTypeView;
	private TextView transactionTypeView;
	private TextView amountView;
	private TextView notificationNumberView;
	private TextView totalCostView;
	private TextView smsCostView;
	private LinearLayout smsCostHolder;
	private LinearLayout notificationNumberHolder;
	Handler handler;
	EditText passwordInput;
	private Button okButton;
	TextView errorMessageView;
	/**
	 * This is static so that MoneyTransferReceiver and PasswordTimeoutRunnable can reach the
	 * processing dialog without a fragment reference. The receiver sets it to null after
	 * dismissing it, and the timeout checks for null and for isShowing before acting.
	 */
	public static ProgressDialog progressDialog;
	Dialog passwordDialog;
	/**
	 * Kept as a field so the listeners and the timeout can replace it with a new alert builder
	 * before showing it.
	 */
	AlertDialog.Builder dialogBuilder;
	private TextView amountLabelView;

	/**
	 * Sends the confirmed transfer off the main thread, taking every transfer field from the
	 * static transferData, so those values must not change before it runs. It returns no result
	 * itself.
	 */
	final class ConfirmTransferTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object params[]) {
			if (MoneyTransferActivity.session.isConnected())
				TransferRequester.sendTransfer(MoneyTransferActivity.session.getSessionId(), MoneyTransferSession.userName, MoneyTransferSession.password, MoneyTransferActivity.transferData.countryCode, MoneyTransferActivity.transferData.transactionType, MoneyTransferActivity.transferData.accountType, MoneyTransferActivity.transferData.transactionNumber, MoneyTransferActivity.transferData.amount, MoneyTransferActivity.transferData.notificationNumber);
			else {
				// When the session has dropped, the session's loading dialog is closed and the
				// toast is handed to the main-thread handler.
				MoneyTransferSession.progressDialog.dismiss();
				handler.post(new ConfirmFailedRunnable(this));
			}
			return null;
		}

		/**
		 * Gives ConfirmFailedRunnable the enclosing fragment so it can use the fragment's Activity
		 * as the context.
		 */
		MoneyTransferConfirmationFragment getFragment() {
			return MoneyTransferConfirmationFragment.this;
		}

	}
}
