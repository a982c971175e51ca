/*
 * Counts RTP packets and the packets missing among them in two atomic counters. The media thread
 * can add to them while the call screen reads and resets them, with no lock.
 */
package com.elvalio.itelmobiledialer.media;

import java.util.concurrent.atomic.AtomicInteger;

// RTP packets received and missing (sequence gaps) since the last reset; written by the media
// thread, read by the call screen.
public class NetworkStats
{
	private static final AtomicInteger received = new AtomicInteger();
	private static final AtomicInteger missing = new AtomicInteger();

	public static void countPacket(int gap)
	{
		received.incrementAndGet();
		missing.addAndGet(gap);
	}

	public static int getReceivedPackets()
	{
		return received.get();
	}

	public static int getMissingPackets()
	{
		return missing.get();
	}

	/**
	 * The two counters reset separately, so a reader may see one cleared before the other.
	 */
	public static void resetReceivedPackets()
	{
		received.set(0);
	}

	public static void resetMissingPackets()
	{
		missing.set(0);
	}
}
