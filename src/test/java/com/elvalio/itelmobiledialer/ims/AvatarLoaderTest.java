/*
 * Checks how AvatarLoader names picture files, decodes and scales bitmaps, and uploads the user's
 * own picture, using the Robolectric app context. png writes a blank ARGB_8888 bitmap of the given
 * size as a PNG into the cache directory and returns its path, which feeds the decode and upload
 * tests. The upload test runs a local WebServer and polls for the "uploadComplete" local broadcast
 * while idling the main looper. It then compares the bytes the server serves back, and the stored
 * own picture, with the file that was sent.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class AvatarLoaderTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private String png(String name, int w, int h) throws Exception {
		File file = new File(context.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	@Test
	public void profileFilesAreOnePerNumberAndOneOwn() {
		// A null number gives the user's own picture file, and each number gets its own file in
		// the same directory; "sip:+1/555" and "555" must not share one.
		File own = AvatarLoader.getProfileImageFile(context, null);
		File number = AvatarLoader.getProfileImageFile(context, "sip:+1/555");
		assertEquals(number, AvatarLoader.getAvatarFile(context, "sip:+1/555"));
		assertNotEquals(own, number);
		assertNotEquals(number, AvatarLoader.getProfileImageFile(context, "555"));
		assertEquals(own.getParentFile(), number.getParentFile());
	}

	@Test
	public void decodeSamplesByPowersOfTwoAndScaleKeepsNull() throws Exception {
		String path = png("big.png", 400, 200);
		// The sample size is the largest power of two that keeps the width at least as large as
		// asked: 400 wide asked for 100 uses 4 (100), while asked for 150 it uses 2 (200), since 4
		// would drop to 100.
		assertEquals(100, AvatarLoader.decodeFile(path, 100, 50).getWidth());
		assertEquals(200, AvatarLoader.decodeScaledBitmap(path, 150, 50).getWidth());
		// Zero bounds decode the file at full size.
		assertEquals(400, AvatarLoader.decodeFile(path, 0, 0).getWidth());
		// decodeBitmap takes the height first
		assertEquals(100, AvatarLoader.decodeBitmap(path, 50, 100).getWidth());
		// A missing file decodes to null rather than throwing, and scaleBitmap passes a null
		// bitmap through.
		assertNull(AvatarLoader.decodeFile(path + ".missing", 10, 10));
		assertNull(AvatarLoader.scaleBitmap(null, 10, 10));

		// A number's picture file wins over the contact photo, and comes scaled.
		Files.copy(new File(path).toPath(), AvatarLoader.getProfileImageFile(context, "555").toPath());
		Bitmap avatar = AvatarLoader.loadContactPhoto(context, "555", 30, 30);
		assertEquals(30, avatar.getWidth());
		assertEquals(30, avatar.getHeight());
	}

	@Test
	public void uploadReachesTheServerThenBecomesTheOwnPicture() throws Exception {
		WebServer server = new WebServer();
		try {
			String path = png("pick.png", 20, 10);
			// A one-element array so that the anonymous receiver can set the flag the loop reads.
			final boolean[] done = { false };
			LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					done[0] = true;
				}
			}, new IntentFilter("uploadComplete"));
			ImageView view = new ImageView(context);
			String base = "http://127.0.0.1:" + server.getPort() + "/avatars/";
			new AvatarLoader(context).uploadImage(base, view, "1001", "secret", path);
			// Polls at most 500 times 10 ms, about 5 seconds, idling the main looper each round so
			// that the broadcast and posted UI work can run.
			for (int i = 0; i < 500 && !done[0]; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(done[0]);
			byte[] sent = Files.readAllBytes(new File(path).toPath());
			// The server must serve back the uploaded bytes at base plus the number.
			try (InputStream in = new URL(base + "1001").openStream()) {
				assertArrayEquals(sent, in.readAllBytes());
			}
			assertArrayEquals(sent, Files.readAllBytes(AvatarLoader.getProfileImageFile(context, null).toPath()));
			// The ImageView must end up showing the picked 20-pixel-wide image.
			assertEquals(20, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the server running.
			server.stop();
		}
	}
}
