/*
 * Drives ImageFetcher end to end under Robolectric: a PNG is written where AvatarLoader keeps the
 * profile picture for 555, then the fetcher is given an ImageCache on the activity's fragment
 * manager and initialised, and loadImage is called on fresh ImageViews. The first load and the
 * forced reload run as background work whose result arrives as a TransitionDrawable, so await
 * pumps the main looper until one appears. A plain memory hit is checked directly. The file is
 * rewritten between loads, so the last assertion holds only if neither cached copy is used.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.ims.AvatarLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageWorkerTest {
	/**
	 * Writes a blank w by h ARGB_8888 bitmap as a PNG. Only its width is asserted later, so the
	 * pixel content does not matter. PNG is lossless, so the quality of 100 has no effect.
	 */
	static void writePng(String path, int w, int h) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Polls up to 500 rounds of 10 ms, about five seconds, then returns whatever drawable is set.
	 * A timeout therefore shows up as a failing cast or a null at the caller, not here.
	 */
	private static Drawable await(ImageView view) throws InterruptedException {
		for (int i = 0; i < 500 && !(view.getDrawable() instanceof TransitionDrawable); i++) {
			// Idling runs what the load posted back to the main thread before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return view.getDrawable();
	}

	@Test
	public void fetcherLoadsProfilePictureAndForcedReloadSkipsStaleCopies() throws Exception {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		Activity activity = controller.get();
		String path = AvatarLoader.getProfileImageFile(activity, "555").getPath();
		writePng(path, 8, 8);
		ImageFetcher fetcher = new ImageFetcher(activity, (byte) 0);
		fetcher.addImageCache(controller.get().getSupportFragmentManager(), new ImageCache.ImageCacheConfig(activity, "propicthumbs"));
		fetcher.init();

		ImageView first = new ImageView(activity);
		fetcher.loadImage("555", first, false);
		TransitionDrawable faded = (TransitionDrawable) await(first);
		// Layer 0 is the fade's starting colour, where 0 is fully transparent. Layer 1 is the
		// decoded 8 by 8 picture.
		assertEquals(0, ((ColorDrawable) faded.getDrawable(0)).getColor());
		assertEquals(8, ((BitmapDrawable) faded.getDrawable(1)).getBitmap().getWidth());

		// A memory hit is set at once, without a task or fade.
		ImageView second = new ImageView(activity);
		fetcher.loadImage("555", second, false);
		assertEquals(8, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());

		// The picture changes: a forced reload must find neither the memory nor the disk copy.
		writePng(path, 16, 16);
		ImageView third = new ImageView(activity);
		// The true flag forces the reload. A width of 16 in layer 1 proves the rewritten file was
		// read, not the 8 pixel copy reused.
		fetcher.loadImage("555", third, true);
		faded = (TransitionDrawable) await(third);
		assertEquals(16, ((BitmapDrawable) faded.getDrawable(1)).getBitmap().getWidth());
	}
}
