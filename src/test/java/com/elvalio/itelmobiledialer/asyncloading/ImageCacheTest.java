/*
 * Tests the memory and disk copies kept by ImageCache, and how getInstance reuses caches across
 * activity recreation.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
	@Test
	public void diskCopyOutlivesTheMemoryCopyOnceOpened() {
		ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(RuntimeEnvironment.getApplication(), "thumbs");
		ImageCache cache = new ImageCache(config);
		cache.flush(); // before the disk is open: nothing happens
		BitmapDrawable picture = new BitmapDrawable(null, Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888));
		// Before initDiskCache, only memory gets the picture, so the disk lookup below finds
		// nothing; the key with a plus, a space and a slash must work as given.
		cache.addToCache("+1 555/1", picture);
		assertNull(cache.getFromDiskCache("+1 555/1"));

		cache.initDiskCache();
		cache.addToCache("+1 555/1", picture);
		assertSame(picture, cache.getFromMemoryCache("+1 555/1"));
		// A second cache on the same config starts with an empty memory but reads the first
		// cache's disk copy: width 6 of the 6x4 bitmap.
		ImageCache reopened = new ImageCache(config);
		reopened.initDiskCache();
		assertNull(reopened.getFromMemoryCache("+1 555/1"));
		assertEquals(6, reopened.getFromDiskCache("+1 555/1").getWidth());
		assertNull(reopened.getFromDiskCache("+1 555/2"));
	}

	@Test
	public void oneCachePerConfigAcrossRecreation() {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity activity = controller.get();
		// Different config names give different caches within the same activity.
		ImageCache thumbs = ImageCache.getInstance(activity.getSupportFragmentManager(), new ImageCache.ImageCacheConfig(activity, "thumbs"));
		ImageCache pictures = ImageCache.getInstance(activity.getSupportFragmentManager(), new ImageCache.ImageCacheConfig(activity, "propicthumbs"));
		assertNotSame(thumbs, pictures);
		// Idling the main looper lets any work posted during getInstance run before the activity
		// is recreated.
		shadowOf(Looper.getMainLooper()).idle();

		activity = controller.recreate().get();
		// After recreation, the same config name returns the very same cache object.
		assertSame(thumbs, ImageCache.getInstance(activity.getSupportFragmentManager(), new ImageCache.ImageCacheConfig(activity, "thumbs")));
	}
}
