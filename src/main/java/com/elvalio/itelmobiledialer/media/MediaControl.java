/*
 * Runs one call's audio on two threads started by start. The send thread records 160-sample
 * frames, encodes each to mu-law and sends it as an RTP packet to remote. The receive thread reads
 * packets from the same socket, drops those that are not PCMU or arrive late, then decodes and
 * plays them. The static mute, soundOff and gain fields are set from the UI and read by both
 * threads, hence volatile. start must come before stop, and stop waits for both threads before
 * resetting those statics.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Random;

// The RTP audio of one call: PCMU (G.711 mu-law), 8 kHz, 20 ms packets; AudioRecord in, AudioTrack out
public class MediaControl
{
	/**
	 * 160 samples at 8000 Hz make 20 ms of audio, which is also the RTP timestamp step per packet.
	 */
	private static final int SAMPLES = 160;

	// packets received in this call
	public static volatile int packetCount;
	static volatile boolean mute;
	static volatile boolean soundOff;
	static volatile float inGain = 1;
	static volatile float outGain = 1;

	private final DatagramSocket socket;
	private final InetSocketAddress remote;
	private volatile boolean running;
	private Thread sender;
	private Thread receiver;

	public MediaControl(DatagramSocket socket, InetSocketAddress remote)
	{
		this.socket = socket;
		this.remote = remote;
	}

	public static void setMute(boolean on)
	{
		mute = on;
	}

	public static void setSoundOn(boolean on)
	{
		soundOff = !on;
	}

	// Levels 1 to 5 of the call screen's gain bars: 1 plays as is, each level adds half
	public static void setInGain(int level)
	{
		// Float division: level 3 gives 2.0 and level 5 gives 3.0, and the formula still applies
		// outside 1 to 5, so 0 gives 0.5.
		inGain = 1 + (level - 1) / 2f;
	}

	public static void setOutGain(int level)
	{
		outGain = 1 + (level - 1) / 2f;
	}

	public void start()
	{
		// Set before the threads start, so neither loop exits on its first check.
		running = true;
		MediaState.status = MediaState.RUNNING;
		sender = new Thread(this::send, "rtp-send");
		receiver = new Thread(this::receive, "rtp-receive");
		sender.start();
		receiver.start();
	}

	// Ends both threads; mute, sound and gains go back to their defaults for the next call
	public void stop()
	{
		running = false;
		try
		{
			// The receive loop wakes at least every 100 ms from its socket timeout, and after a
			// one-second wait stop goes on whether or not a thread has ended.
			sender.join(1000);
			receiver.join(1000);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		MediaState.status = MediaState.IDLE;
		mute = soundOff = false;
		inGain = outGain = 1;
	}

	private void send()
	{
		// At least 1280 bytes, which is 80 ms of 16-bit mono audio.
		int size = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 8 * SAMPLES);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		short[] pcm = new short[SAMPLES];
		byte[] packet = new byte[12 + SAMPLES];
		// RTP version 2 with no padding, extension or CSRCs; byte 1 stays 0, which is payload type
		// 0 (PCMU) with the marker clear.
		packet[0] = (byte)0x80;
		// A fresh random SSRC for each send thread, written big-endian into bytes 8 to 11.
		int ssrc = new Random().nextInt();
		for (int i = 0; i < 4; i++)
			packet[8 + i] = (byte)(ssrc >> (24 - 8 * i));
		record.startRecording();
		long next = System.nanoTime();
		try
		{
			// time advances by SAMPLES on every loop, even when nothing is sent, so a muted
			// stretch shows as a timestamp jump while seq stays contiguous.
			for (int seq = 0, time = 0; running; time += SAMPLES)
			{
				int n = record.read(pcm, 0, SAMPLES);
				if (n > 0 && !mute)
				{
					packet[2] = (byte)(seq >> 8);
					// The byte casts keep only the low 16 bits, so seq wraps at 65536 as RTP
					// sequence numbers do.
					packet[3] = (byte)seq++;
					for (int i = 0; i < 4; i++)
						packet[4 + i] = (byte)(time >> (24 - 8 * i));
					for (int i = 0; i < n; i++)
						packet[12 + i] = linearToUlaw(scale(pcm[i], outGain));
					// Only n payload bytes follow the header, so a short read gives a short
					// packet.
					socket.send(new DatagramPacket(packet, 12 + n, remote));
				}
				// AudioRecord.read blocks for 20 ms on a phone; this keeps the pace where it does not
				next += 20_000_000L;
				// If a loop ran late, the wait is zero or negative and no sleep happens, so the
				// pace catches up; for example, with next at 40 ms and the clock at 45 ms, it does
				// not sleep.
				long wait = (next - System.nanoTime()) / 1_000_000L;
				if (wait > 0)
					Thread.sleep(wait);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the call's socket was closed
		}
		record.stop();
		record.release();
	}

	private void receive()
	{
		int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 8 * SAMPLES);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		track.play();
		byte[] buf = new byte[1500];
		// Each mu-law byte decodes to two PCM bytes, so out is twice the packet buffer.
		byte[] out = new byte[2 * buf.length];
		int expected = -1;
		try
		{
			// The 100 ms timeout lets the loop recheck running instead of blocking on receive.
			socket.setSoTimeout(100);
			while (running)
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try
				{
					socket.receive(p);
				}
				catch (SocketTimeoutException e)
				{
					continue;
				}
				// The header is 12 bytes plus 4 per CSRC, and the CSRC count is the low 4 bits of
				// byte 0.
				int start = 12 + 4 * (buf[0] & 0x0f);
				// Drops packets with no payload and any payload type other than 0, and the mask
				// ignores the marker bit.
				if (p.getLength() <= start || (buf[1] & 0x7f) != 0)
					continue;
				int seq = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
				// Distance from the expected number modulo 65536, 0 for the first packet: expected
				// 10 with seq 13 gives 3, expected 65535 with seq 0 gives 1, and expected 10 with
				// seq 9 gives 65535, which the next test drops.
				int gap = expected < 0 ? 0 : (seq - expected) & 0xffff;
				if (gap >= 0x8000)
					continue; // late or repeated
				// Updated before the soundOff check, so order tracking and counting go on while
				// sound is off.
				expected = (seq + 1) & 0xffff;
				NetworkStats.countPacket(gap);
				packetCount++;
				if (soundOff)
					continue;
				int k = 0;
				for (int i = start; i < p.getLength(); i++)
				{
					short s = scale(ulawToLinear(buf[i]), inGain);
					// Low byte first, matching the little-endian 16-bit PCM the track was opened
					// with.
					out[k++] = (byte)s;
					out[k++] = (byte)(s >> 8);
				}
				track.write(out, 0, k);
			}
		}
		catch (IOException e)
		{
			// the call's socket was closed
		}
		track.stop();
		track.release();
	}

	private static short scale(int sample, float gain)
	{
		// Rounds, then clamps to the 16-bit range: 30000 at gain 1.5 gives 45000, stored as 32767.
		return (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * gain)));
	}

	static byte linearToUlaw(int pcm)
	{
		// Moves the sign of the 16-bit sample into bit 7 of the code.
		int sign = (pcm >> 8) & 0x80;
		if (sign != 0)
			pcm = -pcm;
		// Clipping to 32635 keeps the value plus the 0x84 bias at most 32767, within 15 bits.
		pcm = Math.min(pcm, 32635) + 0x84;
		int exponent = 7;
		// Finds the highest set bit from bit 14 down to bit 7, and exponent is its distance above
		// bit 7, so 0 when the top set bit is bit 7.
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		// Takes the four bits after the leading one as the mantissa, then inverts all bits as
		// mu-law sends them; for example, pcm 0 becomes 132, exponent 0 and mantissa 0, giving
		// 0xFF.
		return (byte)~(sign | (exponent << 4) | ((pcm >> (exponent + 3)) & 0x0f));
	}

	static int ulawToLinear(byte b)
	{
		// Undoes the inversion; bits 4 to 6 hold the exponent and bits 0 to 3 the mantissa.
		int u = ~b & 0xff;
		int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
		// Removes the bias and applies the sign: 0xFF gives u 0 and t 132, so the result is 0.
		return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
	}
}
