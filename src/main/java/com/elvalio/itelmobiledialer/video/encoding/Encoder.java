/*
 * Encodes camera frames with a MediaCodec and sends the output as RTP. encode runs on the caller's
 * thread and only queues frames. start launches a drain thread that takes output buffers, converts
 * their timestamps to the 90 kHz clock and hands them to the subclass's packetize. packetize
 * writes payloads into the shared packet array and calls send, which adds the 12-byte header. The
 * calls go setStartTimeUs, start, any number of encode, stop, release; packet is touched only from
 * the drain thread.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * A MediaCodec video encoder fed with the camera's frames (NV12, turned upright). Its access units leave
 * as RTP packets (90 kHz clock, the negotiated payload type) on the call's video socket, packetized by
 * the subclass for its codec.
 */
public abstract class Encoder {
	/**
	 * Payload bytes per packet; with the 12-byte header a packet is at most 1412 bytes.
	 */
	static final int MTU = 1400;

	final byte[] packet = new byte[12 + MTU];
	private final MediaCodec codec;
	private final MediaFormat format;
	/**
	 * Fixed for the encoder's whole life, so every packet names one stream source.
	 */
	private final int ssrc = new Random().nextInt();
	private int sequence;
	private long startTimeUs;
	private volatile boolean running;
	private Thread drain;

	// The camera frame is turned to portrait, so the encoded picture is height x width
	Encoder(String mime, int width, int height) throws IOException {
		codec = MediaCodec.createEncoderByType(mime);
		// Width and height are swapped: a 320x240 camera frame gives a 240x320 encoder format.
		format = MediaFormat.createVideoFormat(mime, height, width);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		// Three bits per pixel per second, for example 320 x 240 x 3 = 230400 bit/s.
		format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 3);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
	}

	// The time base of the frames' timestamps, in microseconds of System.nanoTime
	public void setStartTimeUs(long startTimeUs) {
		this.startTimeUs = startTimeUs;
	}

	public void start() {
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
		running = true;
		drain = new Thread(this::drain, "video-encode");
		drain.start();
	}

	public void stop() {
		running = false;
		try {
			// The drain loop sees running go false within one 10 ms dequeue wait, so the join
			// normally ends well before its 1 s limit and the codec is not stopped under it.
			drain.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		codec.stop();
	}

	public void release() {
		codec.release();
	}

	// One camera frame; none is taken while the call is on hold, or while the encoder has no free buffer
	public void encode(byte[] frame) {
		if (!running || VideoCallFrameActivity.isOnHold) {
			return;
		}
		// Waits up to 10 ms; with no free input buffer the frame is dropped rather than held.
		int i = codec.dequeueInputBuffer(10000);
		if (i >= 0) {
			ByteBuffer b = codec.getInputBuffer(i);
			b.clear();
			b.put(frame);
			// The presentation time is microseconds since startTimeUs, the base the drain thread
			// turns into RTP time.
			codec.queueInputBuffer(i, 0, frame.length, System.nanoTime() / 1000 - startTimeUs, 0);
		}
	}

	private void drain() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		try {
			while (running) {
				int i = codec.dequeueOutputBuffer(info, 10000);
				if (i >= 0) {
					// The data is copied out so the output buffer can go back to the codec before
					// the slower network send.
					byte[] data = new byte[info.size];
					ByteBuffer b = codec.getOutputBuffer(i);
					b.position(info.offset);
					b.get(data);
					codec.releaseOutputBuffer(i, false);
					// 90 ticks per millisecond: 66667 µs becomes 6000.
					packetize(data, info.presentationTimeUs * 90 / 1000);
				}
			}
		} catch (IOException | RuntimeException e) {
			// the call's video socket was closed, or the encoder stopped
		}
	}

	// One output buffer of the encoder, its RTP timestamp
	abstract void packetize(byte[] data, long timestamp) throws IOException;

	// packet[12 .. 12 + length) as one RTP packet
	final void send(int length, boolean marker, long timestamp) throws IOException {
		// Version 2, no padding, no extension, no CSRC entries.
		packet[0] = (byte) 0x80;
		packet[1] = (byte) ((marker ? 0x80 : 0) | SIPProvider.videoPayloadType);
		packet[2] = (byte) (sequence >> 8);
		// Only the low 16 bits go out, so the sequence number wraps from 65535 to 0.
		packet[3] = (byte) sequence++;
		for (int i = 0; i < 4; i++) {
			// Timestamp and SSRC are written big-endian; the timestamp keeps only its low 32 bits.
			packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
		}
		SIPProvider.videoCallRtpSocket.send(new DatagramPacket(packet, 12 + length));
	}
}
