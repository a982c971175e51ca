/*
 * Keeps one line-based TCP session to the mobile-money server, shared by the whole app through
 * getInstance. connect opens the socket, sends HELLO and keeps the reply's second field as the
 * session id; isConnected only checks that the id is set. connect and request share the instance
 * lock, so a request line and its reply never interleave with another. A reply is parsed into the
 * public fields, and broadcast then tells the receivers to read them.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The app's one connection to the mobile-money server (setting money_server, "host:port"). A request
 * is one line, its reply one line: fields separated by tabs, each URL-encoded. connect() opens it with
 * HELLO and keeps the session id that every TransferRequester call sends back.
 */
public class MoneyTransferSession
{
	// The shared "getting data" dialog; never null, since its callers dismiss it without a check
	public static ProgressDialog progressDialog;
	/**
	 * Reloaded from the MobileDialer preferences on every getInstance call, so a changed login is
	 * used from the next call on.
	 */
	public static String userName;
	public static String password;

	private static MoneyTransferSession instance;

	private final Context context;
	private volatile Socket socket;
	private BufferedReader in;
	private Writer out;
	/**
	 * Volatile because disconnect clears it without the lock, and isConnected must see that at
	 * once.
	 */
	private volatile String sessionId;

	// Reply fields, filled before their broadcast goes out
	public ArrayList<TransferItem> countryList;
	public ServiceCatalog serviceCatalog;
	public Currency currency;
	public MoneyTransferState transferResponse;
	public TransferResult lastResult;

	// Service (transaction) types of a country, each with its account types
	public static class ServiceCatalog
	{
		public final ArrayList<String> serviceTypes = new ArrayList<String>();
		public final ArrayList<ArrayList<String>> serviceAccountTypes = new ArrayList<ArrayList<String>>();
	}

	public static class Currency
	{
		public final String code;

		Currency(String code)
		{
			this.code = code;
		}
	}

	// resultCode: 1 success, 0 failure, 2 pending
	public static class TransferResult
	{
		public final String recordId, resultCode, resultMessage;

		TransferResult(String recordId, String resultCode, String resultMessage)
		{
			this.recordId = recordId;
			this.resultCode = resultCode;
			this.resultMessage = resultMessage;
		}
	}

	private MoneyTransferSession(Context context)
	{
		this.context = context;
	}

	public static synchronized MoneyTransferSession getInstance(Context context)
	{
		// Every caller's context maps to the application context, so all screens share one
		// instance and one connection.
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new MoneyTransferSession(context.getApplicationContext());
		SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		userName = prefs.getString("username", "");
		password = prefs.getString("password", "");
		if (progressDialog == null)
			progressDialog = new ProgressDialog(context);
		return instance;
	}

	public boolean isConnected()
	{
		return sessionId != null;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	// Blocking, on worker threads only; does nothing while connected
	public synchronized void connect()
	{
		if (isConnected())
			return;
		try
		{
			String address = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("money_server",
					context.getString(R.string.default_money_server));
			// Splits at the last colon: "host:5000" gives host "host" and port 5000. Without a
			// colon, substring throws, and the catch below turns that into a closed session.
			int colon = address.lastIndexOf(':');
			socket = new Socket();
			// Connecting waits at most 5000 ms. Reads then time out after 15000 ms, so a silent
			// server ends in an IOException instead of an endless wait.
			socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
			socket.setSoTimeout(15000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			String[] reply = exchange("HELLO");
			// Set last, so isConnected turns true only after HELLO has been answered.
			sessionId = reply[1];
		}
		catch (Exception e)
		{
			disconnect();
		}
	}

	// Closes the connection; safe on the main thread while a request waits for its reply
	public void disconnect()
	{
		// Cleared first, so isConnected is false even if closing fails. Closing the socket makes a
		// readLine blocked on another thread throw, which request turns into null.
		sessionId = null;
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException e)
		{
		}
	}

	// Sends one request and returns its reply fields; on an error reply or a broken connection the
	// session is closed, the dialog dismissed, and null returned.
	synchronized String[] request(String... fields)
	{
		try
		{
			return exchange(fields);
		}
		catch (IOException e)
		{
			// ERR replies land here too, so a refused request closes the session and the next use
			// must connect again.
			disconnect();
			progressDialog.dismiss();
			return null;
		}
	}

	private String[] exchange(String... fields) throws IOException
	{
		StringBuilder line = new StringBuilder();
		// Each field is URL-encoded, so a tab or newline inside it cannot split the line, and null
		// becomes an empty field. For example, ("LOGIN", "a b", null) is sent as LOGIN, tab, a+b,
		// tab.
		for (String field : fields)
			line.append(line.length() > 0 ? "\t" : "").append(URLEncoder.encode(field == null ? "" : field, "UTF-8"));
		out.write(line.append('\n').toString());
		out.flush();
		String reply = in.readLine();
		if (reply == null)
			throw new IOException("connection closed");
		// The -1 limit keeps trailing empty fields, so the callers' index arithmetic sees every
		// field the server sent.
		String[] parts = reply.split("\t", -1);
		for (int i = 0; i < parts.length; i++)
			parts[i] = URLDecoder.decode(parts[i], "UTF-8");
		if ("ERR".equals(parts[0]))
			throw new IOException(parts[1]);
		return parts;
	}

	// Tells the app's receivers of a reply
	void broadcast(String... actions)
	{
		for (String action : actions)
			context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
	}

	Context getContext()
	{
		return context;
	}
}
