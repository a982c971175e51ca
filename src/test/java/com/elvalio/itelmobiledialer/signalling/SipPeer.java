/*
 * Plays the far end of SIP tests over loopback UDP. startServer starts the SipServer kept in
 * server and writes username, password and server port into the MobileDialer preferences the app
 * reads. Each instance registers with digest authentication in its constructor, then sends
 * hand-built requests and replies on its sip socket and reads with expect, which skips what does
 * not match. A second socket sends and counts PCMU RTP packets. await idles the main looper until
 * a condition holds and serves every test.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.SipServer;

// The second party of a test: plain SIP text over UDP through the stand-in, and an RTP socket.
// Also starts the stand-in and writes the app's settings for account 1001.
public class SipPeer implements AutoCloseable
{
	public static SipServer server;
	/**
	 * Port 0 takes a free port, bound to loopback like the server.
	 */
	public final DatagramSocket sip = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	public final DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	final String user;
	/**
	 * REGISTER uses CSeq 1 and 2 literally; this counter is incremented before each use, so the
	 * first request after registering gets 2.
	 */
	int cseq = 1;
	// further media lines of this peer's SDP (a video call's)
	public String media = "";

	public static void startServer(String password) throws Exception
	{
		// Accounts come from a file under a relative path, so tests need the module root as
		// working directory.
		server = new SipServer(new java.io.FileInputStream("stubs/standin/accounts.txt"));
		RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
				.putString("username", "1001").putString("password", password)
				.putString("sip_server", "127.0.0.1:" + server.getPort()).commit();
	}

	/**
	 * peer must be non-null, since close is called on it without a check.
	 */
	public static void stopAll(SipPeer peer)
	{
		SIPProvider.stop();
		peer.close();
		server.close();
	}

	// Registers user 1002 with the stand-in
	public SipPeer() throws Exception
	{
		this("1002", "bravo1002");
	}

	public SipPeer(String user, String password) throws Exception
	{
		this.user = user;
		// Without this timeout a lost reply would block receive for ever; with it receive throws
		// after 5 s.
		sip.setSoTimeout(5000);
		// The first REGISTER carries no credentials and expects a 401 challenge with a nonce.
		send("REGISTER sip:127.0.0.1 SIP/2.0\r\nCall-ID: reg\r\nCSeq: 1 REGISTER\r\n" + hdrs("reg", "") + "\r\n");
		String nonce = find(expect("SIP/2.0 401"), "nonce=\"(\\w+)\"");
		// Digest response without qop: md5 of user, realm and password, the nonce, and md5 of
		// method and URI, joined by colons; the realm here must match the server's.
		String hash = md5(md5(user + ":standin:" + password) + ":" + nonce + ":" + md5("REGISTER:sip:127.0.0.1"));
		send("REGISTER sip:127.0.0.1 SIP/2.0\r\nCall-ID: reg\r\nCSeq: 2 REGISTER\r\n" + hdrs("reg", "")
				+ "Authorization: Digest username=\"" + user + "\", realm=\"standin\", nonce=\"" + nonce
				+ "\", uri=\"sip:127.0.0.1\", response=\"" + hash + "\"\r\n\r\n");
		expect("SIP/2.0 200");
	}

	String hdrs(String tag, String to)
	{
		// tag serves as both the branch suffix and the From tag; To defaults to the peer's own
		// user, and Content-Length 0 is replaced by callers that add a body.
		return "Via: SIP/2.0/UDP 127.0.0.1:" + sip.getLocalPort() + ";branch=z9hG4bK" + tag + "\r\nFrom: <sip:" + user + "@127.0.0.1>;tag="
				+ tag + "\r\nTo: <sip:" + (to.isEmpty() ? user : to) + "@127.0.0.1>\r\nContent-Length: 0\r\n";
	}

	static String md5(String s) throws Exception
	{
		// Signum 1 keeps the digest positive and %032x pads it to 32 hex digits, so a digest with
		// leading zero bits keeps its full length.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	/**
	 * Returns group 1 of the first match and fails the test, quoting the text, when there is none.
	 */
	public static String find(String text, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	public void send(String text) throws Exception
	{
		byte[] b = text.getBytes("UTF-8");
		sip.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), server.getPort()));
	}

	// The next message starting with the prefix; others are skipped
	public String expect(String prefix) throws Exception
	{
		// Large enough for any UDP payload.
		byte[] b = new byte[65535];
		long end = System.currentTimeMillis() + 5000;
		// The deadline is only checked between packets; if nothing arrives, receive itself throws
		// SocketTimeoutException after 5 s.
		while (System.currentTimeMillis() < end)
		{
			DatagramPacket p = new DatagramPacket(b, b.length);
			sip.receive(p);
			String m = new String(b, 0, p.getLength(), "UTF-8");
			if (m.startsWith(prefix))
				return m;
		}
		throw new AssertionError("no " + prefix);
	}

	// An INVITE to 1001 offering this peer's RTP port; returns its Call-ID
	public String invite(String callId) throws Exception
	{
		// Content-Length below uses the character count, which equals the byte count only for
		// ASCII.
		String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio " + rtp.getLocalPort() + " RTP/AVP 0\r\n" + media;
		send("INVITE sip:1001@127.0.0.1 SIP/2.0\r\nCall-ID: " + callId + "\r\nCSeq: 1 INVITE\r\n"
				+ hdrs(callId, "1001").replace("Content-Length: 0", "Content-Type: application/sdp\r\nContent-Length: " + sdp.length())
				+ "\r\n" + sdp);
		return callId;
	}

	// A request in the dialog of a call: method to 1001
	public void request(String method, String callId) throws Exception
	{
		send(method + " sip:1001@127.0.0.1 SIP/2.0\r\nCall-ID: " + callId + "\r\nCSeq: " + ++cseq + " " + method + "\r\n"
				+ hdrs(callId, "1001") + "\r\n");
	}

	// A request with a plain-text body to a user (or the group address)
	public void send(String method, String to, String body) throws Exception
	{
		// Call-ID from the user and the counter keeps each message distinct; CSeq stays 1, and
		// Content-Length counts UTF-8 bytes.
		String id = user + "-" + ++cseq;
		send(method + " sip:" + to + "@127.0.0.1 SIP/2.0\r\nCall-ID: " + id + "\r\nCSeq: 1 " + method + "\r\n" + hdrs(id, to)
				.replace("Content-Length: 0", "Content-Type: text/plain\r\nContent-Length: " + body.getBytes("UTF-8").length) + "\r\n" + body);
	}

	public static String body(String message)
	{
		return message.substring(message.indexOf("\r\n\r\n") + 4);
	}

	// The body of the next message whose body starts with the text; others are skipped
	public String expectBody(String start) throws Exception
	{
		// Loops until a body matches; it only ends otherwise through expect failing or timing out.
		for (;;)
		{
			String body = body(expect(""));
			if (body.startsWith(start))
				return body;
		}
	}

	// The response to a request, with an SDP answer on 2xx to INVITE
	public void reply(String request, String status) throws Exception
	{
		// Only a 200 to an INVITE carries an SDP answer; other replies have an empty body.
		String sdp = status.startsWith("200") && request.startsWith("INVITE")
				? "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio " + rtp.getLocalPort() + " RTP/AVP 0\r\n" + media : "";
		StringBuilder b = new StringBuilder("SIP/2.0 " + status + "\r\n");
		for (String h : new String[] { "Via", "From", "To", "Call-ID", "CSeq" })
			b.append(h).append(": ").append(find(request, "(?m)^" + h + ": ([^\r\n]*)")).append(h.equals("To") ? ";tag=peer" : "").append("\r\n");
		send(b.append("Content-Length: ").append(sdp.length()).append("\r\n\r\n").append(sdp).toString());
	}

	// RTP packets received within the time; the payload of the last one in last
	public byte[] last;

	/**
	 * Counts packets until the time runs out; each receive may wait the full millis, so the call
	 * can take up to about twice that.
	 */
	public int receiveRtp(int millis) throws Exception
	{
		byte[] b = new byte[1500];
		int n = 0;
		rtp.setSoTimeout(millis);
		try
		{
			for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; n++)
			{
				DatagramPacket p = new DatagramPacket(b, b.length);
				rtp.receive(p);
				// Skips the 12-byte RTP header, keeping only the payload.
				last = java.util.Arrays.copyOfRange(b, 12, p.getLength());
			}
		}
		catch (SocketTimeoutException e)
		{
			// none within the time left
		}
		return n;
	}

	// One PCMU packet with this sequence number to the address of an SDP body
	public void sendRtp(String sdp, int seq, byte sample) throws Exception
	{
		// 12 header bytes plus 160 samples; byte 0 is 0x80 for version 2, byte 1 stays 0 for
		// payload type PCMU, timestamp and SSRC stay zero.
		byte[] p = new byte[172];
		p[0] = (byte)0x80;
		// Sequence number big-endian in bytes 2 and 3, e.g. 258 gives 0x01 and 0x02.
		p[2] = (byte)(seq >> 8);
		p[3] = (byte)seq;
		java.util.Arrays.fill(p, 12, 172, sample);
		rtp.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(),
				Integer.parseInt(find(sdp, "m=audio (\\d+)"))));
	}

	@Override
	public void close()
	{
		sip.close();
		rtp.close();
	}

	// Idles the main looper until the condition holds, at most 5 s
	public static void await(BooleanSupplier condition)
	{
		// Idles before checking, so tasks posted to the main looper run first; the short sleep
		// lets background threads progress, and an interrupt ends the loop in failure.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		fail("condition not reached in 5 s");
	}
}
