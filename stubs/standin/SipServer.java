// Stand-in for the operator's VoIP/IMS switch: a SIP registrar and relay over UDP on loopback.
// Registers the accounts of its accounts file (user, password, balance per line) with an RFC 2617
// digest check, tells the balance in the REGISTER 200 ("Balance" header), relays requests to the
// registered user named in the request URI (404 when there is none) and the responses back to
// where the request came from.
package standin;

import com.elvalio.itelmobiledialer.signalling.SipMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SipServer implements Runnable
{
	static final String REALM = "standin";

	final DatagramSocket socket;
	final Map<String, String[]> accounts = new ConcurrentHashMap<>();
	final Map<String, InetSocketAddress> bindings = new ConcurrentHashMap<>();
	final Map<String, InetSocketAddress> transactions = new ConcurrentHashMap<>();
	final Set<String> nonces = ConcurrentHashMap.newKeySet();

	public SipServer(InputStream accountsFile) throws IOException
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(accountsFile, StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null;)
		{
			String[] f = line.trim().split("\\s+");
			if (f.length == 3 && !f[0].startsWith("#"))
				accounts.put(f[0], new String[] { f[1], f[2] });
		}
		r.close();
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "sip-standin");
		t.setDaemon(true);
		t.start();
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	public void close()
	{
		socket.close();
	}

	@Override
	public void run()
	{
		byte[] buf = new byte[65535];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				handle(SipMessage.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)),
						(InetSocketAddress)p.getSocketAddress());
			}
			catch (Exception e)
			{
				// a closed socket ends the loop; a malformed message is dropped
			}
		}
	}

	void handle(SipMessage m, InetSocketAddress from) throws IOException
	{
		if (m.isResponse())
		{
			InetSocketAddress to = m.status() < 200 ? transactions.get(key(m)) : transactions.remove(key(m));
			if (to != null)
				send(m, to);
			return;
		}
		switch (m.method())
		{
			case "REGISTER":
				register(m, from);
				break;
			default:
				relay(m, SipMessage.user(m.uri()), from);
		}
	}

	void register(SipMessage m, InetSocketAddress from) throws IOException
	{
		String user = SipMessage.user(m.header("To"));
		String[] account = user == null ? null : accounts.get(user);
		String auth = m.header("Authorization");
		if (account == null)
		{
			send(m.response(404, "Not Found"), from);
		}
		else if (auth == null || !nonces.remove(SipMessage.param(auth, "nonce")))
		{
			String nonce = SipMessage.randomId();
			nonces.add(nonce);
			send(m.response(401, "Unauthorized").set("WWW-Authenticate",
					"Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5"), from);
		}
		else if (!SipMessage.digest(user, REALM, account[0], "REGISTER", SipMessage.param(auth, "uri"),
				SipMessage.param(auth, "nonce")).equals(SipMessage.param(auth, "response")))
		{
			send(m.response(403, "Forbidden"), from);
		}
		else
		{
			String expires = m.header("Expires") == null ? "3600" : m.header("Expires");
			if (expires.equals("0"))
				bindings.remove(user);
			else
				bindings.put(user, from);
			send(m.response(200, "OK").set("Expires", expires).set("Contact", m.header("Contact"))
					.set("Balance", account[1]), from);
		}
	}

	// Hands a request to the registered user; its responses go back to the sender
	void relay(SipMessage m, String user, InetSocketAddress from) throws IOException
	{
		InetSocketAddress to = user == null ? null : bindings.get(user);
		boolean ack = m.method().equals("ACK");
		if (to == null)
		{
			if (!ack)
				send(m.response(404, "Not Found"), from);
			return;
		}
		if (!ack)
			transactions.put(key(m), from);
		send(m, to);
	}

	static String key(SipMessage m)
	{
		return m.header("Call-ID") + "|" + m.header("CSeq") + "|" + m.header("From");
	}

	void send(SipMessage m, InetSocketAddress to) throws IOException
	{
		byte[] b = m.bytes();
		socket.send(new DatagramPacket(b, b.length, to));
	}
}
