package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.database.TransactionRecord;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ContactsProvider;
import standin.MoneyServer;
import standin.SipServer;

@RunWith(RobolectricTestRunner.class)
public class MoneyTransferTest
{
	MoneyServer server;
	SipServer sip;
	Context app;
	MoneyTransferActivity activity;
	ActivityController<MoneyTransferActivity> controller;

	@Before
	public void setUp() throws Exception
	{
		server = new MoneyServer(new FileInputStream("stubs/standin/money.txt"));
		sip = new SipServer(new FileInputStream("stubs/standin/accounts.txt"));
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "1001").putString("password", "alpha1001")
				.putString("money_server", "127.0.0.1:" + server.getPort()).putString("sip_server", "127.0.0.1:" + sip.getPort()).commit();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// This static flag would otherwise carry over from an earlier test, so it is cleared.
		MoneyTransferActivity.dialerLoginPending = false;
	}

	@After
	public void tearDown() throws Exception
	{
		SIPProvider.stop();
		sip.close();
		server.close();
	}

	// The launcher, then its money tab's screen (under Robolectric a tab only holds its activity's intent)
	void start()
	{
		TabActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		// Under Robolectric the tab host keeps only the intent, so the tab's screen is built from
		// it as a separate activity; its controller is kept for the lifecycle calls made later.
		Intent tab = shadowOf(shadowOf(root.getTabHost()).getSpecByTag("MoneyTransferActivity")).getContentAsIntent();
		controller = Robolectric.buildActivity(MoneyTransferActivity.class, tab).setup();
		activity = controller.get();
		idle();
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 500 rounds of 100 ms looper time plus a 10 ms real sleep, so at least 5 s of real
		// time and 50 s of virtual time pass before failing.
		for (int i = 0; i < 500; i++)
		{
			idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void type(int id, String text)
	{
		((TextView) activity.findViewById(id)).setText(text);
	}

	void click(int id)
	{
		activity.findViewById(id).performClick();
		// Each click idles the looper, so the work it posted has run before the test reads the
		// screen.
		idle();
	}

	String dialogText() throws InterruptedException
	{
		// ProgressDialog extends AlertDialog, so a showing progress dialog is skipped and the wait
		// goes on for the message dialog itself.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// Dismissing through the positive button means the next call waits for a new dialog
		// instead of finding this one again.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return message;
	}

	// The new transfer's input page with the first country's services loaded
	void openInput() throws InterruptedException
	{
		click(R.id.new_money_transfer);
		// The label shows the first country's currency, as in Amount (KES), once its services have
		// loaded.
		waitFor(() -> activity.findViewById(R.id.amount_label) != null && text(R.id.amount_label).equals("Amount (KES)"));
	}

	String spinner(int id)
	{
		Spinner s = (Spinner) activity.findViewById(id);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.getCount(); i++)
			b.append(i > 0 ? "," : "").append(s.getItemAtPosition(i));
		return b.toString();
	}

	// Waits until the report's rows, "header" or "name|number|amount|icon" lines, end with the text
	String report(String end) throws InterruptedException
	{
		// A one-element array lets the lambda keep the last text it read, since a lambda cannot
		// assign a local variable.
		String[] rows = { "" };
		waitFor(() -> (rows[0] = rows()).endsWith(end));
		return rows[0];
	}

	String rows()
	{
		ListView list = (ListView) activity.findViewById(R.id.money_transfer_history);
		StringBuilder b = new StringBuilder();
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
		{
			// Each row is built from the adapter with no recycled view, so rows outside the screen
			// are read too.
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.pcl_header) != null)
			{
				// A row whose own id, or a child's id, is pcl_header is a day header and is read
				// as a single TextView.
				b.append(((TextView) row).getText()).append('\n');
				continue;
			}
			// The status comes from the resource id of the type icon's background: the success
			// icon maps to done, the failure icon to failed, and anything else to pending.
			int icon = shadowOf(((ImageView) row.findViewById(R.id.pcl_type)).getBackground()).getCreatedFromResId();
			b.append(((TextView) row.findViewById(R.id.pcl_name)).getText()).append('|')
					.append(((TextView) row.findViewById(R.id.pcl_number)).getText()).append('|')
					.append(((TextView) row.findViewById(R.id.pcl_duration)).getText()).append('|')
					.append(icon == R.drawable.ic_mtu_success ? "done" : icon == R.drawable.ic_mtu_failure ? "failed" : "pending").append('\n');
		}
		return b.toString();
	}

	@Test
	public void reportListsStoredTransfersByDayWithStatusIcons() throws Exception
	{
		ContactsProvider.addContact(app.getContentResolver(), "Ann", "254700100200");
		CallLogDatabase db = CallLogDatabase.getInstance(app);
		long now = System.currentTimeMillis(), yesterday = now - 24 * 3600 * 1000L;
		// Statuses 1, 0 and 2 are expected to show as done, failed and pending.
		db.insertTransaction(new TransactionRecord(7, "254700100200", "500", 1, now));
		// Transfer 8's number matches no contact, so the number fills the name column and the
		// number column reads Unknown.
		db.insertTransaction(new TransactionRecord(8, "233200300400", "60", 0, now - 1000));
		db.insertTransaction(new TransactionRecord(9, "254700100200", "900", 2, yesterday));
		start();
		SimpleDateFormat day = new SimpleDateFormat("dd, MMM yyyy");
		// Rows are grouped under a dd, MMM yyyy header for each day, newest first both within a
		// day and across days.
		assertEquals(day.format(now) + "\nAnn|254700100200|Amount: 500|done\n233200300400|Unknown|Amount: 60|failed\n"
				+ day.format(yesterday) + "\nAnn|254700100200|Amount: 900|pending\n", report("pending\n"));
		// The header: the account line and, once registered, the active icon
		assertEquals("1001@127.0.0.1:" + sip.getPort(), text(R.id.info));
		// Registration completes asynchronously, hence the wait for the active icon.
		waitFor(() -> shadowOf(activity.findViewById(R.id.registration_status).getBackground()).getCreatedFromResId() == R.drawable.active);
	}

	@Test
	public void newTransferLoadsCountriesServicesAndContacts() throws Exception
	{
		start();
		openInput();
		assertEquals("Kenya (KES),Ghana (GHS),Nepal (NPR)", spinner(R.id.country_name));
		assertEquals("Mobile wallet,Bank deposit", spinner(R.id.transaction_type));
		assertEquals("M-Pesa,Airtel Money", spinner(R.id.account_type));
		((Spinner) activity.findViewById(R.id.country_name)).setSelection(1);
		// Picking Ghana reloads the services, which changes the currency label and the account
		// types.
		waitFor(() -> text(R.id.amount_label).equals("Amount (GHS)"));
		assertEquals("Mobile wallet,Bank deposit", spinner(R.id.transaction_type));
		assertEquals("MTN MoMo", spinner(R.id.account_type));
		((Spinner) activity.findViewById(R.id.transaction_type)).setSelection(1);
		// For Ghana, Bank deposit lists a single account type, Current.
		waitFor(() -> spinner(R.id.account_type).equals("Current"));

		// The numbers are stored with a plus sign, spaces and dashes; the pickers are expected to
		// fill the fields with digits only, so +233 20-030-0400 becomes 233200300400.
		long ann = ContactsProvider.addContact(app.getContentResolver(), "Ann", "+233 20-030-0400");
		long ben = ContactsProvider.addContact(app.getContentResolver(), "Ben", "233 24 111 2222");
		pick(R.id.contact_picker, ann);
		pick(R.id.notification_contact_picker, ben);
		assertEquals("233200300400", text(R.id.transaction_number));
		assertEquals("233241112222", text(R.id.notification_number));
	}

	// Clicks a contact picker and answers it with the contact
	void pick(int button, long contact)
	{
		click(button);
		// The pick request is taken from Robolectric's queue of activities started for a result
		// and answered with the contact's content Uri.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
		idle();
	}

	// Submits and returns the toast it showed
	String submit(String account, String amount)
	{
		type(R.id.transaction_number, account);
		type(R.id.amount, amount);
		click(R.id.submit_button);
		// ShadowToast keeps the latest toast, so a submit that shows no toast would return the
		// previous call's text.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void submitChecksTheRecipientAndAmount() throws Exception
	{
		start();
		openInput();
		// Each local check is hit in turn, ending with an amount that is not a number, which also
		// gives the amount field its error background.
		assertEquals("Please enter the account number.", submit("", "100"));
		assertEquals("Please enter the amount.", submit("254700100200", ""));
		assertEquals("The amount cannot be zero.", submit("254700100200", "0.00"));
		assertEquals("The amount is not valid.", submit("254700100200", "12x"));
		assertEquals(R.drawable.edit_text_background_error,
				shadowOf(activity.findViewById(R.id.amount).getBackground()).getCreatedFromResId());
	}

	@Test
	public void serverRefusalsShowTheirTexts() throws Exception
	{
		start();
		openInput();
		submit("254700100200", "99");
		assertEquals("The amount is too low.", dialogText());
		submit("254700100200", "50001");
		assertEquals("The amount is too high.", dialogText());
		submit("254700100200", "20000");
		assertEquals("Your balance is too low.", dialogText());
		submit("254700100200", "-500");
		assertEquals("The amount is not valid.", dialogText());
		((Spinner) activity.findViewById(R.id.country_name)).setSelection(1);
		// The Ghana and Nepal refusals are reached only after switching country and waiting for
		// the currency label to change.
		waitFor(() -> text(R.id.amount_label).equals("Amount (GHS)"));
		submit("233200300400", "1200");
		assertEquals("The agent's balance is too low for this transfer.", dialogText());
		((Spinner) activity.findViewById(R.id.country_name)).setSelection(2);
		waitFor(() -> text(R.id.amount_label).equals("Amount (NPR)"));
		submit("9779800000000", "1000");
		assertEquals("No rate was found for this transfer.", dialogText());
	}

	// Quote, confirmation page and its password dialog
	void confirm(String account, String amount, String notification) throws Exception
	{
		// The notification number is typed first, because submit fills only the account and the
		// amount.
		type(R.id.notification_number, notification);
		submit(account, amount);
		// The confirmation page replaces the input page once the quote arrives, so its button
		// appears later.
		waitFor(() -> activity.findViewById(R.id.confirm_button) != null);
		click(R.id.confirm_button);
	}

	// Types the password and returns the dialog's error line
	String password(String password)
	{
		// The password prompt is a plain Dialog, taken as the latest one shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.confirmation_password)).setText(password);
		dialog.findViewById(R.id.ok_button).performClick();
		idle();
		return ((TextView) dialog.findViewById(R.id.error_message_holder)).getText().toString();
	}

	@Test
	public void confirmedTransferIsStoredAndListed() throws Exception
	{
		start();
		openInput();
		confirm("254700100200", "1300", "254711000000");
		// A wrong password gives an error line while the confirmation page still shows the quote's
		// details.
		assertEquals("The password is not correct.", password("alpha"));
		assertEquals("Send 1300 KES to Kenya by Mobile wallet (M-Pesa)", text(R.id.money_transfer_confirmation_message_holder));
		assertEquals("Kenya", text(R.id.country_name));
		assertEquals("254700100200", text(R.id.transaction_number));
		assertEquals("Amount (KES)", text(R.id.amount_label));
		assertEquals("10.85", text(R.id.total_cost));
		assertEquals("0.05", text(R.id.sms_cost));
		password("alpha1001");
		// The correct password sends the transfer; its result dialog is read and dismissed, and
		// the report then gains a done row.
		assertEquals("Transfer 1 to 254700100200 done", dialogText());
		report("254700100200|Unknown|Amount: 1300|done\n");
	}

	@Test
	public void pendingTransferIsSettledByReload() throws Exception
	{
		start();
		openInput();
		((Spinner) activity.findViewById(R.id.transaction_type)).setSelection(1);
		idle();
		confirm("254700100200", "1300", "");
		password("alpha1001");
		// The transfer is stored as pending before its outcome is known.
		waitFor(() -> CallLogDatabase.getInstance(app).getPendingTransactionIds().length == 1);
		// A minute of looper time lets the screen stop waiting and show the still-processing
		// message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("Your transaction is still being processed. Check its status later.", dialogText());
		report("|Amount: 1300|pending\n");
		// Reload asks about the pending transfers again, and the row turns to done.
		click(R.id.reload_pending_transaction);
		report("|Amount: 1300|done\n");
	}

	long inputReceivers()
	{
		// Counts the InputFragmentReceiver instances among the application's registered receivers.
		return shadowOf((android.app.Application) app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof InputFragmentReceiver).count();
	}

	// The input page listens while resumed only, and the closed screen leaves both local registrations
	@Test
	public void receiversFollowThePagesAndTheScreensLife() throws Exception
	{
		start();
		openInput();
		controller.pause();
		// Pausing unregisters the input page's receiver, and resuming registers it again.
		assertEquals(0, inputReceivers());
		controller.resume();
		assertEquals(1, inputReceivers());
		String info = text(R.id.info);
		controller.pause().stop().destroy();
		// After destroy, a dialpad broadcast carrying new info text must leave the info line
		// unchanged, which shows that the screen's receiver is gone.
		ITelMobileDialerGUI.infoText = "changed";
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter"));
		idle();
		assertEquals(info, text(R.id.info));
		// LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so this
		// shows that no splash receiver remains.
		assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("splash_intent")));
	}
}
