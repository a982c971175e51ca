/*
 * Drives the dialer through whole calls under Robolectric, with the test playing the remote party
 * 1002 through a SipPeer. Each test starts the server and the peer, builds RootActivity and waits
 * for registration before it acts. It then places or receives a call and answers the app's SIP
 * messages and RTP by hand, while checking the CallFrameGUIActivity that the dialer launches. The
 * helpers screen, click, status and lastCall read the launch intent, the status line and the
 * newest call-log row, and connected fills the shared invite field. tearDown stops the server and
 * the peer so that every test starts fresh.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.signalling.SipPeer.await;
import static com.elvalio.itelmobiledialer.signalling.SipPeer.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.media.MediaControl;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipPeer;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.Arrays;

// Calls as a user makes them: the app on RootActivity, the SIP stand-in on loopback,
// user 1002 a second party speaking plain SIP from the test
@RunWith(RobolectricTestRunner.class)
public class DialerTest
{
	/**
	 * The remote party whose requests and replies each test scripts; replaced in every setUp.
	 */
	SipPeer peer;
	/**
	 * The INVITE that connected received, kept so a test can pull its Call-ID later.
	 */
	String invite;
	RootActivity root;
	Application app;

	/**
	 * The server is started before RootActivity is built, and the final await holds every test
	 * until SIPProvider.registered turns true.
	 */
	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		SipPeer.startServer("alpha1001");
		peer = new SipPeer();
		root = Robolectric.buildActivity(RootActivity.class).setup().get();
		await(() -> SIPProvider.registered);
	}

	@After
	public void tearDown()
	{
		// Stops the server together with this test's peer so that nothing carries over into the
		// next test.
		SipPeer.stopAll(peer);
	}

	// The call screen that the dialer opened
	CallFrameGUIActivity screen(String direction)
	{
		// The dialer starts the call screen asynchronously, so the test waits for a started
		// intent; getNextStartedActivity then consumes it, so each call to screen needs a new
		// launch.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent i = shadowOf(app).getNextStartedActivity();
		// The from_dialer extra tells an outgoing screen from an incoming one, and the screen is
		// built from that same intent so it sees the same extras.
		assertEquals(direction, i.getStringExtra("from_dialer"));
		assertEquals(CallFrameGUIActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(CallFrameGUIActivity.class, i).setup().get();
	}

	static void click(CallFrameGUIActivity a, int id)
	{
		a.findViewById(id).performClick();
		// Runs the main-looper work that the click handler posted, so its effects are visible to
		// the assertions that follow.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String status(CallFrameGUIActivity a)
	{
		return ((TextView)a.findViewById(R.id.statustview)).getText().toString();
	}

	// The newest call-log row: {type, duration}
	long[] lastCall()
	{
		// the row is written on the main thread just after the call ends
		await(() -> CallLogDatabase.getInstance(app).getCallLogs(1).getCount() > 0);
		// Queried again after the wait to read the row; if moveToFirst fails, the log is empty.
		try (Cursor c = CallLogDatabase.getInstance(app).getCallLogs(1))
		{
			assertTrue(c.moveToFirst());
			// In these tests type 0 is an outgoing call, 1 an accepted incoming call and 2 a
			// missed call; the duration is in seconds.
			return new long[] { c.getInt(c.getColumnIndex("type")), c.getLong(c.getColumnIndex("duration")) };
		}
	}

	@Test
	public void startRegistersTheAccountOfTheSettings()
	{
		// After setUp the free-call flag, the status text and the info text must all reflect the
		// registration, and the info text must name port 1001's account at the server's own port.
		assertTrue(SIPProvider.isRegistered && SIPProvider.freeCallEnabled);
		assertEquals("Registered. Balance: 12.50", ITelMobileDialerGUI.statusText);
		assertEquals("1001@127.0.0.1:" + SipPeer.server.getPort(), ITelMobileDialerGUI.infoText);
	}

	@Test
	public void outgoingCallRingsConnectsAndEndsOnTheEndButton() throws Exception
	{
		root.makeCall("1002");
		// expect blocks until the peer gets a matching message and returns its full text, which
		// reply needs in order to answer it.
		String invite = peer.expect("INVITE sip:1002@");
		CallFrameGUIActivity a = screen("outgoing");
		assertEquals("Calling...", status(a));
		// Each reply moves the status on: "Calling..." becomes "Ringing..." after 180, and
		// "Connected" after 200 once the app has sent its ACK.
		peer.reply(invite, "180 Ringing");
		await(() -> status(a).equals("Ringing..."));
		peer.reply(invite, "200 OK");
		peer.expect("ACK ");
		await(() -> status(a).equals("Connected"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.endcall_button_space).getVisibility());
		// More than three RTP packets within 300 ms show that the app's media is sending once the
		// call connects.
		assertTrue(peer.receiveRtp(300) > 3);
		// Five packets with sequence numbers 0 to 4 and payload byte 0x80 must all be counted by
		// MediaControl.packetCount.
		for (int seq = 0; seq < 5; seq++)
			peer.sendRtp(invite, seq, (byte)0x80);
		await(() -> MediaControl.packetCount == 5);
		// Moving the main looper on by 5 seconds ticks the call timer to "00:05" and shows the
		// link-quality label as "Good".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("00:05", ((TextView)a.findViewById(R.id.timertview)).getText().toString());
		TextView quality = a.findViewById(R.id.link_quality);
		assertEquals(View.VISIBLE, quality.getVisibility());
		assertEquals("Good", quality.getText().toString());

		click(a, R.id.endcall_button);
		// The end button sends a BYE, and the peer's 200 OK completes it; 300 ms of looper time
		// lets the screen finish.
		peer.reply(peer.expect("BYE "), "200 OK");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(a.isFinishing());
		await(() -> SIPProvider.callState == CallState.READY);
		assertEquals(0, lastCall()[0]);
		// The log row must hold the 5 seconds of looper time as the call's duration.
		assertEquals(5, lastCall()[1]);
	}

	// An outgoing call to 1002 placed by dial and answered: its screen
	CallFrameGUIActivity connected(Runnable dial) throws Exception
	{
		dial.run();
		shadowOf(Looper.getMainLooper()).idle();
		invite = peer.expect("INVITE sip:1002@");
		CallFrameGUIActivity a = screen("outgoing");
		peer.reply(invite, "200 OK");
		await(() -> status(a).equals("Connected"));
		return a;
	}

	@Test
	public void startcallCommandCallsAndTheOtherPartysByeEndsIt() throws Exception
	{
		CallFrameGUIActivity a = connected(() -> LocalBroadcastManager.getInstance(app)
				.sendBroadcast(new Intent(ITelMobileDialerGUI.ACTION).putExtra("startcall", "1002")));
		// The peer ends the call itself with a BYE carrying the Call-ID that find's regex group
		// pulls from the INVITE, and the app must answer 200.
		peer.request("BYE", find(invite, "Call-ID: (\\S+)"));
		peer.expect("SIP/2.0 200");
		await(() -> status(a).equals("Call ended"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(a.isFinishing());
		assertEquals(0, lastCall()[0]);
	}

	@Test
	public void callControlsReachTheMediaTheOtherPartyAndTheAudioManager() throws Exception
	{
		// Every recorded buffer is filled with the constant sample 1000, so the level the app
		// sends depends only on its outgoing gain.
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] b, int offset, int n, boolean blocking)
			{
				Arrays.fill(b, offset, offset + n, (short)1000);
				return n;
			}
		});
		CallFrameGUIActivity a = connected(() -> root.makeCall("1002"));
		peer.receiveRtp(200);
		// Inverting the byte and keeping its low seven bits gives a mu-law magnitude that grows
		// with loudness; moving the out_control slider to 4 must raise it.
		int level1 = ~peer.last[0] & 0x7f;
		((SeekBar)a.findViewById(R.id.out_control)).setProgress(4);
		// At progress 4 the fifth level label turns opaque green and the first label stays white.
		assertEquals(0xFF00FF00, ((TextView)a.findViewById(R.id.out_control_5)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView)a.findViewById(R.id.out_control_1)).getCurrentTextColor());
		peer.receiveRtp(200);
		assertTrue(level1 < (~peer.last[0] & 0x7f));
		click(a, R.id.mute_button);
		// The first 100 ms after mute drains packets already in flight; the next 300 ms must bring
		// none.
		peer.receiveRtp(100);
		assertEquals(0, peer.receiveRtp(300));

		// The ids are listed in the order of "0123456789*#", so index i gives both the Signal
		// character in the INFO body and the tone type that is played.
		int[] keys = { R.id.cp_zero, R.id.cp_one, R.id.cp_two, R.id.cp_three, R.id.cp_four, R.id.cp_five, R.id.cp_six,
				R.id.cp_seven, R.id.cp_eight, R.id.cp_nine, R.id.cp_star, R.id.cp_hash };
		for (int i = 0; i < 12; i++)
		{
			click(a, keys[i]);
			String info = peer.expect("INFO sip:1002@");
			assertTrue(info.contains("application/dtmf-relay") && info.contains("Signal=" + "0123456789*#".charAt(i) + "\r\n"));
			assertEquals(i, ShadowToneGenerator.getPlayedTones().get(i).type());
		}

		// Speakerphone is checked first; Bluetooth SCO needs an enabled adapter with a connected
		// headset behind the HEADSET profile proxy before its button is pressed.
		AudioManager audio = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		click(a, R.id.speaker_button);
		assertTrue(audio.isSpeakerphoneOn());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		click(a, R.id.bluetooth_button);
		assertTrue(audio.isBluetoothScoOn());
	}

	@Test
	public void incomingCallIsAcceptedOnTheAcceptButton() throws Exception
	{
		// The argument works as the call's Call-ID, the same way the CANCEL in the missed-call
		// test uses "in3".
		peer.invite("in1");
		// The app must answer 180 before its screen shows "Incoming call".
		peer.expect("SIP/2.0 180");
		CallFrameGUIActivity a = screen("incoming");
		assertEquals("Incoming call", status(a));
		click(a, R.id.accept_button);
		String ok = peer.expect("SIP/2.0 200");
		// find is used here only for its match: the 200 OK must offer audio with RTP payload type
		// 0.
		find(ok, "(m=audio \\d+ RTP/AVP 0)");
		await(() -> status(a).equals("Connected"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.endcall_button_space).getVisibility());
		assertTrue(peer.receiveRtp(300) > 3);

		click(a, R.id.endcall_button);
		// The app ends the call itself, so it addresses its BYE to 1002.
		peer.reply(peer.expect("BYE sip:1002@"), "200 OK");
		await(() -> SIPProvider.callState == CallState.READY);
		assertEquals(1, lastCall()[0]);
	}

	@Test
	public void incomingCallIsDeclinedWith603() throws Exception
	{
		peer.invite("in2");
		CallFrameGUIActivity a = screen("incoming");
		click(a, R.id.decline_button);
		// Declining answers 603, and the screen finishes within 300 ms of looper time.
		peer.expect("SIP/2.0 603");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(a.isFinishing());
	}

	@Test
	public void unansweredIncomingCallIsAMissedCall() throws Exception
	{
		peer.invite("in3");
		CallFrameGUIActivity a = screen("incoming");
		// A CANCEL sent before the call is answered gets a 487, ends the call and logs it as
		// missed, type 2, with duration 0.
		peer.request("CANCEL", "in3");
		peer.expect("SIP/2.0 487");
		await(() -> status(a).equals("Call ended"));
		assertEquals(2, lastCall()[0]);
		assertEquals(0, lastCall()[1]);
	}
}
