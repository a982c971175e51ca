/*
 * Runs one process-wide SIP session held in static fields. start reads the operator switches and
 * the account, starts the "sip" HandlerThread and posts open, which connects the UDP socket,
 * starts a daemon receiver and sends the first REGISTER; the receiver parses each datagram and
 * posts it to onMessage on that thread. Call state and the register counters are changed only by
 * work posted to net, while screen updates, broadcasts and call-log writes are posted to main. The
 * public call methods only post work, so start must have run first, because net is null before it.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.media.MediaControl;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.VideoSupport;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// The SIP user agent (RFC 3261 subset over UDP): registration with digest, audio calls, DTMF;
// its chat part (MESSAGE, groups, presence) is SipChat.
// Protocol work runs on the "sip" thread; screens and the database are told on the main thread.
public class SIPProvider
{
	// Operator switches (res/values/dialer.xml) and the profile-picture address
	public static class Config
	{
		/**
		 * Read from boolean resources in start; getConfig returns null until start has run.
		 */
		public boolean VOIP, CALLTHROUGH, VIDEO, SMS, IM, FILE_TRANSFER;
		/**
		 * SipChat appends a number to this base to fetch that user's picture.
		 */
		public String profilePictureBaseUrl;
	}

	// One call dialog
	static class Call
	{
		String number, callId, local, remote;
		boolean incoming;
		/**
		 * The INVITE uses 1 as it stands; every later request in the dialog pre-increments it.
		 */
		int cseq = 1;
		/**
		 * Kept so the 180, 200, 487 and 603 responses and a CANCEL can all be built from the
		 * original request.
		 */
		SipMessage invite;
		DatagramSocket rtp;
		InetSocketAddress remoteRtp;
		/**
		 * Set only in connect, so non-null means the call was answered: endCall uses it for the
		 * log type and onInviteResponse to ignore a repeated 200.
		 */
		MediaControl media;
		long connectedAt;
	}

	public static final String DIALER_ACTION = "com.elvalio.dialer.broadcastfromdialer";
	public static final String REGISTRATION_ACTION = "com.elvalio.dialer.dialpad_intent_filter";
	public static final String MESSAGE_ACTION = "com.elvalio.itelmobiledialer.messageintent";
	/**
	 * Binding lifetime in seconds; re-registration is scheduled at half of it.
	 */
	static final int EXPIRES = 3600;

	/**
	 * setRegistered writes all three flags together, so they always hold the same value.
	 */
	public static volatile boolean registered;
	public static volatile boolean isRegistered;
	public static volatile boolean freeCallEnabled;
	/**
	 * Outgoing calls go READY, CALLING, RINGING, CONNECTED; incoming ones READY, INCOMING,
	 * CONNECTED; endCall always returns it to READY.
	 */
	public static volatile CallState callState = CallState.READY;
	// RTP socket of a video call, connected to the other side's video address; null without video
	public static volatile DatagramSocket videoCallRtpSocket;
	// the RTP payload type of the call's video codec
	public static volatile int videoPayloadType;
	// the call's video codec (one of VIDEO_CODECS) once negotiated
	static String videoCodec;
	/**
	 * The array order gives the offer's payload types: H264 gets 96 and H263-1998 gets 97.
	 */
	static final String[] VIDEO_CODECS = { "H264", "H263-1998" };

	private static Config config;
	static Context context;
	/**
	 * main posts to the UI looper, net to the "sip" thread's looper.
	 */
	static Handler main, net;
	private static HandlerThread netThread;
	static DatagramSocket socket;
	static String user, password, domain, localAddress;
	/**
	 * One Call-ID per start, shared by every REGISTER, while registerCseq grows by one per
	 * REGISTER; authorizedCseq is the CSeq of the request that carried the last digest.
	 */
	private static String registerCallId;
	private static int registerCseq, authorizedCseq;
	/**
	 * The single current call, or null when idle; volatile because tick reads it on the main
	 * thread.
	 */
	static volatile Call call;

	public static Config getConfig()
	{
		return config;
	}

	public static Config getConfiguration()
	{
		return config;
	}

	// Starts the user agent with the account and server in the settings, and registers
	public static synchronized void start(Context ctx)
	{
		// Tears down any earlier session first, so a restart never leaves two sip threads.
		stop();
		context = ctx.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		Resources res = context.getResources();
		config = new Config();
		config.VOIP = res.getBoolean(R.bool.config_voip);
		config.CALLTHROUGH = res.getBoolean(R.bool.config_callthrough);
		config.VIDEO = res.getBoolean(R.bool.config_video);
		config.SMS = res.getBoolean(R.bool.config_sms);
		config.IM = res.getBoolean(R.bool.config_im);
		config.FILE_TRANSFER = res.getBoolean(R.bool.config_file_transfer);
		// A stored "web_server" of "<server>" gives "<server>/avatars/".
		config.profilePictureBaseUrl = prefs.getString("web_server", res.getString(R.string.default_web_server)) + "/avatars/";
		user = prefs.getString("username", "");
		password = prefs.getString("password", "");
		domain = prefs.getString("sip_server", res.getString(R.string.default_sip_server));
		ITelMobileDialerGUI.infoText = user + "@" + domain;
		registerCallId = SipMessage.randomId();
		main = new Handler(Looper.getMainLooper());
		netThread = new HandlerThread("sip");
		netThread.start();
		net = new Handler(netThread.getLooper());
		// Socket work runs on the sip thread, because Android forbids network calls on the main
		// thread.
		net.post(SIPProvider::open);
		SipChat.start(context);
	}

	public static synchronized void stop()
	{
		// Nothing to stop before the first start.
		if (netThread == null)
			return;
		SipChat.stop();
		// Drops queued main-thread work, including the pending re-register and the call tick.
		main.removeCallbacksAndMessages(null);
		// Cleanup is posted rather than run here, so it follows any queued protocol work;
		// quitSafely still runs messages already queued, including this one, before the looper
		// ends.
		net.post(() -> {
			if (call != null)
				endCall();
			if (socket != null)
				socket.close();
		});
		netThread.quitSafely();
		try
		{
			// Waits at most three seconds for the thread to finish.
			netThread.join(3000);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		netThread = null;
		// Flags are cleared without a broadcast to the screens.
		setRegistered(false);
	}

	private static void open()
	{
		try
		{
			// domain must be "host:port"; without a port the index or parse fails, and the catch
			// below reports a failed registration.
			String[] hostPort = domain.split(":");
			socket = new DatagramSocket();
			// Connecting fixes the peer, so send can use packets without an address and only the
			// server's datagrams are received.
			socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
			// The local address chosen for the route to the server, used in Via and Contact.
			localAddress = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
			// The receiver keeps the socket it started with even if a later start replaces the
			// field.
			final DatagramSocket s = socket;
			Thread receiver = new Thread(() -> receive(s), "sip-receive");
			receiver.setDaemon(true);
			receiver.start();
			register(null);
		}
		catch (IOException | RuntimeException e)
		{
			registrationFailed();
		}
	}

	private static void receive(DatagramSocket s)
	{
		// One buffer of the largest UDP size is reused, because each datagram is copied into a
		// String before the next receive.
		byte[] buf = new byte[65535];
		while (!s.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				final SipMessage m = SipMessage.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
				// Handing parsing results to the sip thread keeps all handlers from running
				// concurrently.
				net.post(() -> onMessage(m));
			}
			catch (IOException e)
			{
				// closed, or no server listening yet
			}
			catch (RuntimeException e)
			{
				// a malformed message is dropped
			}
		}
	}

	// Every message from the server: requests by method, responses by the method they answer
	static void onMessage(SipMessage m)
	{
		// Responses to methods other than these three, such as PUBLISH, SUBSCRIBE or BYE, are
		// dropped.
		if (m.isResponse())
		{
			switch (m.method())
			{
				case "REGISTER":
					onRegisterResponse(m);
					break;
				case "INVITE":
					onInviteResponse(m);
					break;
				case "MESSAGE":
					SipChat.onMessageResponse(m);
					break;
			}
			return;
		}
		switch (m.method())
		{
			case "INVITE":
				onInvite(m);
				break;
			case "ACK":
				break;
			case "BYE":
				send(m.response(200, "OK"));
				// Any BYE is answered, but only one carrying the current call's Call-ID ends it.
				if (call != null && call.callId.equals(m.header("Call-ID")))
					endCall();
				break;
			case "CANCEL":
				send(m.response(200, "OK"));
				// A CANCEL only ends a call that is still ringing here; after it has been
				// answered, the CANCEL is only acknowledged.
				if (call != null && call.callId.equals(m.header("Call-ID")) && callState == CallState.INCOMING)
				{
					// The INVITE is closed with 487, using the same tagged To as its 180.
					send(call.invite.response(487, "Request Terminated").set("To", call.local));
					endCall();
				}
				break;
			case "INFO":
				// INFO is accepted and its content ignored.
				send(m.response(200, "OK"));
				break;
			case "MESSAGE":
				SipChat.onMessage(m);
				break;
			case "NOTIFY":
				SipChat.onNotify(m);
				break;
			default:
				send(m.response(501, "Not Implemented"));
		}
	}

	static void send(SipMessage m)
	{
		try
		{
			// Any failure, including a null socket before open has run, drops the message
			// silently.
			byte[] b = m.bytes();
			socket.send(new DatagramPacket(b, b.length));
		}
		catch (IOException | RuntimeException e)
		{
			// the user agent was stopped
		}
	}

	static String uri(String number)
	{
		return "sip:" + number + "@" + domain;
	}

	static SipMessage request(String method, String uri, String from, String to, String callId, int cseq)
	{
		// A new branch on every request makes each request its own transaction; z9hG4bK is the
		// prefix SIP requires for branch values.
		return new SipMessage(method + " " + uri + " SIP/2.0").set("Via", "SIP/2.0/UDP " + localAddress + ";branch=z9hG4bK" + SipMessage.randomId())
				.set("From", from).set("To", to).set("Call-ID", callId).set("CSeq", cseq + " " + method)
				.set("Contact", "<sip:" + user + "@" + localAddress + ">").set("Max-Forwards", "70");
	}

	// A request inside the current call's dialog
	static SipMessage request(String method)
	{
		// The INVITE used cseq 1, so the first BYE or INFO gets 2, the next 3.
		return request(method, uri(call.number), call.local, call.remote, call.callId, ++call.cseq);
	}

	// ---- registration

	private static void register(SipMessage challenge)
	{
		// Each REGISTER gets a fresh From tag, while To carries none.
		String aor = "<sip:" + user + "@" + domain + ">";
		SipMessage m = request("REGISTER", "sip:" + domain, aor + ";tag=" + SipMessage.randomId(), aor, registerCallId, ++registerCseq)
				.set("Expires", String.valueOf(EXPIRES));
		if (challenge != null)
		{
			String auth = challenge.header("WWW-Authenticate");
			String realm = SipMessage.param(auth, "realm"), nonce = SipMessage.param(auth, "nonce");
			// Digest response over user, realm, password, method, URI and nonce, without qop.
			m.set("Authorization", "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"sip:"
					+ domain + "\", response=\"" + SipMessage.digest(user, realm, password, "REGISTER", "sip:" + domain, nonce)
					+ "\", algorithm=MD5");
		}
		send(m);
	}

	private static void onRegisterResponse(SipMessage m)
	{
		// a challenge is answered once; a 401 to the answer, or any other refusal, means failure
		if (m.status() == 401 && !m.header("CSeq").startsWith(authorizedCseq + " "))
		{
			// The next register call uses registerCseq + 1, so a second 401 to it fails: REGISTER
			// 1 gets 401, authorizedCseq becomes 2, REGISTER 2 is sent, and a 401 with "2
			// REGISTER" falls to the failure branch. A later re-register such as CSeq 3 may be
			// challenged afresh.
			authorizedCseq = registerCseq + 1;
			register(m);
		}
		else if (m.status() >= 300)
		{
			registrationFailed();
		}
		else if (m.status() >= 200)
		{
			// 1xx answers match no branch and are ignored; the Balance header text goes into the
			// status line.
			final String balance = m.header("Balance");
			// The timer below fires after 3600 × 500 = 1,800,000 ms, 30 minutes, half the binding,
			// and goes from main back to net because register uses sip-thread state.
			main.post(() -> {
				setRegistered(true);
				ITelMobileDialerGUI.statusText = context.getString(R.string.registered_balance, balance);
				tellRegistration();
				SipChat.registered();
			});
			// re-register before the binding expires
			main.postDelayed(() -> net.post(() -> register(null)), EXPIRES * 500L);
		}
	}

	private static void registrationFailed()
	{
		main.post(() -> {
			setRegistered(false);
			ITelMobileDialerGUI.statusText = context.getString(R.string.registration_failed);
			tellRegistration();
		});
	}

	static void setRegistered(boolean on)
	{
		registered = isRegistered = freeCallEnabled = on;
	}

	private static void tellRegistration()
	{
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(new Intent(MESSAGE_ACTION).putExtra("com.elvalio.itelmobiledialer.message.update_balance", ITelMobileDialerGUI.statusText));
		lbm.sendBroadcast(new Intent(MESSAGE_ACTION).putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", registered));
		lbm.sendBroadcast(new Intent(REGISTRATION_ACTION));
	}

	// ---- calls

	// Places an audio call to the number
	public static void call(final String number)
	{
		net.post(() -> {
			// A second call is ignored while any call exists.
			if (callState != CallState.READY)
				return;
			Call c = newCall(number, false);
			c.callId = SipMessage.randomId();
			c.local = "<sip:" + user + "@" + domain + ">;tag=" + SipMessage.randomId();
			c.remote = "<" + uri(number) + ">";
			c.invite = request("INVITE", uri(number), c.local, c.remote, c.callId, c.cseq);
			// The SDP is added before sending; it carries video lines only if openVideo ran first.
			offer(c.invite, c);
			callState = CallState.CALLING;
			send(c.invite);
			// The call screen opens as "outgoing" before any answer arrives.
			showCallScreen("outgoing", number);
		});
	}

	// Answers the ringing incoming call
	public static void accept()
	{
		net.post(() -> {
			Call c = call;
			// Accepting when nothing is ringing does nothing.
			if (callState != CallState.INCOMING)
				return;
			// The same tagged To as the 180, so both belong to one dialog.
			SipMessage ok = c.invite.response(200, "OK").set("To", c.local).set("Contact", "<sip:" + user + "@" + localAddress + ">");
			offer(ok, c);
			send(ok);
			// Media uses the remote RTP address taken from the INVITE's SDP.
			connect(c);
		});
	}

	// Declines an incoming call, cancels an outgoing one, or hangs up
	public static void hangup()
	{
		net.post(() -> {
			Call c = call;
			if (c == null)
				return;
			// INCOMING gets 603 Decline, CONNECTED a BYE in the dialog, CALLING or RINGING a
			// CANCEL of the INVITE; the call then ends locally without waiting for an answer.
			if (callState == CallState.INCOMING)
				send(c.invite.response(603, "Decline").set("To", c.local));
			else if (callState == CallState.CONNECTED)
				send(request("BYE"));
			else
				send(cancel(c.invite));
			endCall();
		});
	}

	// DTMF digit (0-9, *, #) by SIP INFO
	public static void sendDtmf(final String digit)
	{
		net.post(() -> {
			if (callState != CallState.CONNECTED)
				return;
			SipMessage info = request("INFO").set("Content-Type", "application/dtmf-relay");
			// Each digit is sent with a fixed Duration of 160.
			info.body = "Signal=" + digit + "\r\nDuration=160\r\n";
			send(info);
		});
	}

	private static Call newCall(String number, boolean incoming)
	{
		Call c = new Call();
		c.number = number;
		c.incoming = incoming;
		try
		{
			// An ephemeral port on the SIP socket's local address, so the SDP's address also fits
			// the RTP socket.
			c.rtp = new DatagramSocket(0, socket.getLocalAddress());
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		// The call is published here; callers set the state afterwards.
		call = c;
		return c;
	}

	// SDP with the call's RTP port
	private static void offer(SipMessage m, Call c)
	{
		// The SDP gives the SIP socket's local address, the call's RTP port and whatever video
		// lines videoMedia returns.
		m.set("Content-Type", "application/sdp").body = SipMessage.sdp(socket.getLocalAddress().getHostAddress(), c.rtp.getLocalPort(), videoMedia());
	}

	private static SipMessage cancel(SipMessage invite)
	{
		// A CANCEL copies Via, From, To, Call-ID and the CSeq number of the INVITE so the server
		// can match it to that transaction.
		SipMessage m = new SipMessage("CANCEL " + invite.uri() + " SIP/2.0");
		for (String h : new String[] { "Via", "From", "To", "Call-ID" })
			m.set(h, invite.header(h));
		return m.set("CSeq", invite.header("CSeq").split(" ")[0] + " CANCEL").set("Max-Forwards", "70");
	}

	private static void onInvite(SipMessage m)
	{
		// Any state other than READY, including a call still being set up, gets 486 Busy.
		if (callState != CallState.READY)
		{
			send(m.response(486, "Busy Here"));
			return;
		}
		Call c = newCall(SipMessage.user(m.header("From")), true);
		c.callId = m.header("Call-ID");
		c.invite = m;
		c.remote = m.header("From");
		// The local tag is added once and reused in every response to this INVITE.
		c.local = m.header("To") + ";tag=" + SipMessage.randomId();
		c.remoteRtp = SipMessage.media(m.body, "audio");
		// May open the video socket and pick a codec before the call is shown.
		takeVideoOffer(m.body);
		callState = CallState.INCOMING;
		send(m.response(180, "Ringing").set("To", c.local));
		showCallScreen("incoming", c.number);
	}

	private static void onInviteResponse(SipMessage m)
	{
		int status = m.status();
		// Every final response is acknowledged with its own headers and CSeq number, even one that
		// does not match the current call.
		if (status >= 200)
			send(request("ACK", uri(SipMessage.user(m.header("To"))), m.header("From"), m.header("To"), m.header("Call-ID"),
					Integer.parseInt(m.header("CSeq").split(" ")[0])));
		Call c = call;
		// Ignored when there is no call, the call is incoming, the Call-ID differs, or media
		// already runs because a 200 was repeated.
		if (c == null || c.incoming || !c.callId.equals(m.header("Call-ID")) || c.media != null)
			return;
		if (status == 180 || status == 183)
		{
			callState = CallState.RINGING;
			main.post(() -> tell("ringing", null));
		}
		else if (status >= 200 && status < 300)
		{
			// To now carries the remote tag, which later BYE and INFO requests need.
			c.remote = m.header("To");
			c.remoteRtp = SipMessage.media(m.body, "audio");
			negotiateVideo(m.body);
			connect(c);
		}
		else if (status >= 300)
		{
			// Any 3xx to 6xx ends the call, logged as outgoing with 0 seconds.
			endCall();
		}
	}

	private static void connect(Call c)
	{
		c.media = new MediaControl(c.rtp, c.remoteRtp);
		c.connectedAt = SystemClock.elapsedRealtime();
		callState = CallState.CONNECTED;
		c.media.start();
		main.post(() -> {
			tell("connected", null);
			// The first tick comes after one second; it is posted from main, so endCall's
			// removeCallbacks on main always sees it.
			main.postDelayed(tick, 1000);
		});
		// The video screen opens only when negotiation chose a codec.
		if (videoCodec != null)
			showVideoScreen(c);
	}

	// Ends the current call: media off, call-log row (0 outgoing, 1 incoming, 2 missed), screens told
	static void endCall()
	{
		final Call c = call;
		// Cleared first, so tick and later handlers already see no call.
		call = null;
		long seconds = 0;
		if (c.media != null)
		{
			c.media.stop();
			// For example, connected 125,400 ms earlier gives 125 seconds.
			seconds = (SystemClock.elapsedRealtime() - c.connectedAt) / 1000;
		}
		c.rtp.close();
		closeVideo();
		callState = CallState.READY;
		final long duration = seconds;
		// Outgoing gives 0; incoming and answered (media set) gives 1; incoming and never answered
		// gives 2.
		final int type = !c.incoming ? 0 : c.media != null ? 1 : 2;
		main.post(() -> {
			main.removeCallbacks(tick);
			CallLogDatabase.getInstance(context).insertCallLog(c.number, duration, type, System.currentTimeMillis());
			tell("ended", null);
		});
	}

	// Once a second while connected: the call's duration to the call screen
	private static final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			Call c = call;
			if (c == null || c.media == null)
				return;
			// 125 seconds shows "02:05"; an hour shows "60:00", since minutes are not wrapped.
			long s = (SystemClock.elapsedRealtime() - c.connectedAt) / 1000;
			tell("tick", String.format("%02d:%02d", s / 60, s % 60));
			main.postDelayed(this, 1000);
		}
	};

	private static void showCallScreen(final String direction, final String number)
	{
		// NEW_TASK is required when starting an activity from the application context.
		main.post(() -> context.startActivity(new Intent(context, CallFrameGUIActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("from_dialer", direction).putExtra("number", number)));
	}

	private static void tell(String state, String duration)
	{
		Intent i = new Intent(DIALER_ACTION).putExtra("from_dialer", state);
		if (duration != null)
			i.putExtra("duration", duration);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	// ---- video calls

	// Places a video call: its INVITE offers H.264 and H.263-1998 video on a port of its own
	public static void videoCall(final String number)
	{
		net.post(() -> {
			// Opened only when idle; this post precedes call's own post, and net runs posts in
			// order, so the socket exists when the INVITE's SDP is built.
			if (callState == CallState.READY)
				openVideo();
		});
		call(number);
	}

	private static void openVideo()
	{
		try
		{
			videoCallRtpSocket = new DatagramSocket(0, socket.getLocalAddress());
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void closeVideo()
	{
		if (videoCallRtpSocket != null)
			videoCallRtpSocket.close();
		videoCallRtpSocket = null;
		// Clearing the codec makes the next call's offer list every codec again.
		videoCodec = null;
	}

	// The video lines of an SDP: the offer lists every codec, the answer the negotiated one
	private static String[] videoMedia()
	{
		// Without a video socket no lines are added, so the SDP is audio only.
		if (videoCallRtpSocket == null)
			return new String[0];
		List<String> lines = new ArrayList<>();
		StringBuilder m = new StringBuilder("m=video " + videoCallRtpSocket.getLocalPort() + " RTP/AVP");
		for (int i = 0; i < VIDEO_CODECS.length; i++)
			if (videoCodec == null || videoCodec.equals(VIDEO_CODECS[i]))
			{
				// In an offer the types are 96 and 97, for example "m=video 40000 RTP/AVP 96 97"
				// plus two rtpmap lines; in an answer only the chosen codec appears, under the
				// payload type the other side used.
				int type = videoCodec == null ? 96 + i : videoPayloadType;
				m.append(' ').append(type);
				lines.add("a=rtpmap:" + type + " " + VIDEO_CODECS[i] + "/90000");
			}
		// The m= line goes first; it is inserted only after the loop has collected its payload
		// types.
		lines.add(0, m.toString());
		return lines.toArray(new String[0]);
	}

	// An incoming INVITE's video offer is taken if this phone can do video
	private static void takeVideoOffer(String sdp)
	{
		// Video is taken only if the offer has a video line and this device supports video.
		if (SipMessage.media(sdp, "video") != null && VideoSupport.isSupported())
		{
			openVideo();
			negotiateVideo(sdp);
		}
	}

	// The other side's video offer or answer: the first of its codecs that this side has, and the video
	// socket connected to its address; without one the call goes on without video
	private static void negotiateVideo(String sdp)
	{
		// Audio-only calls have no video socket, so there is nothing to negotiate.
		if (videoCallRtpSocket == null)
			return;
		InetSocketAddress remote = SipMessage.media(sdp, "video");
		videoCodec = null;
		// Port 0 means the other side declined the video stream.
		if (remote != null && remote.getPort() != 0)
		{
			String section = sdp.substring(sdp.indexOf("m=video "));
			// "m=video 5000 RTP/AVP 97 96" splits into tokens whose payload types start at index
			// 3, so 97 is tried before 96.
			String[] formats = section.split("\r?\n")[0].trim().split(" ");
			for (int i = 3; i < formats.length && videoCodec == null; i++)
			{
				// Each payload type's codec name comes from its rtpmap line, upper-cased, and the
				// first one this side knows wins.
				Matcher m = Pattern.compile("a=rtpmap:" + formats[i] + " ([\\w-]+)/").matcher(section);
				if (m.find() && Arrays.asList(VIDEO_CODECS).contains(m.group(1).toUpperCase()))
				{
					videoCodec = m.group(1).toUpperCase();
					videoPayloadType = Integer.parseInt(formats[i]);
				}
			}
		}
		if (videoCodec == null)
			closeVideo();
		else
			videoCallRtpSocket.connect(remote.getAddress(), remote.getPort());
	}

	private static void showVideoScreen(Call c)
	{
		// The video screen receives codec_type "264" for H264 and "2631998" otherwise.
		final Intent i = new Intent(context, VideoCallFrameActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("codec_type", videoCodec.equals("H264") ? "264" : "2631998").putExtra("number", c.number)
				.putExtra("from_dialer", c.incoming ? "incoming" : "outgoing");
		main.post(() -> context.startActivity(i));
	}
}
