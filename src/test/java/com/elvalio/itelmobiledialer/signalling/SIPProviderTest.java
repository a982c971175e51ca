/*
 * Checks SIPProvider's protocol behaviour against SipServer with account 1001 and a SipPeer
 * registered as 1002. start writes the settings and starts the server, registers the peer, hooks
 * one receiver on the three SIPProvider actions, then starts the provider. Tests wait on the told
 * list or on SIPProvider's static fields. tearDown stops the provider, the peer and the server, so
 * every test needs start first.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.signalling.SipPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.util.CallState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// The protocol rules of the user agent against the stand-in and user 1002
@RunWith(RobolectricTestRunner.class)
public class SIPProviderTest
{
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Each broadcast as the last segment of its action plus its extras, e.g.
	 * "dialpad_intent_filter null" when it has none.
	 */
	final List<String> told = new ArrayList<>();
	SipPeer peer;

	// The user agent started with the password; what it tells the screens is collected in told
	void start(String password) throws Exception
	{
		SipPeer.startServer(password);
		// The peer's constructor blocks until its own registration gets 200, before SIPProvider
		// starts.
		peer = new SipPeer();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
		BroadcastReceiver r = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The greedy ".*\\." drops everything up to the last dot, so only the action's
				// last segment stays.
				told.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getExtras());
			}
		};
		for (String action : new String[] { SIPProvider.MESSAGE_ACTION, SIPProvider.REGISTRATION_ACTION, SIPProvider.DIALER_ACTION })
			lbm.registerReceiver(r, new IntentFilter(action));
		SIPProvider.start(app);
	}

	@After
	public void tearDown()
	{
		SipPeer.stopAll(peer);
	}

	@Test
	public void registrationTellsBalanceAndState() throws Exception
	{
		start("alpha1001");
		// Registration gives three broadcasts in order: balance text, registration image, then the
		// dialpad notice.
		await(() -> told.size() == 3);
		assertTrue(SIPProvider.registered);
		assertTrue(told.get(0).contains("update_balance=Registered. Balance: 12.50"));
		assertTrue(told.get(1).contains("update_registration_image=true"));
		assertEquals("dialpad_intent_filter null", told.get(2));
	}

	@Test
	public void wrongPasswordLeavesItUnregistered() throws Exception
	{
		start("wrong");
		await(() -> told.size() == 3);
		// None of the three registration flags may be left set after a rejected password.
		assertFalse(SIPProvider.registered || SIPProvider.isRegistered || SIPProvider.freeCallEnabled);
		assertEquals("Registration failed", ITelMobileDialerGUI.statusText);
		assertTrue(told.get(1).contains("update_registration_image=false"));
	}

	@Test
	public void secondCallIsAnsweredBusy() throws Exception
	{
		start("alpha1001");
		await(() -> SIPProvider.registered);
		peer.invite("first");
		peer.expect("SIP/2.0 180");
		SIPProvider.accept();
		peer.expect("SIP/2.0 200");
		// A second INVITE while connected gets 486 carrying its own Call-ID, and the first call
		// stays connected.
		peer.invite("second");
		assertTrue(peer.expect("SIP/2.0 486").contains("Call-ID: second"));
		assertEquals(CallState.CONNECTED, SIPProvider.callState);
	}

	@Test
	public void callToAnUnknownNumberEnds() throws Exception
	{
		start("alpha1001");
		await(() -> SIPProvider.registered);
		// 1999 has no registration with the server, so the call ends and the state returns to
		// READY.
		SIPProvider.call("1999");
		await(() -> told.contains("broadcastfromdialer Bundle[{from_dialer=ended}]"));
		assertEquals(CallState.READY, SIPProvider.callState);
	}

	@Test
	public void hangingUpARingingCallCancelsIt() throws Exception
	{
		start("alpha1001");
		await(() -> SIPProvider.registered);
		SIPProvider.call("1002");
		String invite = peer.expect("INVITE ");
		peer.reply(invite, "180 Ringing");
		await(() -> SIPProvider.callState == CallState.RINGING);
		SIPProvider.hangup();
		String cancel = peer.expect("CANCEL ");
		// The CANCEL must reuse the INVITE's CSeq number and Call-ID.
		assertTrue(cancel.contains("CSeq: 1 CANCEL") && cancel.contains(SipPeer.find(invite, "(Call-ID: \\S+)")));
		// After the 487 the provider must ACK, and only then is the state back to READY.
		peer.reply(invite, "487 Request Terminated");
		peer.expect("ACK ");
		assertEquals(CallState.READY, SIPProvider.callState);
	}
}
