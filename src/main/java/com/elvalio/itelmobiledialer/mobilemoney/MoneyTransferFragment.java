/*
 * Collects a money-transfer request (country, transaction type, account type, numbers and amount)
 * and sends it through the shared session held by MoneyTransferActivity. The country spinner is
 * filled from the activity's transferItems. Choosing a country through selectCountry runs
 * AmountRequestTask, which connects if needed and asks for that country's services. The
 * transaction-type and account-type spinners are filled from session.serviceCatalog, whose two
 * lists are matched by index. Submitting runs SubmitTransferTask, which stores the spinner
 * positions and form values on the activity and requests a quote. The resumed flag and
 * sourceFragmentTag decide on each onResume whether lists are refilled, fields cleared or earlier
 * positions restored.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.UriResolver;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.util.ArrayList;

/**
 * Must be hosted by MoneyTransferActivity, since every lifecycle step and task casts getActivity()
 * to it and reads its positions, transferItems and static session.
 */
public final class MoneyTransferFragment extends Fragment {
	Spinner transactionTypeSpinner;
	private Spinner accountTypeSpinner;
	private Spinner countrySpinner;
	ArrayList<String> transactionTypes;
	private ArrayList<String> accountTypes;
	private ArrayList<Integer> accountTypeIds;
	private ArrayList<String> countryNames;

	ArrayList<String> serviceTypes;
	ArrayList<ArrayList<String>> serviceAccountTypes;

	LinearLayout accountNumberHolder;
	private LinearLayout notificationNumberHolder;

	EditText transactionNumberInput;
	EditText amountInput;
	EditText notificationNumberInput;

	TextView amountLabel;

	/**
	 * Zero means no country chosen yet. It is sent in requests as its decimal text, so 42 becomes
	 * "42".
	 */
	int selectedCountryId = 0;
	private int selectedServiceId = 0;
	private int selectedAccountTypeId = 0;

	String accountNumber = "";
	String amountText = "";
	String notificationNumber = "";

	ArrayAdapter<String> countryAdapter;
	private ArrayAdapter<String> transactionTypeAdapter;
	private ArrayAdapter<String> accountTypeAdapter;

	private Button submitButton;

	AlertDialog.Builder alertBuilder;

	private Handler handler;

	public static ProgressDialog progressDialog;
	/**
	 * When true, the three populate methods select the positions saved on the activity by
	 * SubmitTransferTask instead of position 0.
	 */
	boolean confirmMode = false;

	/**
	 * Set to true when an amount request starts. Nothing in this class clears it.
	 */
	boolean requestPending = false;

	/**
	 * Written from LoadServiceListTask's background thread and read on the UI thread in
	 * SubmitTransferTask.onPreExecute, hence volatile.
	 */
	public static volatile boolean sessionActive;

	private boolean pendingFlag = false;

	private ScrollView inputHolder;

	private ImageButton contactPickerButton;
	private ImageButton notificationContactPickerButton;

	String sourceFragmentTag;

	boolean resumed;

	int savedCountryIndex;
	int amountState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This starts as true so the first onResume fills the country list. A false value makes
		// the next onResume skip repopulating once.
		resumed = true;

		// Read only once, at creation. The literal-first equals below yields false for a null tag
		// rather than throwing.
		sourceFragmentTag = ((MoneyTransferActivity) getActivity()).previousTag;
		if ("MoneyTransferConfirmFragment".equals(sourceFragmentTag)) {
			confirmMode = true;
		} else {
			confirmMode = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.money_transfer_input_layout,
				container, false);

		// The lists are created anew with each view. The adapters below wrap these exact
		// instances, so the populate methods must clear and refill them in place and then call
		// notifyDataSetChanged, rather than assign new lists.
		countryNames = new ArrayList<String>();

		transactionTypes = new ArrayList<String>();
		accountTypes = new ArrayList<String>();
		accountTypeIds = new ArrayList<Integer>();

