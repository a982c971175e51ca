/*
 * Static request functions, each sending one line through the shared session. On a good reply each
 * stores the parsed result in the session's fields, then broadcasts the matching action. A null
 * from request means the session already closed itself and dismissed the dialog, so the function
 * just returns and broadcasts nothing. The calls block until the reply arrives.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The mobile-money requests, each run on a worker thread over the session's connection. A reply fills
 * the session's fields, then the broadcast its receivers wait for goes out. Requests and replies:
 * LOGIN sid user pass -> COUNTRIES {id name label}...
 * SERVICES sid user pass country -> SERVICES currency {type n {accountType}xn}...
 * QUOTE sid user pass country type accountType amount notification -> QUOTE status message totalCost smsCost
 * TRANSFER sid user pass country type accountType number amount notification -> RESULT recordId code message
 * STATUS sid user pass {recordId}... -> STATUS {recordId code message}...
 */
final class TransferRequester
{
	private TransferRequester()
	{
	}

	private static MoneyTransferSession session()
	{
		// The session is the activity's static one, so these functions work only after the
		// activity has set it.
		return MoneyTransferActivity.session;
	}

	static void requestCountries(String sessionId, String userName)
	{
		// Uses the password that MoneyTransferSession.getInstance last loaded.
		requestCountries(sessionId, userName, MoneyTransferSession.password);
	}

	// Dialer login; the reply lists the destination countries
	static void requestCountries(String sessionId, String userName, String password)
	{
		// Both actions go out, in this order, only after a good login.
		if (login(sessionId, userName, password))
			session().broadcast("login_success_action", "counrty_list_action");
	}

	// Login on a new connection, after which the submit is retried
	static void loginForRetry(String sessionId, String userName, String password)
	{
		if (login(sessionId, userName, password))
			session().broadcast("retry_amount_request_action");
	}

	private static boolean login(String sessionId, String userName, String password)
	{
		String[] reply = session().request("LOGIN", sessionId, userName, password);
		if (reply == null)
			return false;
		ArrayList<TransferItem> countries = new ArrayList<TransferItem>();
		// Countries come as triples after the tag, in fields 1–3, 4–6 and so on; an incomplete
		// triple at the end is dropped. For example, COUNTRIES 5 gh Ghana gives one item with id
		// 5.
		for (int i = 1; i + 2 < reply.length; i += 3)
			countries.add(new TransferItem(Integer.parseInt(reply[i]), reply[i + 1], reply[i + 2]));
		session().countryList = countries;
		return true;
	}

	// The service and account types and the currency of a country
	static void requestServices(String sessionId, String userName, String password, String countryId)
	{
		String[] reply = session().request("SERVICES", sessionId, userName, password, countryId);
		if (reply == null)
			return;
		MoneyTransferSession.ServiceCatalog catalog = new MoneyTransferSession.ServiceCatalog();
		// Each service is its type, a count n, then n account types, so i jumps by 2 + n. For
		// example, SERVICES USD bank 2 savings current wallet 0 gives bank with two account types
		// at i=2, then wallet with none at i=6.
		for (int i = 2; i + 1 < reply.length; i += 2 + Integer.parseInt(reply[i + 1]))
		{
			catalog.serviceTypes.add(reply[i]);
			catalog.serviceAccountTypes.add(new ArrayList<String>(Arrays.asList(reply).subList(i + 2, i + 2 + Integer.parseInt(reply[i + 1]))));
		}
		// Catalog and currency are both set before the broadcast, so its receivers see them
		// together.
		session().serviceCatalog = catalog;
		session().currency = new MoneyTransferSession.Currency(reply[1]);
		session().broadcast("bank_list_action");
	}

	// The quote: status "0" with the costs, or a refusal code
	static void requestQuote(String sessionId, String userName, String password, String countryId, String transactionType,
			String accountType, String amount, String notificationNumber)
	{
		String[] reply = session().request("QUOTE", sessionId, userName, password, countryId, transactionType, accountType,
				amount, notificationNumber);
		if (reply == null)
			return;
		// A new object for each reply, so a receiver holding the previous quote does not see it
		// change.
		MoneyTransferState quote = new MoneyTransferState();
		quote.statusCode = reply[1];
		quote.message = reply[2];
		quote.totalCost = reply[3];
		quote.smsCost = reply[4];
		session().transferResponse = quote;
		session().broadcast("amount_action");
	}

	static void sendTransfer(String sessionId, String userName, String password, String countryCode, String transactionType,
			String accountType, String transactionNumber, String amount, String notificationNumber)
	{
		String[] reply = session().request("TRANSFER", sessionId, userName, password, countryCode, transactionType, accountType,
				transactionNumber, amount, notificationNumber);
		if (reply == null)
			return;
		session().lastResult = new MoneyTransferSession.TransferResult(reply[1], reply[2], reply[3]);
		session().broadcast("money_transfer_action");
	}

	// The present status of pending transfers, written to their rows
	static void requestStatus(String sessionId, String[] ids, String userName, String password)
	{
		// The ids follow the four fixed fields, one field each. With ids {7, 9}, the line is
		// STATUS sid user pass 7 9.
		ArrayList<String> fields = new ArrayList<String>(Arrays.asList("STATUS", sessionId, userName, password));
		fields.addAll(Arrays.asList(ids));
		String[] reply = session().request(fields.toArray(new String[0]));
		if (reply == null)
			return;
		CallLogDatabase db = CallLogDatabase.getInstance(session().getContext());
		// Reply triples are record id, code and message; only the first two are written, and the
		// message is skipped.
		for (int i = 1; i + 2 < reply.length; i += 3)
			db.updateTransaction(Integer.parseInt(reply[i]), Integer.parseInt(reply[i + 1]));
		session().broadcast("check_status_action");
	}
}
