package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.lang.ref.WeakReference;

/**
 * This class wraps up completing some arbitrary long running work when loading a bitmap to an ImageView. It handles things like using a
 * memory and disk cache, running the work in a background thread and setting a placeholder image.
 */
public abstract class ImageWorker {
	/**
	 * Milliseconds for the fade from transparent to the loaded image. useSlowFadeIn raises it from
	 * 200 to 400.
	 */
	protected int fadeInDuration = 200;
	/**
	 * Worker threads read this under pauseWorkLock, so change it only through setPauseWork, which
	 * also wakes waiting tasks.
	 */
	protected boolean pauseWork = false;
	protected Resources resources;

	private ImageCache.ImageCacheConfig cacheParams;
	private ImageCache imageCache;
	private Bitmap loadingBitmap;
	private Drawable alternateDrawable;
	private boolean useAlternate = false;
	private boolean fadeInEnabled = true;
	private boolean exitTasksEarly = false;
	/**
	 * Tasks wait on this monitor while pauseWork is true. setPauseWork(false) and a cancellation
	 * notify it.
	 */
	private final Object pauseWorkLock = new Object();

	/**
	 * Runs the cache operation selected by the first parameter in the background.
	 */
	protected final class CacheControlTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected final Void doInBackground(Object... params) {
			// The first parameter must be an Integer. 0 clears, 1 flushes, 2 closes, and 3 closes
			// and releases the cache; any other value does nothing.
			switch ((Integer) params[0]) {
			case 0:
				clearCache();
				break;
			case 1:
				flushCache();
				break;
			case 2:
				closeCache();
				break;
			case 3:
				closeAndRelease();
				break;
			}
			return null;
		}
	}

	/**
	 * Creates an instance of ImageWorker.
	 */
	protected ImageWorker(final Context context) {
		resources = context.getResources();
	}

	/**
	 * Load an image specified by the data parameter into an ImageView (override {@link ImageWorker#processBitmap(Object)} to define the
	 * processing logic). A memory and disk cache will be used if an {@link ImageCache} has been set using
	 * {@link ImageWorker#setImageCache(FragmentManager, ImageCache.ImageCacheConfig)}. If the image is found in the memory cache, it is set immediately,
	 * otherwise an {@link AsyncTask} will be created to asynchronously load the bitmap.
	 *
	 * @param data
	 *            - This data is used as a cache key.
	 * @param imageView
	 *            - imageView The ImageView to bind the result to.
	 * @param isRemovalRequired
	 *            - removes the cached entry for this key first.
	 */
	public final void loadImage(final Object data, final ImageView imageView, final boolean isRemovalRequired) {
		final ImageCache imageCache = this.imageCache; // read once, as in processImage
		// Runs before the memory lookup below, so that lookup sees the cache after the removal.
		if (isRemovalRequired && imageCache != null) {
			imageCache.removeFromCache(String.valueOf(data));
		}
		if (data == null) {
			return;
		}

		final String dataString = String.valueOf(data);
		BitmapDrawable value = null;

		if (imageCache != null) {
			// Check the memory cache
			value = imageCache.getFromMemoryCache(dataString);
		}

		// A memory hit is set synchronously on the calling thread, with no task and no fade.
		if (value != null) {
			// Bitmap found in memory cache
			imageView.setImageDrawable(value);
		} else {
			// False when a task for the same key is already bound to this view, and then nothing
			// new starts. Otherwise an older task for another key is cancelled first.
			if (this.cancelPotentialWork(data, imageView)) {
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(this.resources, this.loadingBitmap, task);
				// The drawable is set before the task starts, so the task's getAttachedImageView
				// check holds from its first step.
				imageView.setImageDrawable(asyncDrawable);

				task.executeOnExecutor(AsyncTask.BACKGROUND_EXECUTOR, data);
			}
		}

	}

	/**
	 * Uses the alternate drawable, if it is loaded, as the background while a loaded image fades in.
	 */
	public final void enableAlternate() {
		this.useAlternate = true;
	}

	/**
	 * Loads the alternate drawable that can be used as the background while a loaded image fades in.
	 */
	public final void loadAlternateDrawable() {
		this.alternateDrawable = this.resources.getDrawable(R.drawable.phonebook_contact_image_back);
	}

	/**
	 * Set placeholder bitmap that shows when the the background thread is running.
	 *
	 * @param bitmap
	 */
	public final void setLoadingBitmap(final Bitmap bitmap) {
		this.loadingBitmap = bitmap;
	}

	/**
	 * Adds an {@link ImageCache} to this {@link ImageWorker} to handle disk and memory bitmap caching.
	 *
	 * @param fragmentManager
	 * @param cacheParams
	 *            The cache parameters to use for the image cache.
	 */
	public final void setImageCache(final FragmentManager fragmentManager,
			final ImageCache.ImageCacheConfig cacheParams) {
		this.cacheParams = cacheParams;
		this.imageCache = ImageCache.getInstance(fragmentManager, this.cacheParams);
		// The cache is flushed in the background right after it is obtained.
		new CacheControlTask().execute(1);
	}

	public final void setLoadingImage(final Bitmap bitmap) {
		setLoadingBitmap(bitmap);
	}

	public final void addImageCache(final FragmentManager fragmentManager, final ImageCache.ImageCacheConfig cacheParams) {
		setImageCache(fragmentManager, cacheParams);
	}

	/**
	 * Opens the disk cache of the image cache set before.
	 */
	public final void initCache() {
		if (this.imageCache != null) {
			this.imageCache.initDiskCache();
		}
	}

	public final void init() {
		initCache();
	}

	/**
	 * Makes the image fade in once it has been loaded by the background thread.
	 */
	public final void enableFadeIn() {
		this.fadeInEnabled = true;
	}

	/**
	 * Set fade in duration to 400.
	 */
	public final void useSlowFadeIn() {
		this.fadeInDuration = 400;
	}

	/**
	 * If set to true, results of pending work are discarded instead of being shown.
	 *
	 * @param exitTasksEarly
	 */
	public final void setExitTasksEarly(final boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
		// Also unpauses, so tasks blocked in processImage wake up, see exitTasksEarly and skip the
		// disk read and processBitmap.
		setPauseWork(false);
	}

	/**
	 * Subclasses should override this to define any processing work that must happen to produce the final bitmap. This will be executed in a
	 * background thread and be long running.
	 *
	 * @param data
	 *            The data to identify which image to process, as provided by
	 *            {@link ImageWorker#loadImage(Object, ImageView, boolean)}
	 * @return The processed bitmap
	 */
	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Returns the {@link ImageCache} object associated with this worker.
	 */
	protected final ImageCache getImageCache() {
		return this.imageCache;
	}

	/**
	 * A custom {@link Drawable} that will be attached to the imageView while the work is in progress. Contains a reference to the actual worker
	 * task, so that it can be stopped if a new binding is required, and makes sure that only the last started worker task can bind its result.
	 */
	private static final class AsyncDrawable extends BitmapDrawable {
		/**
		 * Held weakly, so the drawable the view keeps does not keep a finished task reachable.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(final Resources res, final Bitmap bitmap, final BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			this.bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public final BitmapWorkerTask getBitmapWorkerTask() {
			return this.bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Returns true if the current work has been canceled or if there was no work in progress on this image view. Returns false if the
	 * work in progress deals with the same data. The work is not stopped in that case.
	 */
	private boolean cancelPotentialWork(final Object data, final ImageView imageView) {
		boolean potentialWorkCancellation = true;

		if (imageView != null) {
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			if (bitmapWorkerTask != null) {
				final Object bitmapData = bitmapWorkerTask.data;
				// A task whose data is still null is cancelled the same as a task for another key.
				if (bitmapData == null || !bitmapData.equals(data)) {
					bitmapWorkerTask.cancel();
				} else {
					// The same work is already in progress.
					potentialWorkCancellation = false;
				}
			}
		}
		return potentialWorkCancellation;
	}

	/**
	 * @param imageView
	 *            Any imageView
	 * @return Retrieve the currently active work task (if any) associated with this imageView. null if there is no such task.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(final ImageView imageView) {
		// Returns null for a null view, for any drawable other than AsyncDrawable, and once the
		// weakly held task is gone.
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * The actual AsyncTask that will asynchronously process the image.
	 */
	private final class BitmapWorkerTask extends AsyncTask<Object, Void, BitmapDrawable> {
		/**
		 * Held weakly, so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private Object data;

		public BitmapWorkerTask(final ImageView imageView) {
			this.imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * Background processing.
		 */
		@Override
		protected final BitmapDrawable doInBackground(final Object... params) {
			return this.processImage(params);
		}

		/**
		 * Once the image is processed, associates it to the imageView
		 */
		@Override
		protected final void onPostExecute(final BitmapDrawable value) {
			// processImage has already cached the bitmap, so dropping it here for a cancelled task
			// or exitTasksEarly only skips the display.
			BitmapDrawable finalValue = value;
			// if cancel was called on this task or the "exit early" flag is set then we're done
			if (this.isCancelled() || ImageWorker.this.exitTasksEarly) {
				finalValue = null;
			}

			final ImageView imageView = this.getAttachedImageView();
			// A null view means the view was collected or now belongs to another task, and the
			// result is not shown there.
			if (finalValue != null && imageView != null) {
				if (ImageWorker.this.fadeInEnabled) {
					// The fade goes from a transparent layer to the bitmap over fadeInDuration ms.
					// The background set below shows through while the top layer is still
					// transparent.
					final TransitionDrawable td =
							new TransitionDrawable(new Drawable[] {
									new ColorDrawable(android.graphics.Color.TRANSPARENT), finalValue });
					Log.d("ImageWorker", " use alternate ? " + ImageWorker.this.useAlternate + " alternate null ? "
							+ ImageWorker.this.alternateDrawable);
					// The alternate drawable is used only after both enableAlternate and
					// loadAlternateDrawable have been called; otherwise the loading bitmap becomes
					// the background.
					if (ImageWorker.this.useAlternate == true && ImageWorker.this.alternateDrawable != null) {
						Log.d("ImageWorker", "alternate used as background");
						imageView.setBackgroundDrawable(ImageWorker.this.alternateDrawable);
					}
					else {
						Log.d("ImageWorker", "placeholder used as background");
						// Set background to loading bitmap
						imageView.setBackgroundDrawable(new BitmapDrawable(ImageWorker.this.resources, ImageWorker.this.loadingBitmap));
					}
					imageView.setImageDrawable(td);
					td.startTransition(ImageWorker.this.fadeInDuration);
				} else {
					imageView.setImageDrawable(finalValue);
				}
			}
		}

		@Override
		protected final void onCancelled(final BitmapDrawable value) {
			super.onCancelled(value);
			// Wakes tasks waiting on pauseWorkLock so they check isCancelled again.
			synchronized (ImageWorker.this.pauseWorkLock) {
				ImageWorker.this.pauseWorkLock.notifyAll();
			}

		}

		/**
		 * Called by the processing thread to perform the actual work of processing the image.
		 *
		 * @param params
		 *            - the first element is the data to load
		 */
		private BitmapDrawable processImage(final Object... params) {
			// Stored before the pause wait, so cancelPotentialWork can compare keys even while
			// this task is paused.
			this.data = params[0];
			final String dataString = String.valueOf(this.data);
			Bitmap bitmap = null;
			BitmapDrawable drawable = null;

			// wait here if work is paused and the task is not cancelled
			synchronized (ImageWorker.this.pauseWorkLock) {
				// A loop rather than a single wait, because notifyAll wakes every waiting task and
				// an interrupt is ignored. The conditions are checked again after each wake-up.
				while (ImageWorker.this.pauseWork && !this.isCancelled()) {
					try {
						ImageWorker.this.pauseWorkLock.wait();
					} catch (final InterruptedException e) {}
				}
			}

			// Read once: closeAndRelease may drop the field on another thread meanwhile
			final ImageCache imageCache = ImageWorker.this.imageCache;
			// Look in the cache if there is one, the task is not cancelled and the image is still needed
			if (imageCache != null && !this.isCancelled()
					&& this.getAttachedImageView() != null && !ImageWorker.this.exitTasksEarly) {
				// Skipped once the view is bound to another task or work is exiting early.
				bitmap = imageCache.getFromDiskCache(dataString);
			}

			// If the bitmap was not found in the cache and this task has not
			// been
			// cancelled by ImageWorker and the ImageView that was originally
			// bound
			// is still being used forward with the work.
			if (bitmap == null && !this.isCancelled()
					&& this.getAttachedImageView() != null && !ImageWorker.this.exitTasksEarly) {
				// The same checks are repeated because the disk read may be slow, and the state
				// can change during it.
				bitmap = ImageWorker.this.processBitmap(params[0]);
			}
			// If the bitmap was processed, add the processed bitmap to the
			// cache for future use.
			if (bitmap != null) {
				if (AndroidVersionUtils.isRecentVersion()) {
					drawable = new BitmapDrawable(ImageWorker.this.resources, bitmap);
				}
				else {
					drawable = new LegacyBitmapDrawable(ImageWorker.this.resources, bitmap);
				}

				if (imageCache != null) {
					// Disk hits go through addToCache as well as newly processed bitmaps.
					imageCache.addToCache(dataString, drawable);
				}
			}

			// Null when the work was skipped or processBitmap returned null.
			return drawable;
		}

		/**
		 * Returns the ImageView associated with this task.
		 *
		 * @return null if there's no associated ImageView
		 */
		private ImageView getAttachedImageView() {
			ImageView retValue = null;
			final ImageView imageView = this.imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			// The view belongs to this task only while its drawable is the AsyncDrawable made for
			// this exact task.
			if (this == bitmapWorkerTask) {
				retValue = imageView;
			}

			return retValue;
		}
	}

	/**
	 * Pause any ongoing background work.
	 */
	public final void setPauseWork(final boolean pauseWork) {
		synchronized (this.pauseWorkLock) {
			this.pauseWork = pauseWork;
			// Only unpausing notifies. Pausing just sets the flag, and tasks see it before they
			// start work.
			if (!this.pauseWork) {
				this.pauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Flush the cache.
	 */
	public final void flushCache() {
		if (this.imageCache != null) {
			this.imageCache.flush();
		}
	}

	/**
	 * Clear the cache.
	 */
	protected final void clearCache() {
		if (this.imageCache != null) {
			this.imageCache.clear();
		}
	}

	/**
	 * Close the cache.
	 */
	public final void closeCache() {
		if (this.imageCache != null) {
			this.imageCache.close();
		}
	}

	/**
	 * Closes the cache and drops the reference to it.
	 */
	protected final void closeAndRelease() {
		if (this.imageCache != null) {
			this.imageCache.release();
			// After this, loads see a null cache and skip all caching.
			this.imageCache = null;
		}
	}

	/**
	 * Closes the cache in a background task.
	 */
	public final void closeCacheInBackground() {
		new CacheControlTask().execute(2);
	}

	/**
	 * Closes and releases the cache in a background task.
	 */
	public final void releaseCacheInBackground() {
		new CacheControlTask().execute(3);
	}
}