		serviceTypes = new ArrayList<String>();
		serviceAccountTypes = new ArrayList<ArrayList<String>>();

		inputHolder = (ScrollView) rootView.findViewById(R.id.input_holder);
		accountNumberHolder = (LinearLayout) rootView
				.findViewById(R.id.account_number_holder);
		notificationNumberHolder = (LinearLayout) rootView
				.findViewById(R.id.notification_number_holder);
		contactPickerButton = (ImageButton) rootView
				.findViewById(R.id.contact_picker);
		contactPickerButton.setOnClickListener(new ContactPickerClickListener(this));
		notificationContactPickerButton = (ImageButton) rootView
				.findViewById(R.id.notification_contact_picker);
		notificationContactPickerButton
				.setOnClickListener(new NotificationContactPickerClickListener(this));

		amountLabel = (TextView) rootView.findViewById(R.id.amount_label);

		transactionNumberInput = (EditText) rootView
				.findViewById(R.id.transaction_number);
		amountInput = (EditText) rootView.findViewById(R.id.amount);
		notificationNumberInput = (EditText) rootView
				.findViewById(R.id.notification_number);

		countrySpinner = (Spinner) rootView.findViewById(R.id.country_name);
		countrySpinner
				.setOnItemSelectedListener(new CountrySelectedListener(this));
		countryAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.simple_spinner_item, countryNames);
		countrySpinner.setAdapter(countryAdapter);

		transactionTypeSpinner = (Spinner) rootView
				.findViewById(R.id.transaction_type);
		transactionTypeAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.simple_spinner_item, transactionTypes);
		transactionTypeSpinner.setAdapter(transactionTypeAdapter);

		accountTypeSpinner = (Spinner) rootView
				.findViewById(R.id.account_type);
		accountTypeAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.simple_spinner_item, accountTypes);
		accountTypeSpinner.setAdapter(accountTypeAdapter);

		// The listener is attached only after the adapter is set, so it sees the spinner's real
		// contents.
		transactionTypeSpinner
				.setOnItemSelectedListener(new TransactionTypeSelectedListener(this));

		submitButton = (Button) rootView.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new InputSubmitListener(this));

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Created on the UI thread at each resume, so runnables that SubmitTransferTask posts to
		// it run on the UI thread.
		handler = new Handler();

		IntentFilter refreshIntentFilter = new IntentFilter();
		refreshIntentFilter.addAction("bank_list_action");
		refreshIntentFilter.addAction("counrty_list_action");
		refreshIntentFilter.addAction("login_success_action");
		refreshIntentFilter
				.addAction("retry_amount_request_action");
		// The same receiver instance is registered each time. onPause removes it, so it is not
		// registered twice.
		getActivity().registerReceiver(refreshReceiver, refreshIntentFilter);

		// A false flag, set by onPause or resetResumed, only re-arms the flag here. The receiver above
		// is still registered, but neither the lists nor the fields are touched.
		if (resumed) {
			populateCountries(0);
		} else {
			resumed = true;

			return;
		}

		// Returning from the report screen starts a blank form. Returning from the confirm screen
		// rebuilds the type lists at the saved positions, which requires the catalog to hold an
		// entry at transactionTypePosition.
		if (sourceFragmentTag.equals("MoneyTransferReportFragment")) {
			selectedCountryId = 0;
			selectedServiceId = 0;
			selectedAccountTypeId = 0;

			accountNumber = "";
			amountText = "";
			notificationNumber = "";

			transactionNumberInput.setText("");
			amountInput.setText("");
			notificationNumberInput.setText("");
		} else if (sourceFragmentTag.equals("MoneyTransferConfirmFragment")) {
			populateTransactionTypes();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// This makes the next onResume skip refilling the lists, so selections made before the
		// pause survive.
		resumed = false;
		// onResume registers it again
		try { getActivity().unregisterReceiver(refreshReceiver); } catch (IllegalArgumentException ex) { }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onPause has normally unregistered the receiver already, so this call usually throws, and
		// the empty catch absorbs that.
		try {
			getActivity().unregisterReceiver(refreshReceiver);
		} catch (IllegalArgumentException ex) {

		}
	}
	
	/**
	 * Labels are added in transferItems order, so spinner position i always maps to
	 * transferItems.get(i); selectCountry depends on this. In confirm mode the position argument
	 * is replaced by countryPosition.
	 */
	private void populateCountries(int position) {
		countryNames.clear();
		for (int i = 0; i < ((MoneyTransferActivity) getActivity()).transferItems
				.size(); i++) {
			countryNames.add(((MoneyTransferActivity) getActivity()).transferItems
					.get(i).getLabel());
		}
		countryAdapter.notifyDataSetChanged();
		if (confirmMode) position = ((MoneyTransferActivity) getActivity()).countryPosition;
		countrySpinner.setSelection(position);
	}

	final void populateTransactionTypes() {
		// Account types are cleared here as well, so types left over from a previously selected
		// service never show under the new list.
		transactionTypes.clear();
		accountTypes.clear();
		accountTypeIds.clear();

		// The field now refers to the catalog's own list. Only transactionTypes, the adapter's
		// list, receives copies.
		serviceTypes = MoneyTransferActivity.session.serviceCatalog.serviceTypes;
		if (serviceTypes != null && serviceTypes.size() > 0) {
			for (int i = 0; i < serviceTypes.size(); i++) {
				transactionTypes.add(serviceTypes.get(i));
			}
		}

		transactionTypeAdapter.notifyDataSetChanged();
		accountTypeAdapter.notifyDataSetChanged();
		
		int position = 0;
		if (confirmMode) position = ((MoneyTransferActivity) getActivity()).transactionTypePosition;

		transactionTypeSpinner.setSelection(position);

		// The account types follow the selected service's name. For example, in confirm mode with
		// transactionTypePosition 2, the third service type is selected and its account types are
		// loaded.
		populateAccountTypes(serviceTypes.get(position));
	}

	private void populateAccountTypes(String serviceType) {
		accountTypes.clear();
		accountTypeIds.clear();

		serviceTypes = MoneyTransferActivity.session.serviceCatalog.serviceTypes;
		serviceAccountTypes = MoneyTransferActivity.session.serviceCatalog.serviceAccountTypes;

		// The index is found by the first matching name and then used in the parallel
		// serviceAccountTypes list. With serviceTypes ["A","B"] and serviceAccountTypes
		// [["x"],["y","z"]], the name "B" gives index 1 and the account types "y" and "z".
		int serviceTypeIndex = -1;
		for (int i = 0; i < serviceTypes.size(); i++) {
			if (serviceTypes.get(i).equals(serviceType)) {
				serviceTypeIndex = i;
				break;
			}
		}

		// An unknown name leaves the account-type list empty after the clear above and shows a
		// short notice.
		if (serviceTypeIndex == -1) {
			Toast.makeText(getActivity(), R.string.no_service_type_found, Toast.LENGTH_SHORT).show();

			return;
		}

		if (serviceAccountTypes != null && serviceAccountTypes.size() > 0) {
			// This local list shadows the field, which is why the loop adds to this.accountTypes.
			ArrayList<String> accountTypes = serviceAccountTypes
					.get(serviceTypeIndex);
			if (accountTypes.size() > 0) {
				for (int i = 0; i < accountTypes.size(); i++) {
					this.accountTypes.add(accountTypes.get(i));
				}
			}
		}

		accountTypeAdapter.notifyDataSetChanged();
		int position = 0;
		if (confirmMode) position = ((MoneyTransferActivity) getActivity()).accountTypePosition;
		accountTypeSpinner.setSelection(position);
	}

	/**
	 * Sends the filled-in transfer. onPreExecute runs on the UI thread and copies the three
	 * spinner positions into countryPosition, transactionTypePosition and accountTypePosition,
	 * which confirm mode reads back.
	 */
	final class SubmitTransferTask extends AsyncTask {
		final MoneyTransferFragment fragment = MoneyTransferFragment.this;

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();

			// While no reconnect has happened, a showing dialog is dismissed here and replaced
			// below with a new cancelable one.
			if (MoneyTransferSession.progressDialog != null
					&& MoneyTransferSession.progressDialog.isShowing()) {
				if (!sessionActive)
					MoneyTransferSession.progressDialog.dismiss();
			}
			if (!sessionActive) {
				MoneyTransferSession.progressDialog = ProgressDialog.show(getActivity(),
						getString(R.string.getting_data),
						getString(R.string.please_wait));
				MoneyTransferSession.progressDialog.setCancelable(true);
			}

			((MoneyTransferActivity) getActivity()).countryPosition = countrySpinner
					.getSelectedItemPosition();
			((MoneyTransferActivity) getActivity()).transactionTypePosition = transactionTypeSpinner
					.getSelectedItemPosition();
			((MoneyTransferActivity) getActivity()).accountTypePosition = accountTypeSpinner
					.getSelectedItemPosition();
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			// Unlike AmountRequestTask, no connection attempt is made here. The marker result
			// makes onPostExecute dismiss the dialog and show the connection-closed alert.
			if (!MoneyTransferActivity.session.isConnected()) {
				return "NOT_CONNECTED";
			}

			if (MoneyTransferActivity.session.isConnected()) {
				// Earlier state is cleared before saveTransferData refills transferData from the
				// current form.
				if (MoneyTransferActivity.transferState != null) {
					MoneyTransferActivity.transferState.clear();
				}
				if (MoneyTransferActivity.transferData != null) {
					MoneyTransferActivity.transferData.clear();
					saveTransferData(MoneyTransferFragment.this);
				}

				// The quote request is sent only when both spinners have a selected item.
				// Otherwise the task ends with a null result and shows no alert.
				if (transactionTypeSpinner.getSelectedItem() != null
						&& accountTypeSpinner.getSelectedItem() != null) {
					// A null notificationNumber is sent as an empty string.
					if (notificationNumber != null) {
						// The amount is sent exactly as typed, and the country id as text.
						TransferRequester.requestQuote(
								MoneyTransferActivity.session.getSessionId(),
								MoneyTransferSession.userName,
								MoneyTransferSession.password, ""
										+ selectedCountryId,
								transactionTypeSpinner.getSelectedItem()
										.toString(), accountTypeSpinner
										.getSelectedItem().toString(),
								amountInput.getText().toString(), notificationNumber);
					} else {
						TransferRequester.requestQuote(
								MoneyTransferActivity.session.getSessionId(),
								MoneyTransferSession.userName,
								MoneyTransferSession.password, ""
										+ selectedCountryId,
								transactionTypeSpinner.getSelectedItem()
										.toString(), accountTypeSpinner
										.getSelectedItem().toString(),
								amountInput.getText().toString(), "");
					}
				}
			} else {
				MoneyTransferSession.progressDialog.dismiss();
				handler.post(new ConnectionClosedNotifier(this));
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute(result);

			// Only the connection marker is a non-null result, so the cast to String holds.
			if (result != null && ((String) result).equals("NOT_CONNECTED")) {
				if (MoneyTransferSession.progressDialog != null
						&& MoneyTransferSession.progressDialog.isShowing()) {
					MoneyTransferSession.progressDialog.dismiss();
				}
				showAlert(MoneyTransferFragment.this,
						getString(R.string.connection_closed_alert));
			}
		}
	}

	public final void submitTransfer() {
		// An AsyncTask instance runs only once, so each submit builds a new task.
		new SubmitTransferTask().execute();
	}

	final void showToastNotice(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick leaves both fields unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// The request code decides which input receives the picked contact's number: one code
		// fills the transaction number and the other fills the notification number.
		if (requestCode == 12321) {
			Uri contactData = data.getData();

			String phoneNo = UriResolver.getInstance().resolve(getActivity().getApplicationContext(), contactData);

			if (phoneNo != null) {
				// Every non-digit is removed, so "+12 (34) 56-78" becomes "12345678". Only the
				// text box changes here, not the accountNumber field.
				phoneNo = phoneNo.replaceAll("\\D", "");
				transactionNumberInput.setText(phoneNo);
			}
		} else if (requestCode == 12323) {
			Uri contactData = data.getData();

			String phoneNo = UriResolver.getInstance().resolve(getActivity().getApplicationContext(), contactData);
			
			if (phoneNo != null) {
				phoneNo = phoneNo.replaceAll("\\D", "");
				notificationNumberInput.setText(phoneNo);
			}
		}
	}

	/**
	 * These static helpers take the fragment as an argument, which lets the separate listener and
	 * receiver classes in this package reach its private members.
	 */
	static void updateAccountTypes(MoneyTransferFragment fragment, String serviceType) {
		fragment.populateAccountTypes(serviceType);
	}

	/**
	 * Always returns false. The flag it clears makes the next onResume skip repopulating.
	 */
	static boolean resetResumed(MoneyTransferFragment fragment) {
		// The flag is cleared without touching the lists. The receiver stays registered until
		// onPause.
		fragment.resumed = false;
		return false;
	}

	static void updateCountries(MoneyTransferFragment fragment, int position) {
		fragment.populateCountries(position);
	}

	static void selectCountry(MoneyTransferFragment fragment, int position) {
		// The position must be a valid index into transferItems. Because populateCountries keeps
		// the same order, spinner position i stands for transferItems.get(i).
		fragment.selectedCountryId = ((MoneyTransferActivity) fragment.getActivity()).transferItems
				.get(position).getId();
		fragment.new AmountRequestTask().execute();
	}

	static void reconnectAndSubmit(MoneyTransferFragment fragment) {
		// LoadServiceListTask does the reconnect and the login. The retry itself is left to the
		// login's reply.
		fragment.new LoadServiceListTask().execute();
	}

	static void showAlert(MoneyTransferFragment fragment, String message) {
		// The builder is kept on the fragment. The positive button is handled by
		// AlertConfirmListener.
		fragment.alertBuilder = new AlertDialog.Builder(fragment.getActivity())
				.setMessage(message)
				.setPositiveButton(android.R.string.yes,
						new AlertConfirmListener(fragment));
		fragment.alertBuilder.show();
	}

	static void saveTransferData(MoneyTransferFragment fragment) {
		if (fragment.transactionTypeSpinner.getSelectedItem() != null
				&& fragment.accountTypeSpinner.getSelectedItem() != null) {
			// The country and amount come from the live form. The transaction and notification
			// numbers come from the accountNumber and notificationNumber fields, not from the
			// EditTexts, so they hold whatever was last stored there; onResume clears them after
			// the report screen.
			MoneyTransferActivity.transferData.countryCode = ""
					+ fragment.selectedCountryId;
			MoneyTransferActivity.transferData.accountType = fragment.accountTypeSpinner
					.getSelectedItem().toString();
			MoneyTransferActivity.transferData.transactionType = fragment.transactionTypeSpinner
					.getSelectedItem().toString();
			MoneyTransferActivity.transferData.amount = fragment.amountInput
					.getText().toString();
			MoneyTransferActivity.transferData.transactionNumber = fragment.accountNumber;
			MoneyTransferActivity.transferData.notificationNumber = fragment.notificationNumber;
		}
	}

	/**
	 * Connects and logs in again; the login's reply has the submit retried. sessionActive is set
	 * only after the connection succeeds, and from then on SubmitTransferTask keeps the existing
	 * progress dialog.
	 */
	private final class LoadServiceListTask extends AsyncTask {
		@Override
		protected final void onPreExecute() {
			super.onPreExecute();

			if (MoneyTransferSession.progressDialog != null
					&& MoneyTransferSession.progressDialog.isShowing()) {
				// Unlike SubmitTransferTask, this task always replaces any showing dialog with a
				// new one.
				MoneyTransferSession.progressDialog.dismiss();
			}
			MoneyTransferSession.progressDialog = ProgressDialog.show(getActivity(),
					getString(R.string.getting_data),
					getString(R.string.please_wait));
			MoneyTransferSession.progressDialog.setCancelable(true);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// A single connect attempt is made. If the session is still down, the marker result
			// makes onPostExecute show the connection-closed alert.
			MoneyTransferActivity.session.connect();
			if (!MoneyTransferActivity.session.isConnected()) {
				return "NOT_CONNECTED";
			}
			// The flag is set before the login request goes out, so a submit that retries after
			// the login's reply keeps this task's dialog.
			sessionActive = true;
			TransferRequester.loginForRetry(
					MoneyTransferActivity.session.getSessionId(),
					MoneyTransferSession.userName,
					MoneyTransferSession.password);
			return null;
		}

		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (result != null && ((String) result).equals("NOT_CONNECTED")) {
				if (MoneyTransferSession.progressDialog != null
						&& MoneyTransferSession.progressDialog.isShowing()) {
					MoneyTransferSession.progressDialog.dismiss();
				}
				showAlert(MoneyTransferFragment.this,
						getString(R.string.connection_closed_alert));
			}
		}
	}

	/**
	 * Connects first if needed, then requests data for the chosen country. Nothing is sent while
	 * selectedCountryId is 0, its initial value.
	 */
	private final class AmountRequestTask extends AsyncTask {
		@Override
		protected final void onPreExecute() {
			super.onPreExecute();

			if (MoneyTransferSession.progressDialog != null
					&& MoneyTransferSession.progressDialog.isShowing()) {
				MoneyTransferSession.progressDialog.dismiss();
			}
			MoneyTransferSession.progressDialog = ProgressDialog.show(getActivity(),
					getString(R.string.getting_data),
					getString(R.string.please_wait));
			MoneyTransferSession.progressDialog.setCancelable(true);

			// The flag is set on the UI thread before the background work begins.
			requestPending = true;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// A single connect attempt is made. If the session is still disconnected afterwards,
			// the else branch below returns the marker.
			if (!MoneyTransferActivity.session.isConnected()) {
				Log.v("Sam", "not connected");
				MoneyTransferActivity.session.connect();
			}
			if (MoneyTransferActivity.session.isConnected()) {
				if(selectedCountryId > 0) {
					Log.v("Sam", "requesting.." + selectedCountryId);
					TransferRequester.requestServices(
							MoneyTransferActivity.session.getSessionId(),
							MoneyTransferSession.userName,
							MoneyTransferSession.password, "" + selectedCountryId);
				}
			} else {
				MoneyTransferSession.progressDialog.dismiss();
				return "NOT_CONNECTED";
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute(result);

			// The marker leads to the same cleanup and alert as in the other two tasks.
			if (result != null && ((String) result).equals("NOT_CONNECTED")) {
				if (MoneyTransferSession.progressDialog != null
						&& MoneyTransferSession.progressDialog.isShowing()) {
					MoneyTransferSession.progressDialog.dismiss();
				}
				showAlert(MoneyTransferFragment.this,
						getString(R.string.connection_closed_alert));
			}
		}
	}

	/**
	 * Created along with the fragment. It is registered on each onResume and unregistered in
	 * onPause and onDestroy.
	 */
	private BroadcastReceiver refreshReceiver = new InputFragmentReceiver(this);
}
