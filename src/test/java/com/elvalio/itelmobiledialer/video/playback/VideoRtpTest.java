/*
 * Checks the video packet rules beneath the call screens: H.264 fragmentation and STAP-A, H.263+
 * and RFC 2190 payload headers, sequence gaps, and the turning of camera frames. Encoders send on
 * a loopback socket placed in SIPProvider.videoCallRtpSocket and connected to receiver, so packets
 * can collect what each encoded frame produced. Playback controllers get RTP packets either
 * directly through depacketize or, in the gap test, sent back from receiver to that socket. The
 * shadow encoders emit whatever the output field holds, so each test chooses the encoded bytes.
 */
package com.elvalio.itelmobiledialer.video.playback;

import static com.elvalio.itelmobiledialer.signalling.SipPeer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvalio.itelmobiledialer.media.NetworkStats;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H263PlusEncoder;
import com.elvalio.itelmobiledialer.video.encoding.H264Encoder;
import com.elvalio.itelmobiledialer.video.player.PrimaryVideoPlayer;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The rules under the video jobs: RFC 6184, 4629 and 2190 payloads, sequence gaps, the camera frame's turn
@RunWith(RobolectricTestRunner.class)
public class VideoRtpTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	/**
	 * sender is the app's video socket; receiver plays the other end of the call.
	 */
	DatagramSocket receiver, sender;
	// what the phone's encoder gives for the next frame
	volatile byte[] output;
	final List<byte[]> decoded = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		receiver = new DatagramSocket(0, LOOPBACK);
		receiver.setSoTimeout(300);
		// The encoders send on SIPProvider's video socket, so pointing it at a socket connected to
		// receiver routes every packet there. The 300 ms timeout ends each collection.
		SIPProvider.videoCallRtpSocket = sender = new DatagramSocket(0, LOOPBACK);
		sender.connect(LOOPBACK, receiver.getLocalPort());
		SIPProvider.videoPayloadType = 96;
		for (String mime : new String[] {"video/avc", "video/3gpp"})
			ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(16, 8000, (in, out) -> out.put(output)));
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(8000, 8000, (in, out) -> {
			byte[] b = new byte[in.remaining()];
			in.get(b);
			decoded.add(b);
		}));
	}

	@After
	public void tearDown() {
		receiver.close();
		sender.close();
		SIPProvider.videoCallRtpSocket = null;
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	// A NAL unit: its header, then n counting bytes
	static byte[] nal(int header, int n) {
		byte[] b = new byte[n + 1];
		b[0] = (byte) header;
		for (int i = 1; i <= n; i++)
			b[i] = (byte) i;
		return b;
	}

	/**
	 * Joins NAL units in Annex B form, each after a 4-byte 00 00 00 01 start code written by
	 * putInt(1); the result is cut to the bytes written.
	 */
	static byte[] annexB(byte[]... units) {
		ByteBuffer b = ByteBuffer.allocate(10000);
		for (byte[] u : units)
			b.putInt(1).put(u);
		return Arrays.copyOf(b.array(), b.position());
	}

	// The RTP packets that the encoder sends for each of its outputs, one camera frame each
	List<List<byte[]>> packets(Encoder encoder, byte[]... outputs) throws Exception {
		List<List<byte[]>> all = new ArrayList<>();
		// Each output is collected until 300 ms pass with no packet, so the packets of one frame
		// are not mixed with the next.
		encoder.start();
		for (byte[] o : outputs) {
			output = o;
			encoder.encode(new byte[16]);
			List<byte[]> packets = new ArrayList<>();
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
					receiver.receive(p);
					packets.add(Arrays.copyOf(p.getData(), p.getLength()));
				}
			} catch (java.net.SocketTimeoutException e) {
				all.add(packets);
			}
		}
		encoder.stop();
		encoder.release();
		return all;
	}

	// The frame that the controller rebuilds from the packets
	static byte[] reassemble(PlaybackController c, List<byte[]> packets) {
		// Skips each packet's 12-byte RTP header. The controller adds to frame and size across
		// calls, so each reassembled frame needs a fresh controller.
		for (byte[] p : packets)
			c.depacketize(p, 12, p.length - 12);
		return Arrays.copyOf(c.frame, c.size);
	}

	@Test
	public void h264FuAFragmentationAndReassemblyWithParameterSetsBeforeEachIdr() throws Exception {
		byte[] sps = nal(0x67, 3), pps = nal(0x68, 3), idr = nal(0x65, 3000), slice = nal(0x41, 20);
		List<List<byte[]>> sent = packets(new H264Encoder(320, 240, RuntimeEnvironment.getApplication()),
				annexB(sps, pps), annexB(idr), annexB(slice));
		// the parameter sets alone send nothing; they go before the IDR picture, which is fragmented
		assertEquals(0, sent.get(0).size());
		List<byte[]> frame = sent.get(1);
		// SPS and PPS go as one packet each, then the IDR as FU-A fragments. With at most 1400 - 2
		// = 1398 data bytes per fragment, two fragments hold 2796, less than the 3000 after the
		// NAL header, so three are needed.
		assertEquals(2 + 3, frame.size());
		for (int i = 0; i < frame.size(); i++) {
			assertTrue(frame.get(i).length <= 12 + 1400);
			// Only the last packet of the frame has the marker bit.
			assertEquals(i == frame.size() - 1, (frame.get(i)[1] & 0x80) != 0);
		}
		assertArrayEquals(annexB(sps, pps, idr), reassemble(new H264PlaybackController(null), frame));
		// a slice that fits is one packet, with the marker and without parameter sets
		assertEquals(1, sent.get(2).size());
		assertArrayEquals(annexB(slice), reassemble(new H264PlaybackController(null), sent.get(2)));
	}

	@Test
	public void h264StapAAndMalformedPackets() {
		byte[] a = nal(0x67, 2), b = nal(0x68, 1);
		// The STAP-A header 0x78 is NRI 3 with type 24, and the units follow their 2-byte sizes, 3
		// and 2. position(12) leaves a zero RTP header, which reassemble skips.
		byte[] stap = ByteBuffer.allocate(12 + 1 + 2 + 3 + 2 + 2).position(12).put((byte) 0x78).putShort((short) 3).put(a).putShort((short) 2).put(b).array();
		assertArrayEquals(annexB(a, b), reassemble(new H264PlaybackController(null), Arrays.asList(stap)));
		// a unit running past the packet's end; a middle FU-A fragment without its start
		for (byte[] bad : new byte[][] {bytes(0x78, 0, 9, 0x67, 1), bytes(0x7c, 0x05, 1, 2)}) {
			try {
				new H264PlaybackController(null).depacketize(bad, 0, bad.length);
				fail("accepted " + Arrays.toString(bad));
			} catch (RuntimeException e) {
				// dropped as malformed
			}
		}
	}

	@Test
	public void h263PlusPayloadHeaders() throws Exception {
		// 2001 bytes starting 00 00 80: a picture start code, whose two leading zero bytes the
		// sender may leave out.
		byte[] picture = nal(0, 2000);
		picture[1] = 0;
		picture[2] = (byte) 0x80;
		List<byte[]> sent = packets(new H263PlusEncoder(320, 240, RuntimeEnvironment.getApplication()), picture).get(0);
		// the first packet has P set and leaves out the start code's two zero bytes
		assertEquals(2, sent.size());
		// The first payload header is 0x04 0x00 with P set, followed by the picture's third byte,
		// 0x80; the second packet's header is 00 00, without P.
		assertArrayEquals(bytes(0x04, 0, 0x80), Arrays.copyOfRange(sent.get(0), 12, 15));
		assertArrayEquals(bytes(0, 0), Arrays.copyOfRange(sent.get(1), 12, 14));
		assertEquals(0x80, sent.get(1)[1] & 0x80);
		assertEquals(0, sent.get(0)[1] & 0x80);
		assertArrayEquals(picture, reassemble(new H263PlusPlaybackController(null), sent));
		// V adds a VRC byte and PLEN an extra picture header, both skipped
		byte[] p = bytes(0x06, 2 << 3, 9, 8, 8, 0x80, 0x11);
		H263PlusPlaybackController c = new H263PlusPlaybackController(null);
		c.depacketize(p, 0, p.length);
		assertArrayEquals(bytes(0, 0, 0x80, 0x11), Arrays.copyOf(c.frame, c.size));
	}

	@Test
	public void rfc2190ModesAndBytesSplitBetweenPackets() {
		H263PlaybackController c = new H263PlaybackController(null);
		// mode A (4-byte header), its last 3 bits belong to the next packet
		byte[] a = bytes(0x03, 0, 0, 0, 0, 0, 0x80, 0x85);
		// mode B (8 bytes) starting 5 bits into its first byte; mode C (12 bytes)
		byte[] b = bytes(0x80 | 5 << 3, 0, 0, 0, 0, 0, 0, 0, 0xf2, 0x12);
		byte[] m = bytes(0xc0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x34);
		for (byte[] p : new byte[][] {a, b, m})
			c.depacketize(p, 0, p.length);
		// Mode A's 0x03 gives EBIT 3, so only the top five bits of 0x85 (10000) are kept. Mode B's
		// SBIT 5 drops the top five bits of 0xf2 and keeps 010, completing 10000010 = 0x82. Mode
		// C's header, flagged by 0xc0, is 12 bytes, leaving 0x34.
		assertArrayEquals(bytes(0, 0, 0x80, 0x82, 0x12, 0x34), Arrays.copyOf(c.frame, c.size));
	}

	void rtp(int seq, boolean marker, byte... payload) throws Exception {
		// The same 12-byte header as in the other test, but with the full 16-bit sequence number.
		byte[] p = ByteBuffer.allocate(12 + payload.length).put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | 96))
				.putShort((short) seq).position(12).put(payload).array();
		// Sent from receiver to the sender socket, which the controller reads as the video RTP
		// socket.
		receiver.send(new DatagramPacket(p, p.length, LOOPBACK, sender.getLocalPort()));
	}

	@Test
	public void sequenceGapsAreCountedAndAFrameWithAGapIsDropped() throws Exception {
		PrimaryVideoPlayer player = new PrimaryVideoPlayer(264, RuntimeEnvironment.getApplication());
		player.setFrameSize(320, 240);
		PlaybackController c = new H264PlaybackController(player);
		NetworkStats.resetMissingPackets();
		NetworkStats.resetReceivedPackets();
		c.start();
		// 10 is a whole frame. 11 starts an FU-A frame (0x81: start bit, type 1) whose end, 13,
		// arrives before 12, so that frame has a gap and is dropped. 14 is whole again, so only
		// frames 10 and 14 reach the decoder.
		rtp(10, true, (byte) 0x41, (byte) 1);
		rtp(11, false, (byte) 0x7c, (byte) 0x81, (byte) 2);
		rtp(13, true, (byte) 0x7c, (byte) 0x41, (byte) 3);
		rtp(12, false, (byte) 0x7c, (byte) 0x01, (byte) 4);
		rtp(14, true, (byte) 0x41, (byte) 5);
		await(() -> decoded.size() == 2);
		c.stopPlayback();
		assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 1), decoded.get(0));
		assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 5), decoded.get(1));
		// Five packets are sent, but four are counted as received and one as missing.
		assertEquals(4, NetworkStats.getReceivedPackets());
		assertEquals(1, NetworkStats.getMissingPackets());
	}

	@Test
	public void cameraFramesBecomeUprightNv12() {
		// a 4x2 NV21 frame: Y 0..7, then V,U pairs (10,20) (11,21); the encoder takes 2x4
		byte[] nv21 = bytes(0, 1, 2, 3, 4, 5, 6, 7, 10, 20, 11, 21);
		ColorFormatAndRotationHandler.setFrameDimensions(2, 4);
		// At 90 degrees each output row is an input column read upwards, so row 0 is 4 then 0, and
		// each chroma pair is swapped from V,U to U,V. At 270 the columns are taken from the right
		// and read downwards (3 then 7), and the chroma pairs also come in reverse order.
		assertArrayEquals(bytes(4, 0, 5, 1, 6, 2, 7, 3, 20, 10, 21, 11), ColorFormatAndRotationHandler.convert(nv21, 90));
		assertArrayEquals(bytes(3, 7, 2, 6, 1, 5, 0, 4, 21, 11, 20, 10), ColorFormatAndRotationHandler.convert(nv21, 270));
	}
}
