/*
 * A two-level bitmap cache keyed by string: memory first, then PNG files under
 * config.diskCacheDir. getInstance hands out one cache per uniqueName through a retained headless
 * fragment, so the cache outlives activity re-creation. The disk side stays off until
 * initDiskCache and goes off again after close. diskLock serialises every disk access, and flush
 * holds the directory to 10 MB by deleting the oldest files.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Memory cache (LruCache sized in KB) in front of a small disk cache of PNG files in the app's
 * cache directory, one file per key named by the key's MD5.
 */
public class ImageCache {
	/** Disk cache size in bytes; flush trims the oldest files beyond it. */
	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

	public static class ImageCacheConfig {
		/** Memory cache size in KB. */
		public int memoryCacheSize = 5 * 1024;
		public final String uniqueName;
		public final File diskCacheDir;

		public ImageCacheConfig(Context context, String uniqueName) {
			this.uniqueName = uniqueName;
			// Only names the directory; initDiskCache creates it.
			this.diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}
	}

	/** Keeps the cache of one config across re-creation of the activity. */
	public static class RetainFragment extends Fragment {
		ImageCache cache;

		public RetainFragment() {
			setRetainInstance(true);
		}
	}

	private final ImageCacheConfig config;
	private final LruCache<String, BitmapDrawable> memoryCache;
	/**
	 * Guards diskDir and every file read, write and delete, so close cannot interleave with a
	 * write.
	 */
	private final Object diskLock = new Object();
	/**
	 * Null while the disk cache is closed; initDiskCache sets it and close clears it.
	 */
	private File diskDir;

	public ImageCache(ImageCacheConfig config) {
		this.config = config;
		// Capacity is at least 1, because LruCache rejects a max size of 0 or less.
		memoryCache = new LruCache<String, BitmapDrawable>(Math.max(1, config.memoryCacheSize)) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				// Entries are counted in KB to match the capacity. Example: a 100×100 ARGB_8888
				// bitmap takes 40000 bytes, which counts as 39. The floor of 1 keeps tiny bitmaps
				// from costing nothing.
				return Math.max(1, value.getBitmap().getByteCount() / 1024);
			}
		};
	}

	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheConfig config) {
		// One tag per uniqueName, so different configs get separate retained caches in the same
		// FragmentManager.
		String tag = "ImageCache." + config.uniqueName;
		RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new RetainFragment();
			// commitAllowingStateLoss also works after state has been saved. The cache is still
			// returned at once, because the fragment object is held here.
			fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
		}
		// A fragment retained from before keeps its existing cache, and the config passed in is
		// then ignored.
		if (fragment.cache == null) {
			fragment.cache = new ImageCache(config);
		}
		return fragment.cache;
	}

	/** Opens the disk cache; until then disk reads miss and writes go to memory only. */
	public void initDiskCache() {
		synchronized (diskLock) {
			// The null check makes repeat calls no-ops; if mkdirs fails the disk cache stays
			// closed.
			if (diskDir == null && (config.diskCacheDir.isDirectory() || config.diskCacheDir.mkdirs())) {
				diskDir = config.diskCacheDir;
			}
		}
	}

	public BitmapDrawable getFromMemoryCache(String key) {
		return memoryCache.get(key);
	}

	public Bitmap getFromDiskCache(String key) {
		synchronized (diskLock) {
			if (diskDir == null) {
				return null;
			}
			File file = diskFile(key);
			// decodeFile also yields null for a file it cannot decode.
			return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		}
	}

	public void addToCache(String key, BitmapDrawable value) {
		// A null key or value is ignored without notice.
		if (key == null || value == null) {
			return;
		}
		memoryCache.put(key, value);
		synchronized (diskLock) {
			if (diskDir == null) {
				return;
			}
			File file = diskFile(key);
			// Replaces any file already stored for the same key.
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality argument has no effect and the alpha channel is
				// kept.
				value.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				// Deletes the partial file so a later read cannot decode a truncated image.
				file.delete();
			}
		}
	}

	public void removeFromCache(String key) {
		memoryCache.remove(key);
		synchronized (diskLock) {
			if (diskDir != null) {
				diskFile(key).delete();
			}
		}
	}

	/** Trims the disk cache to its size, oldest files first. */
	public void flush() {
		synchronized (diskLock) {
			File[] files = diskDir == null ? null : diskDir.listFiles();
			if (files == null) {
				return;
			}
			// Newest first, so the running total counts the files that are kept first.
			Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
			long total = 0;
			for (File file : files) {
				total += file.length();
				// Once the total passes the limit, every older file goes too, because the total
				// only grows. Example: newest 6 MB, then 3 MB, then 2 MB give totals of 6, 9 and
				// 11, so only the 2 MB file is deleted.
				if (total > DISK_CACHE_SIZE) {
					file.delete();
				}
			}
		}
	}

	public void clear() {
		// The files are deleted, but the directory and the open state stay as they were.
		memoryCache.evictAll();
		synchronized (diskLock) {
			File[] files = diskDir == null ? null : diskDir.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}

	public void close() {
		flush();
		synchronized (diskLock) {
			// From here on disk reads miss and writes skip the disk until initDiskCache runs
			// again.
			diskDir = null;
		}
	}

	/** Closes the disk cache and frees the memory cache. */
	public void release() {
		close();
		memoryCache.evictAll();
	}

	private File diskFile(String key) {
		try {
			// MD5 gives a fixed-length, file-safe name whatever characters the key holds.
			byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			// BigInteger(1, …) reads the hash as positive, and %032x zero-pads it, so every name
			// is exactly 32 hex digits.
			return new File(diskDir, String.format("%032x", new BigInteger(1, hash)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}
}
