/*
 * Feeds hand-built RTP packets from a second loopback socket into a running MediaControl, then
 * checks its static counters and what reaches the AudioTrack. The shadow listener captures every
 * buffer written to any AudioTrack, so played grows by one entry for each packet that is played
 * out.
 */
package com.elvalio.itelmobiledialer.media;

import static com.elvalio.itelmobiledialer.signalling.SipPeer.await;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// RTP receive rules: counters, sequence gaps, playout with sound and gain
@RunWith(RobolectricTestRunner.class)
public class MediaControlTest
{
	final InetAddress lo = InetAddress.getLoopbackAddress();
	final List<byte[]> played = new CopyOnWriteArrayList<>();
	DatagramSocket local, remote;
	MediaControl media;

	@Before
	public void setUp() throws Exception
	{
		local = new DatagramSocket(0, lo);
		remote = new DatagramSocket(0, lo);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		// These counters are static and outlive a test, so they are zeroed before MediaControl
		// starts.
		NetworkStats.resetReceivedPackets();
		NetworkStats.resetMissingPackets();
		MediaControl.packetCount = 0;
		media = new MediaControl(local, new InetSocketAddress(lo, remote.getLocalPort()));
		media.start();
	}

	@After
	public void tearDown()
	{
		media.stop();
		local.close();
		remote.close();
	}

	// PCMU 0xCE is +988
	void send(int seq) throws Exception
	{
		byte[] p = new byte[172];
		// 0x80 in the first byte means RTP version 2 with no padding, extension or CSRCs, so the
		// payload starts after the fixed 12-byte header; bytes 2 and 3 carry the big-endian
		// sequence number.
		p[0] = (byte)0x80;
		p[2] = (byte)(seq >> 8);
		p[3] = (byte)seq;
		java.util.Arrays.fill(p, 12, 172, (byte)0xCE);
		remote.send(new DatagramPacket(p, p.length, lo, local.getLocalPort()));
	}

	int lastSample()
	{
		byte[] b = played.get(played.size() - 1);
		// Reads the first 16-bit sample of the newest buffer, low byte first.
		return (short)((b[1] << 8) | (b[0] & 0xff));
	}

	@Test
	public void countsPacketsAndSequenceGapsAcrossTheWrap() throws Exception
	{
		// Five packets are sent, but four counted and two missing are expected: the jump from
		// 65535 to 2 across the 16-bit wrap skips 0 and 1, and the late 1 is expected not to
		// count.
		for (int seq : new int[] { 65534, 65535, 2, 1, 3 })
			send(seq);
		await(() -> MediaControl.packetCount == 4);
		// The pause gives any extra packet time to be counted before the exact values are checked.
		Thread.sleep(100);
		assertEquals(4, MediaControl.packetCount);
		assertEquals(4, NetworkStats.getReceivedPackets());
		assertEquals(2, NetworkStats.getMissingPackets());
	}

	@Test
	public void soundOffStopsPlayoutAndTheInGainScalesIt() throws Exception
	{
		send(1);
		await(() -> played.size() == 1);
		// 160 payload bytes, one sample each, become 320 bytes of 16-bit PCM.
		assertEquals(320, played.get(0).length);
		assertEquals(988, lastSample());
		MediaControl.setInGain(3);
		send(2);
		await(() -> played.size() == 2);
		// With in gain 3 the sample is expected to be twice 988.
		assertEquals(1976, lastSample());
		MediaControl.setSoundOn(false);
		send(3);
		await(() -> MediaControl.packetCount == 3);
		Thread.sleep(100);
		// The third packet is counted but, with sound off, adds no buffer.
		assertEquals(2, played.size());
	}
}
