// Stand-in for the operator's VoIP/IMS switch: a SIP registrar and relay over UDP on loopback.
// Registers the accounts of its accounts file (user, password, balance per line) with an RFC 2617
// digest check, tells the balance in the REGISTER 200 ("Balance" header), relays requests to the
// registered user named in the request URI (404 when there is none) and the responses back to
// where the request came from. It also keeps the chat groups (MESSAGE to sip:group@<server>) and the
// presence of its users (PUBLISH, SUBSCRIBE, NOTIFY), with plain-text bodies.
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
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives every datagram on one thread and dispatches it by method. REGISTER first gets a 401
 * digest challenge with a single-use nonce, and a correct answer then binds the user to the
 * sender's address. Other requests go to the bound address of the request URI's user. Responses
 * are routed back through the transactions map, keyed by Call-ID, CSeq and From, and their entry
 * is dropped at the first final status. Group commands and presence notices go out as the server's
 * own requests through tell(), which skips users with no binding.
 */
public class SipServer implements Runnable
{
	static final String REALM = "standin";

	final DatagramSocket socket;
	final Map<String, String[]> accounts = new ConcurrentHashMap<>();
	final Map<String, InetSocketAddress> bindings = new ConcurrentHashMap<>();
	final Map<String, InetSocketAddress> transactions = new ConcurrentHashMap<>();
	final Set<String> nonces = ConcurrentHashMap.newKeySet();
	// user -> last PUBLISH body ("<state 1-4>\n<picture hash>\n<note>"); user -> who subscribed to it
	final Map<String, String> presence = new ConcurrentHashMap<>();
	final Map<String, Set<String>> watchers = new ConcurrentHashMap<>();
	final Map<String, Group> groups = new ConcurrentHashMap<>();

	static class Group
	{
		String id = "g" + SipMessage.randomId(), name, owner;
		final Set<String> members = new LinkedHashSet<>();
		boolean active = true;
	}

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
			case "PUBLISH":
			case "SUBSCRIBE":
				presence(m, from);
				break;
			case "MESSAGE":
				if ("group".equals(SipMessage.user(m.uri())))
				{
					group(m, from);
					break;
				}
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
		// The request is forwarded unchanged, without the Via header of its own that RFC 3261 has
		// a proxy insert. Its responses therefore find their way back only through the
		// transactions map, not through Via.
		send(m, to);
	}

	// PUBLISH stores the sender's presence and tells its watchers; SUBSCRIBE to an account is answered
	// with a NOTIFY of its presence now (offline until it publishes) and on each change
	void presence(SipMessage m, InetSocketAddress from) throws IOException
	{
		String user = SipMessage.user(m.header("From")), target = SipMessage.user(m.uri());
		if (m.method().equals("PUBLISH"))
		{
			presence.put(user, m.body);
			send(m.response(200, "OK"), from);
			for (String watcher : watchers.getOrDefault(user, Set.of()))
				tell("NOTIFY", user, watcher, m.body);
		}
		else if (target == null || !accounts.containsKey(target))
		{
			send(m.response(404, "Not Found"), from);
		}
		else
		{
			watchers.computeIfAbsent(target, k -> ConcurrentHashMap.newKeySet()).add(user);
			send(m.response(200, "OK"), from);
			tell("NOTIFY", target, user, presence.getOrDefault(target, "4\n\n"));
		}
	}

	// A group command: first body line "<command> <group id, - for create> [<n1;n2>]", then the name or
	// text. Texts go to the other members as "text <id> <sender>\n<text>"; each change goes to the members
	// before and after it as "<command> <id> <actor> <numbers or ->\n<name>\n<owner>\n<members>".
	void group(SipMessage m, InetSocketAddress from) throws IOException
	{
		String sender = SipMessage.user(m.header("From"));
		String[] body = m.body.split("\n", 2), c = (body[0].trim() + " - -").split(" ");
		String arg = body.length > 1 ? body[1] : "", numbers = c[2];
		Group g = c[0].equals("create") ? new Group() : groups.get(c[1]);
		if (g == null || !g.active || !c[0].equals("create") && !g.members.contains(sender)
				|| c[0].equals("remove") && !sender.equals(g.owner))
		{
			send(g == null || !g.active ? m.response(404, "Not Found") : m.response(403, "Forbidden"), from);
			return;
		}
		send(m.response(200, "OK"), from);
		Set<String> told = new LinkedHashSet<>(g.members);
		switch (c[0])
		{
			case "text":
				for (String member : g.members)
					if (!member.equals(sender))
						tell("MESSAGE", "group", member, "text " + g.id + " " + sender + "\n" + arg);
				return;
			case "create":
				g.owner = sender;
				g.members.add(sender);
				g.name = arg;
				g.members.addAll(Arrays.asList(numbers.split(";")));
				groups.put(g.id, g);
				break;
			case "rename":
				g.name = arg;
				break;
			case "add":
				g.members.addAll(Arrays.asList(numbers.split(";")));
				break;
			case "leave":
				numbers = sender;
				g.members.remove(sender);
				break;
			case "remove":
				g.members.removeAll(Arrays.asList(numbers.split(";")));
				break;
			default:
				return;
		}
		g.active = !g.members.isEmpty();
		told.addAll(g.members);
		for (String member : told)
			tell("MESSAGE", "group", member, c[0] + " " + g.id + " " + sender + " " + numbers + "\n" + g.name + "\n" + g.owner + "\n"
					+ String.join(";", g.members));
	}

	// A request of the server's own, from user "from" to the registered user "to"
	void tell(String method, String from, String to, String body) throws IOException
	{
		InetSocketAddress address = bindings.get(to);
		if (address == null)
			return;
		String host = "127.0.0.1:" + getPort();
		SipMessage m = new SipMessage(method + " sip:" + to + "@" + host + " SIP/2.0")
				.set("Via", "SIP/2.0/UDP " + host + ";branch=z9hG4bK" + SipMessage.randomId())
				.set("From", "<sip:" + from + "@" + host + ">;tag=" + SipMessage.randomId()).set("To", "<sip:" + to + "@" + host + ">")
				.set("Call-ID", SipMessage.randomId()).set("CSeq", "1 " + method).set("Content-Type", "text/plain");
		m.body = body;
		send(m, address);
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
