// Stand-in for the operator's mobile-money back end: TCP on loopback (port 0, getPort()) speaking the
// app's line protocol (mobilemoney.TransferRequester): one request line, one reply line, tab-separated
// URL-encoded fields. Accounts and balances, destination countries (currency, rate, limits, fees, agent
// funds) and their services come from its data file (money.txt beside it); every answer is computed
// from the request and that data. A service marked "later" answers a transfer as pending (2) and
// reports it done at the next STATUS request.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers the mobile-money line protocol from in-memory state that is loaded once from the data
 * file. HELLO opens a session, and every other request needs that session plus the account's
 * password. QUOTE and TRANSFER share quote(), which checks the service, the amount range, the
 * rate, the balance and the country's funds, in that order. A transfer that passes takes the
 * quoted total from the user's balance and the amount from the country's funds. A "later" service
 * records code 2, which the first STATUS naming that record turns into 1. Every request goes
 * through the synchronized answer(), with one thread per connection.
 */
public class MoneyServer implements Runnable
{
	static class Country
	{
		final String id, name, currency;
		final BigDecimal rate, min, max, fee, smsFee;
		BigDecimal funds;
		// transaction type -> account type -> settled later
		final Map<String, Map<String, Boolean>> services = new LinkedHashMap<>();

		Country(String[] f)
		{
			id = f[1];
			name = f[2];
			currency = f[3];
			rate = f[4].equals("-") ? null : new BigDecimal(f[4]);
			min = new BigDecimal(f[5]);
			max = new BigDecimal(f[6]);
			fee = new BigDecimal(f[7]);
			smsFee = new BigDecimal(f[8]);
			funds = new BigDecimal(f[9]);
		}
	}

	final ServerSocket server;
	final Map<String, String> passwords = new HashMap<>();
	final Map<String, BigDecimal> balances = new HashMap<>();
	final Map<String, Country> countries = new LinkedHashMap<>();
	// record id -> user, result code, recipient
	final Map<String, String[]> records = new HashMap<>();
	final Set<String> sessions = new HashSet<>();
	int lastRecord, lastSession;

	public MoneyServer(InputStream data) throws IOException
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null;)
		{
			String[] f = line.trim().split("\\s+");
			for (int i = 0; i < f.length; i++)
				f[i] = f[i].replace('_', ' ');
			if (f[0].equals("account"))
			{
				passwords.put(f[1], f[2]);
				balances.put(f[1], new BigDecimal(f[3]));
			}
			else if (f[0].equals("country"))
				countries.put(f[1], new Country(f));
			else if (f[0].equals("service"))
				countries.get(f[1]).services.computeIfAbsent(f[2], k -> new LinkedHashMap<>()).put(f[3], f[4].equals("later"));
		}
		r.close();
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "money-standin");
		t.setDaemon(true);
		t.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void close() throws IOException
	{
		server.close();
	}

	@Override
	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "money-standin-connection");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	void serve(Socket socket)
	{
		try (Socket s = socket)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			for (String line; (line = in.readLine()) != null;)
			{
				String[] f = line.split("\t", -1);
				for (int i = 0; i < f.length; i++)
					f[i] = URLDecoder.decode(f[i], "UTF-8");
				StringBuilder reply = new StringBuilder();
				for (String field : answer(f))
					reply.append(reply.length() > 0 ? "\t" : "").append(URLEncoder.encode(field, "UTF-8"));
				out.write(reply.append('\n').toString());
				out.flush();
			}
		}
		catch (IOException e)
		{
			// the app closed the connection
		}
	}

	synchronized List<String> answer(String[] f)
	{
		List<String> r = new ArrayList<>();
		if (f[0].equals("HELLO"))
		{
			String id = "s" + ++lastSession;
			sessions.add(id);
			return List.of("OK", id);
		}
		if (f.length < 4 || !sessions.contains(f[1]) || !f[3].equals(passwords.get(f[2])))
			return List.of("ERR", "not logged in");
		String user = f[2];
		Country c = f.length > 4 ? countries.get(f[4]) : null;
		switch (f[0])
		{
			case "LOGIN":
				r.add("COUNTRIES");
				for (Country country : countries.values())
					Collections.addAll(r, country.id, country.name, country.name + " (" + country.currency + ")");
				return r;
			case "SERVICES":
				if (c == null)
					return List.of("ERR", "no such country");
				Collections.addAll(r, "SERVICES", c.currency);
				for (Map.Entry<String, Map<String, Boolean>> service : c.services.entrySet())
				{
					Collections.addAll(r, service.getKey(), String.valueOf(service.getValue().size()));
					r.addAll(service.getValue().keySet());
				}
				return r;
			case "QUOTE":
				r.add("QUOTE");
				Collections.addAll(r, quote(user, c, f[5], f[6], f[7], f[8]));
				return r;
			case "TRANSFER":
				String[] q = quote(user, c, f[5], f[6], f[8], f[9]);
				String id = String.valueOf(++lastRecord), code = "0";
				if (q[0].equals("0"))
				{
					balances.put(user, balances.get(user).subtract(new BigDecimal(q[2])));
					c.funds = c.funds.subtract(new BigDecimal(f[8]));
					code = c.services.get(f[5]).get(f[6]) ? "2" : "1";
				}
				records.put(id, new String[] { user, code, f[7] });
				return List.of("RESULT", id, code, message(id));
			case "STATUS":
				r.add("STATUS");
				for (int i = 4; i < f.length; i++)
				{
					String[] record = records.get(f[i]);
					if (record == null || !record[0].equals(user))
						continue;
					if (record[1].equals("2"))
						record[1] = "1";
					Collections.addAll(r, f[i], record[1], message(f[i]));
				}
				return r;
			default:
				return List.of("ERR", "unknown request");
		}
	}

	// Status code ("0" accepted, else the refusal), message, total cost and SMS cost of a transfer
	String[] quote(String user, Country c, String type, String accountType, String amountText, String notification)
	{
		Map<String, Boolean> accountTypes = c == null ? null : c.services.get(type);
		if (accountTypes == null || !accountTypes.containsKey(accountType))
			return refusal("-1");
		BigDecimal amount;
		try
		{
			amount = new BigDecimal(amountText);
		}
		catch (NumberFormatException e)
		{
			return refusal("-10");
		}
		if (amount.signum() <= 0)
			return refusal("-10");
		if (amount.compareTo(c.min) < 0)
			return refusal("-8");
		if (amount.compareTo(c.max) > 0)
			return refusal("-9");
		if (c.rate == null)
			return refusal("-5");
		BigDecimal sms = notification.isEmpty() ? BigDecimal.ZERO : c.smsFee;
		BigDecimal total = amount.divide(c.rate, 2, RoundingMode.HALF_UP).add(c.fee).add(sms);
		if (total.compareTo(balances.get(user)) > 0)
			return refusal("-2");
		if (amount.compareTo(c.funds) > 0)
			return refusal("-4");
		return new String[] { "0", "Send " + amount + " " + c.currency + " to " + c.name + " by " + type + " (" + accountType + ")",
				total.toPlainString(), notification.isEmpty() ? "" : sms.toPlainString() };
	}

	static String[] refusal(String code)
	{
		return new String[] { code, "", "", "" };
	}

	String message(String id)
	{
		String[] record = records.get(id);
		return "Transfer " + id + " to " + record[2] + (record[1].equals("1") ? " done" : record[1].equals("2") ? " is being processed" : " refused");
	}
}
