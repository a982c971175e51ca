/*
 * start sets a 100 ms receive timeout and starts the receive thread. run reads packets into one
 * reused buffer and checks their sequence numbers. It has depacketize put payloads onto frame
 * through append, and on a marker packet passes a copy of frame to the player. frame and size are
 * shared with the subclass and used only on the receive thread; stopPlayback clears running and
 * waits up to 1 s.
 */
package com.elvalio.itelmobiledialer.video.playback;

import com.elvalio.itelmobiledialer.media.NetworkStats;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Receives the other party's RTP video on the call's video socket, counts the sequence gaps in
 * NetworkStats, reassembles each frame (up to the packet with the marker bit) through the subclass's
 * depacketizer and hands it to the player. A frame with a gap or a malformed packet is dropped.
 */
public abstract class PlaybackController implements Runnable {
	static final byte[] START_CODE = {0, 0, 0, 1};

	byte[] frame = new byte[65536];
	int size;
	private final VideoPlayer player;
	/**
	 * Taken at construction; this is the same socket Encoder sends on.
	 */
	private final DatagramSocket socket = SIPProvider.videoCallRtpSocket;
	private final Thread thread = new Thread(this, "video-receive");
	private volatile boolean running;

	PlaybackController(VideoPlayer player) {
		this.player = player;
	}

	public void start() throws SocketException {
		// Lets run notice running is false within 100 ms after stopPlayback.
		socket.setSoTimeout(100);
		running = true;
		thread.start();
	}

	public void stopPlayback() {
		running = false;
		try {
			thread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		byte[] b = new byte[65536];
		int expected = -1;
		boolean broken = false;
		while (running) {
			DatagramPacket p = new DatagramPacket(b, b.length);
			try {
				socket.receive(p);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				return; // the call's video socket was closed
			}
			// The fixed header plus 4 bytes for each CSRC, counted in the low nibble of byte 0.
			int start = 12 + 4 * (b[0] & 0x0f);
			if (p.getLength() <= start) {
				continue;
			}
			int seq = ByteBuffer.wrap(b).getShort(2) & 0xffff;
			// Counted modulo 65536: expected 65535 and seq 2 give gap 3 (65535, 0 and 1 lost); the
			// first packet counts as no gap.
			int gap = expected < 0 ? 0 : (seq - expected) & 0xffff;
			if (gap >= 0x8000) {
				// A repeat of the previous packet gives gap 0xffff and is skipped without moving
				// expected.
				continue; // late or repeated
			}
			expected = (seq + 1) & 0xffff;
			NetworkStats.countPacket(gap);
			// A gap may have lost part of this frame or the previous marker, so the frame in
			// progress is dropped.
			broken |= gap > 0;
			try {
				depacketize(b, start, p.getLength() - start);
			} catch (RuntimeException e) {
				broken = true;
			}
			if ((b[1] & 0x80) != 0) {
				if (!broken && size > 0) {
					// The copy is exactly size bytes. The unsigned 32-bit RTP timestamp at 90 kHz
					// becomes microseconds: 90000 gives 1000000.
					player.decode(Arrays.copyOf(frame, size), (ByteBuffer.wrap(b).getInt(4) & 0xffffffffL) * 1000 / 90);
				}
				// Reset on every marker, whether the frame was dropped or not, so the next frame
				// starts clean.
				size = 0;
				broken = false;
			}
		}
	}

	// One packet's payload b[off, off + len) onto the frame; throws on a malformed one
	abstract void depacketize(byte[] b, int off, int len);

	final void append(byte[] b, int off, int len) {
		if (size + len > frame.length) {
			// Grows to at least double: 65000 bytes plus 1400 on a 65536-byte array gives 131072.
			frame = Arrays.copyOf(frame, Math.max(2 * frame.length, size + len));
		}
		System.arraycopy(b, off, frame, size, len);
		size += len;
	}
}
