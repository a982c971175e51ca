/*
 * Runs whole video calls through the app's screens against a SIP peer on loopback that plays 1002,
 * with a UDP socket as 1002's video port and Robolectric shadows for the cameras and codecs. setUp
 * registers the cameras and codecs, starts the server and the dialer, and waits for registration.
 * Each test then starts or receives a call and lets answer and videoScreen open the video screen.
 * It then checks what reaches the peer's sockets or the lists the codec callbacks fill. Those
 * callbacks also read the failure flags, so a test steers the codecs mid-call through these
 * fields.
 */
package com.elvalio.itelmobiledialer.video;

import static com.elvalio.itelmobiledialer.signalling.SipPeer.await;
import static com.elvalio.itelmobiledialer.signalling.SipPeer.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.phonebook.ShowDetailsActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipPeer;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.video.player.SecondaryVideoPlayer;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ContactsProvider;

// The video call as a user makes it: the SIP stand-in on loopback, 1002 answering in plain SIP and RTP from
// the test, and the phone's cameras (back 0, front 1) and codecs registered with Robolectric's shadows
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
	/**
	 * Bytes in one 320x240 frame of 4:2:0 samples: 76800 of luma plus half that (38400) of chroma,
	 * 115200 in all. It sizes the codecs' input and the camera frames.
	 */
	static final int FRAME = 320 * 240 * 3 / 2;
	/**
	 * Parameter sets the encoder callback emits. Their first bytes, 0x67 and 0x68, are the H.264
	 * NAL headers for SPS and PPS, which the packet checks look for.
	 */
	static final byte[] SPS = {0x67, 0x42, 0x00, 0x1e}, PPS = {0x68, (byte) 0xce, 0x38, (byte) 0x80};

	/**
	 * The far end, 1002, speaking SIP to the phone.
	 */
	SipPeer peer;
	/**
	 * 1002's RTP video port: packets the phone sends land here, and rtp sends from here to the
	 * phone.
	 */
	DatagramSocket video;
	Application app;
	// frames the encoder took, and frames each decoder (primary, software) was given
	final List<byte[]> encoded = new CopyOnWriteArrayList<>(), decoded = new CopyOnWriteArrayList<>(), softDecoded = new CopyOnWriteArrayList<>();
	/**
	 * Set during a test to make the primary or the software decoder throw on its next input, which
	 * drives the switch between players and then the end of the call.
	 */
	volatile boolean decoderFails, softDecoderFails;

	/**
	 * Drains what remains of the buffer into a new array, moving its position up to its limit.
	 */
	static byte[] bytes(ByteBuffer b) {
		byte[] a = new byte[b.remaining()];
		b.get(a);
		return a;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Camera 0 faces back with orientation 90 and camera 1 faces front with 270; the rotation
		// checks in the tests rely on these two angles.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
		}
		// the encoder: SPS, PPS and an IDR slice holding the frame's first 3000 bytes
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, 4000, (in, out) -> {
			byte[] frame = bytes(in);
			encoded.add(frame);
			// The output is 4+4+4+4+5+3000 = 3021 bytes, within the 4000-byte output size. The IDR
			// NAL unit is its 0x65 header plus 3000 frame bytes, 3001 in all.
			out.put(new byte[] {0, 0, 0, 1}).put(SPS).put(new byte[] {0, 0, 0, 1}).put(PPS).put(new byte[] {0, 0, 0, 1, 0x65}).put(frame, 0, 3000);
		}));
		// Records each access unit the primary decoder is fed, or throws while decoderFails is
		// set.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> {
			if (decoderFails)
				throw new IllegalStateException("decoder failure");
			decoded.add(bytes(in));
		}));
		// Lists a software-only AVC decoder under this name with a 320x240 format, so a player
		// that picks codecs from the codec list can find it; its behaviour is registered just
		// below.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.decoder").setIsSoftwareOnly(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240)).setColorFormats(new int[] {21}).build()).build());
		ShadowMediaCodec.addDecoder("c2.android.avc.decoder", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> {
			if (softDecoderFails)
				throw new IllegalStateException("software decoder failure");
			softDecoded.add(bytes(in));
		}));
		// The server must be running before RootActivity is built, since the app registers with it
		// during setUp.
		SipPeer.startServer("alpha1001");
		peer = new SipPeer();
		video = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		peer.media = "m=video " + video.getLocalPort() + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
		// Setting up RootActivity starts the app, which registers over SIP; the await holds the
		// test until that is done.
		Robolectric.buildActivity(RootActivity.class).setup();
		await(() -> SIPProvider.registered);
	}

	@After
	public void tearDown() {
		SipPeer.stopAll(peer);
		video.close();
	}

	// The video screen the dialer opened, with both its surfaces created as the system does
	VideoCallFrameActivity videoScreen(String codec, String direction) {
		// One-slot array, because the lambda can only capture effectively final locals and must
		// still hand back the intent it found.
		Intent[] started = new Intent[1];
		await(() -> {
			// Each poll takes the next started activity off Robolectric's queue, so intents for
			// other screens are passed over until the video screen's shows up.
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null && i.getComponent().getClassName().equals(VideoCallFrameActivity.class.getName()))
				started[0] = i;
			return started[0] != null;
		});
		// The extras the screen is opened with: codec name, dialled number and call direction.
		assertEquals(codec, started[0].getStringExtra("codec_type"));
		assertEquals("1002", started[0].getStringExtra("number"));
		assertEquals(direction, started[0].getStringExtra("from_dialer"));
		VideoCallFrameActivity a = Robolectric.buildActivity(VideoCallFrameActivity.class, started[0]).setup().get();
		// Shadow surfaces are not created on their own, so surfaceCreated is called on every
		// callback of the preview and of the player. The callbacks are copied first in case one
		// changes the holder's list while it runs.
		for (int id : new int[] {R.id.cameraPreview, R.id.videoPlayer}) {
			ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) a.findViewById(id)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback c : new ArrayList<>(h.getCallbacks()))
				c.surfaceCreated(h);
		}
		return a;
	}

	String invite;

	// A video call to 1002 from the dialer channel, answered with H.264
	VideoCallFrameActivity answered() throws Exception {
		// Asks the dialer to start a video call to 1002 through the same local broadcast channel
		// the GUI uses.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ITelMobileDialerGUI.ACTION).putExtra("startvideocall", "1002"));
		return answer();
	}

	VideoCallFrameActivity answer() throws Exception {
		// Runs the main looper's pending work so the request is handled and the INVITE goes out
		// before the peer waits for it. The 200 OK carries peer.media, which gives the phone
		// 1002's video port.
		shadowOf(Looper.getMainLooper()).idle();
		invite = peer.expect("INVITE sip:1002@");
		peer.reply(invite, "200 OK");
		return videoScreen("264", "outgoing");
	}

	// A camera frame (NV21, 320x240) whose bytes count up
	static byte[] cameraFrame(VideoCallFrameActivity a) {
		byte[] nv21 = new byte[FRAME];
		// i*7 wraps every 256 bytes but gives neighbouring pixels different values, so the
		// rotation checks can tell which source pixel came first. For example, nv21[319] holds
		// (byte) 2233, that is 185, or -71 as a signed byte.
		for (int i = 0; i < nv21.length; i++)
			nv21[i] = (byte) (i * 7);
		// Takes the camera the activity's controller opened from its private camera field and
		// hands it the frame as its preview callback would get it.
		Camera camera = ReflectionHelpers.getField(a.cameraController, "camera");
		shadowOf(camera).invokePreviewCallback(nv21);
		return nv21;
	}

	// The RTP packets that reach 1002's video port within the time
	List<byte[]> videoPackets(int millis) throws Exception {
		List<byte[]> packets = new ArrayList<>();
		// The timeout applies to each receive, so collecting ends after millis of silence, not
		// after millis in total. The 2000-byte buffer is reused, and each packet is copied out at
		// its own length.
		video.setSoTimeout(millis);
		byte[] b = new byte[2000];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				video.receive(p);
				packets.add(Arrays.copyOf(b, p.getLength()));
			}
		} catch (SocketTimeoutException e) {
			return packets;
		}
	}

	void rtp(int seq, boolean marker, byte... payload) throws Exception {
		// 12-byte RTP header: version 2 in byte 0, marker bit and payload type 96 in byte 1, and
		// only the low byte of the sequence number (so seq must stay below 256). Timestamp and
		// SSRC are left zero.
		byte[] p = new byte[12 + payload.length];
		p[0] = (byte) 0x80;
		p[1] = (byte) ((marker ? 0x80 : 0) | 96);
		p[3] = (byte) seq;
		System.arraycopy(payload, 0, p, 12, payload.length);
		// The destination is the phone's own video port, read from the m=video line of the INVITE
		// it sent.
		video.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), Integer.parseInt(find(invite, "m=video (\\d+)"))));
	}

	static void click(VideoCallFrameActivity a, int id) {
		a.findViewById(id).performClick();
		// Idling after the click lets the work the click posted to the main looper run before the
		// test checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void contactsVideoButtonStartsACallThatOpensTheVideoScreenAndSendsCameraFramesAsH264() throws Exception {
		// Registers the contacts provider under the contacts authority and adds Carl with the
		// single number 1002, so the details screen lists one number with its video button.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		long carl = ContactsProvider.addContact(app.getContentResolver(), "Carl", "1002");
		CallLogDatabase.getInstance(app).savePresence("1002", 1, null, null);
		ListView numbers = Robolectric.buildActivity(ShowDetailsActivity.class, new Intent(app, ShowDetailsActivity.class)
				.putExtra("name", "Carl").putExtra("_id", carl)).setup().get().findViewById(R.id.phoneno);
		// The list fills its row later, so the test waits for it before clicking its video button.
		await(() -> numbers.getChildCount() == 1);
		numbers.getChildAt(0).findViewById(R.id.video_call_button).performClick();
		VideoCallFrameActivity a = answer();
		assertEquals("Carl", ((TextView) a.findViewById(R.id.nametview)).getText().toString());
		// The phone's offer lists H.264 as 96 and H.263-1998 as 97 on one m=video line.
		assertTrue(invite, invite.contains("RTP/AVP 96 97\r\na=rtpmap:96 H264/90000\r\na=rtpmap:97 H263-1998/90000"));
		// The front camera, id 1, is the one opened when the call starts.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		byte[] nv21 = cameraFrame(a);
		List<byte[]> packets = videoPackets(500);
		// the front camera's frame turned upright (270 degrees): its first pixel is the top right one
		assertEquals(FRAME, encoded.get(0).length);
		assertEquals(nv21[319], encoded.get(0)[0]);
		// SPS and PPS, then the 3001-byte IDR NAL unit in three FU-A fragments, the last one with the marker
		assertEquals(5, packets.size());
		// For each packet, the expected first payload byte and then the second byte, or -1 for no
		// check. 0x7c is the FU-A indicator (NRI 3, type 28). The FU headers 0x85, 0x05 and 0x45
		// carry type 5 with the start bit, no bit and the end bit, splitting the 3000 bytes after
		// the NAL header.
		int[][] expected = {{0x67, -1}, {0x68, -1}, {0x7c, 0x85}, {0x7c, 0x05}, {0x7c, 0x45}};
		for (int i = 0; i < 5; i++) {
			byte[] p = packets.get(i);
			// Only the fifth and last packet has the marker bit 0x80 beside payload type 96.
			assertEquals(i == 4 ? 0x80 | 96 : 96, p[1] & 0xff);
			assertEquals(expected[i][0], p[12] & 0xff);
			if (expected[i][1] >= 0)
				assertEquals(expected[i][1], p[13] & 0xff);
		}
		// Byte 14 follows the 12-byte RTP header and the two FU bytes. It is therefore the first
		// slice byte, which the encoder callback copied from the first byte of the turned frame.
		assertEquals(nv21[319], packets.get(2)[14]);
	}

	@Test
	public void incomingVideoOfferIsAnsweredWithTheFirstCodecThisSideHas() throws Exception {
		// 1002 offers VP8 as 98 first and H.263-1998 as 100. The phone passes over VP8, answers
		// with 100 alone and keeps 1002's number for it.
		peer.media = "m=video " + video.getLocalPort() + " RTP/AVP 98 100\r\na=rtpmap:98 VP8/90000\r\na=rtpmap:100 H263-1998/90000\r\n";
		peer.invite("vin");
		// The phone rings (180) before the test accepts through the dialer broadcast; idling
		// delivers the accept so the 200 OK goes out.
		peer.expect("SIP/2.0 180");
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ITelMobileDialerGUI.ACTION).putExtra("from_call", "accept"));
		shadowOf(Looper.getMainLooper()).idle();
		String ok = peer.expect("SIP/2.0 200");
		assertTrue(ok, ok.matches("(?s).*m=video \\d+ RTP/AVP 100\r\na=rtpmap:100 H263-1998/90000\r\n"));
		// 2631998 is the codec name the screen gets for H.263-1998, opened as an incoming call.
		videoScreen("2631998", "incoming");
		assertEquals(100, SIPProvider.videoPayloadType);
	}

	@Test
	public void otherPartysVideoIsReassembledForTheDecoderAndDecoderFailuresSwitchPlayersThenEndTheCall() throws Exception {
		VideoCallFrameActivity a = answered();
		byte[] idr = new byte[2000];
		idr[0] = 0x65;
		// STAP-A: header 24, then each parameter set after its 2-byte length, 1+2+4+2+4 = 13
		// bytes.
		rtp(0, false, ByteBuffer.allocate(13).put((byte) 24).putShort((short) 4).put(SPS).putShort((short) 4).put(PPS).array());
		// FU-A start fragment (0x85) with IDR bytes 1 to 999; the end fragment below carries bytes
		// 1000 to 1999 and the marker. The NAL header is not sent; it is rebuilt as (0x7c & 0xe0)
		// | (0x85 & 0x1f) = 0x65.
		rtp(1, false, ByteBuffer.allocate(1001).put((byte) 0x7c).put((byte) 0x85).put(idr, 1, 999).array());
		rtp(2, true, ByteBuffer.allocate(1002).put((byte) 0x7c).put((byte) 0x45).put(idr, 1000, 1000).array());
		await(() -> decoded.size() == 1);
		// The decoder gets one access unit, each NAL unit after a 00 00 00 01 start code: 3*4 + 4
		// + 4 + 2000 = 2020 bytes.
		ByteBuffer frame = ByteBuffer.allocate(2020).putInt(1).put(SPS).putInt(1).put(PPS).putInt(1).put(idr);
		assertArrayEquals(frame.array(), decoded.get(0));

		decoderFails = true;
		// A single-NAL slice (0x41) sent while the primary decoder throws; the screen then swaps
		// in the software player.
		rtp(3, true, (byte) 0x41, (byte) 1);
		await(() -> a.videoPlayer instanceof SecondaryVideoPlayer);
		rtp(4, true, (byte) 0x41, (byte) 2);
		await(() -> softDecoded.size() == 1);
		// Only the frame sent after the switch reaches the software decoder; the frame that failed
		// is not given to it again.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x41, 2}, softDecoded.get(0));
		// the second player failing too ends the call
		softDecoderFails = true;
		rtp(5, true, (byte) 0x41, (byte) 3);
		await(a::isFinishing);
		peer.expect("BYE ");
	}

	// a 480x600 screen is taller than wide by less than a 4:3 frame: the video takes the full height
	@Test
	@Config(qualifiers = "w480dp-h600dp")
	public void videoSurfaceFitsTheScreen() throws Exception {
		android.view.ViewGroup.LayoutParams lp = answered().findViewById(R.id.videoPlayer).getLayoutParams();
		// The height takes all 600 and the width is 600 * 3 / 4 = 450, inside the 480 available.
		assertEquals(600, lp.height);
		assertEquals(450, lp.width);
	}

	@Test
	public void otherPartysByeClosesTheVideoScreen() throws Exception {
		VideoCallFrameActivity a = answered();
		// 1002 hangs up using the Call-ID from the INVITE, and the phone replies 200 OK.
		peer.request("BYE", find(invite, "Call-ID: (\\S+)"));
		peer.expect("SIP/2.0 200");
		await(a::isFinishing);
		// After the hang-up the call state returns to READY and the video RTP socket field is
		// cleared.
		assertEquals(CallState.READY, SIPProvider.callState);
		assertEquals(null, SIPProvider.videoCallRtpSocket);
	}

	@Test
	public void speakerMuteHoldKeypadCameraSwitchAndEnd() throws Exception {
		VideoCallFrameActivity a = answered();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Video calls start on the speaker; the button turns it off.
		assertTrue(audio.isSpeakerphoneOn());
		click(a, R.id.speaker_button);
		assertFalse(audio.isSpeakerphoneOn());

		// Before mute, audio RTP keeps arriving at the peer: more than 3 packets in 300 ms.
		assertTrue(peer.receiveRtp(300) > 3);
		click(a, R.id.mute_button);
		// Drains packets sent before the mute took hold, so the next count sees only what comes
		// after.
		peer.receiveRtp(100);
		assertEquals(0, peer.receiveRtp(300));

		click(a, R.id.hold_button);
		cameraFrame(a);
		// On hold a camera frame sends nothing. After resuming, one frame sends the usual five
		// packets: SPS, PPS and three FU-A fragments.
		assertEquals(0, videoPackets(300).size());
		click(a, R.id.hold_button);
		cameraFrame(a);
		assertEquals(5, videoPackets(500).size());

		ImageView handle = a.findViewById(R.id.handle);
		// The keypad button opens the DTMF pad, showing its keys and the close handle; a second
		// press shows the open handle again.
		click(a, R.id.keypad_button);
		assertEquals(View.VISIBLE, a.findViewById(R.id.cp_one).getVisibility());
		assertEquals(R.drawable.ic_callframe_dtmfpad_close, shadowOf(handle.getDrawable()).getCreatedFromResId());
		click(a, R.id.keypad_button);
		assertEquals(R.drawable.ic_callframe_dtmfpad_open, shadowOf(handle.getDrawable()).getCreatedFromResId());

		// the back camera's frames are turned by 90 degrees: the first pixel is the bottom left one
		click(a, R.id.cameraSwitchButton);
		// Switching opens camera 0, the back one.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		byte[] nv21 = cameraFrame(a);
		await(() -> encoded.size() == 2);
		// nv21[239 * 320] is the first pixel of row 239, the last of 240 rows, which a 90-degree
		// turn moves to the front of the encoded frame.
		assertEquals(nv21[239 * 320], encoded.get(1)[0]);

		click(a, R.id.endcall_button);
		// The end button sends BYE, and the peer answers 200 OK.
		peer.reply(peer.expect("BYE "), "200 OK");
		// Lets 300 ms of main-looper time pass before checking that the screen is finishing; the
		// return to READY is awaited separately.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(a.isFinishing());
		await(() -> SIPProvider.callState == CallState.READY);
	}

	static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now; x and y are relative to the view, and metaState
		// is 0.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void previewDragsAndResizesAndControlsHideAndShowOnTap() throws Exception {
		VideoCallFrameActivity a = answered();
		SurfaceView preview = a.findViewById(R.id.cameraPreview);
		float x = preview.getX(), y = preview.getY();
		// A drag of (50, 80) from down to up moves the preview by the same amount.
		touch(preview, MotionEvent.ACTION_DOWN, 10, 10);
		touch(preview, MotionEvent.ACTION_MOVE, 60, 90);
		touch(preview, MotionEvent.ACTION_UP, 60, 90);
		assertEquals(x + 50, preview.getX(), 0.1);
		assertEquals(y + 80, preview.getY(), 0.1);
		int width = preview.getLayoutParams().width;
		// A down and an up with no move between them counts as a tap, which toggles the preview
		// between its sizes: first SMALL and narrower, then back to the starting width.
		touch(preview, MotionEvent.ACTION_DOWN, 60, 90);
		touch(preview, MotionEvent.ACTION_UP, 60, 90);
		assertEquals("SMALL", a.previewSize);
		assertTrue(preview.getLayoutParams().width < width);
		touch(preview, MotionEvent.ACTION_DOWN, 60, 90);
		touch(preview, MotionEvent.ACTION_UP, 60, 90);
		assertEquals(width, preview.getLayoutParams().width);

		// the 5 s hide fires: controls slide out; a tap brings them back and arms the next hide
		a.hideTask.run();
		// Running the hide task directly takes the place of its timer; one second of looper time
		// lets the slide-out finish before visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, a.controlsLayout.getVisibility());
		assertEquals(View.INVISIBLE, a.durationLayout.getVisibility());
		long now = SystemClock.uptimeMillis();
		// A touch on the screen shows the controls again.
		a.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals(View.VISIBLE, a.controlsLayout.getVisibility());
		java.util.TimerTask first = a.hideTask;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The touch also schedules a new hide task, so hideTask is a different object; running
		// that one hides the controls once more.
		assertTrue(a.hideTask != first);
		a.hideTask.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, a.controlsLayout.getVisibility());
	}
}
