/*
 * Parses SIP text into a start line, a case-insensitive map holding one value per header name, and
 * a body, and writes it back with a freshly counted Content-Length. Requests are built with the
 * constructor and set, and a response to a message comes from response. The static helpers work on
 * plain strings: param and user pick parts out of header values, digest combines md5 hashes into
 * an authentication answer, and sdp and media write and read the session descriptions carried as
 * bodies.
 */
package com.elvalio.itelmobiledialer.signalling;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

// One SIP message (RFC 3261 text): start line, one value per header, body. Also the digest and SDP
// helpers that both the user agent and the server stand-in use.
public class SipMessage
{
	/**
	 * Shared by randomId and sdp's session id.
	 */
	private static final Random random = new Random();

	public final String first;
	/**
	 * Keys compare case-insensitively, so "call-id" and "Call-ID" are one entry; a repeated header
	 * keeps only its last value, and toString writes headers in alphabetical order, not arrival
	 * order.
	 */
	final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	public String body = "";

	public SipMessage(String first)
	{
		this.first = first;
	}

	public static SipMessage parse(String text)
	{
		// Head and body split at the first blank line; without one the whole text is the head and
		// body stays empty.
		int end = text.indexOf("\r\n\r\n");
		String head = end < 0 ? text : text.substring(0, end);
		// Bare LF line ends are accepted too; even empty text gives one line, so lines[0] exists.
		String[] lines = head.split("\r?\n");
		SipMessage m = new SipMessage(lines[0].trim());
		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			// Lines without a colon, or starting with one, are dropped; the value keeps later
			// colons, e.g. "Contact: <sip:a@b:5060>" stores "<sip:a@b:5060>".
			if (colon > 0)
				m.headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
		}
		if (end >= 0)
			m.body = text.substring(end + 4);
		return m;
	}

	public String header(String name)
	{
		return headers.get(name);
	}

	public SipMessage set(String name, String value)
	{
		headers.put(name, value);
		return this;
	}

	public boolean isResponse()
	{
		return first.startsWith("SIP/2.0");
	}

	public int status()
	{
		// Second word of the status line, e.g. "SIP/2.0 401 Unauthorized" gives 401.
		return isResponse() ? Integer.parseInt(first.split(" ")[1]) : 0;
	}

	// The request's method, or for a response the method of the request it answers
	public String method()
	{
		// CSeq reads "<number> <method>", e.g. "2 INVITE" gives INVITE.
		return isResponse() ? header("CSeq").split(" ")[1] : first.split(" ")[0];
	}

	public String uri()
	{
		return first.split(" ")[1];
	}

	public SipMessage response(int code, String reason)
	{
		SipMessage r = new SipMessage("SIP/2.0 " + code + " " + reason);
		for (String h : new String[] { "Via", "From", "To", "Call-ID", "CSeq" })
			r.set(h, header(h));
		return r;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder(first).append("\r\n");
		for (Map.Entry<String, String> h : headers.entrySet())
			if (!h.getKey().equalsIgnoreCase("Content-Length"))
				b.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		b.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
		return b.append(body).toString();
	}

	public byte[] bytes()
	{
		return toString().getBytes(StandardCharsets.UTF_8);
	}

	// A parameter of a header: name=value or name="value"
	public static String param(String header, String name)
	{
		if (header == null)
			return null;
		// Splits on ; and , so URI parameters and challenge fields are both found; only the word
		// after the last space before = is compared, e.g. in 'Digest realm="x"' the name is realm
		// and the value x.
		for (String part : header.split("[;,]"))
		{
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2 && kv[0].substring(kv[0].lastIndexOf(' ') + 1).equalsIgnoreCase(name))
				return kv[1].trim().replace("\"", "");
		}
		return null;
	}

	// The user part of a SIP URI or of a From/To header
	public static String user(String uri)
	{
		// e.g. "<sip:100@host>" gives 100; no @ after the scheme gives null.
		int s = uri.indexOf("sip:") + 4, at = uri.indexOf('@', s);
		return at < 0 ? null : uri.substring(s, at);
	}

	public static String randomId()
	{
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	public static String md5(String s)
	{
		try
		{
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// RFC 2617 digest response without qop
	public static String digest(String user, String realm, String password, String method, String uri, String nonce)
	{
		// md5(HA1:nonce:HA2) with HA1 = md5(user:realm:password) and HA2 = md5(method:uri).
		return md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
	}

	// An SDP offer or answer with PCMU audio on audioPort; extra media sections (e.g. video) follow it
	public static String sdp(String ip, int audioPort, String... extraMedia)
	{
		String id = String.valueOf(random.nextInt(Integer.MAX_VALUE));
		StringBuilder b = new StringBuilder("v=0\r\no=- " + id + " " + id + " IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip
				+ "\r\nt=0 0\r\nm=audio " + audioPort + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n");
		for (String m : extraMedia)
			b.append(m).append("\r\n");
		return b.toString();
	}

	// The address of a media section ("audio", "video") of an SDP body, or null if it has none
	public static InetSocketAddress media(String sdp, String type)
	{
		String ip = null;
		// Keeps the latest c= line seen, so an m= line before any c= is skipped and a c= written
		// after its own m= line is not applied to it.
		for (String line : sdp.split("\r?\n"))
		{
			if (line.startsWith("c=IN IP4 "))
				ip = line.substring(9).trim();
			else if (line.startsWith("m=" + type + " ") && ip != null)
				return new InetSocketAddress(ip, Integer.parseInt(line.split(" ")[1]));
		}
		return null;
	}
}
