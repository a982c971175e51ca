/*
 * ImageWorker subclass that turns each request's data into a path string and decodes it through
 * AvatarLoader.decodeFile, with imageSize as both the width and the height bound.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.ims.AvatarLoader;

/**
 * Loads image files (the data is the path) down-sampled to about imageSize; 0 keeps the full size.
 */
public class ImageLoader extends ImageWorker {
	protected final Context context;
	protected final int imageSize;

	public ImageLoader(Context context, int imageSize) {
		super(context);
		// Keeps the application context, so a long-lived loader does not hold on to the context
		// that was passed in.
		this.context = context.getApplicationContext();
		this.imageSize = imageSize;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		return AvatarLoader.decodeFile(String.valueOf(data), imageSize, imageSize);
	}
}
