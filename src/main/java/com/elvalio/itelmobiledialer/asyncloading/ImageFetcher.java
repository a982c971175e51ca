/*
 * An image worker whose data is a phone number: processBitmap passes its string form and the
 * square imageSize to AvatarLoader.loadContactBitmap.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.ims.AvatarLoader;

/**
 * Loads a number's picture: its profile-picture file, else its contact photo.
 */
public class ImageFetcher extends ImageLoader {
	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		return AvatarLoader.loadContactBitmap(context, String.valueOf(data), imageSize, imageSize);
	}
}
