/*
 * Image helpers: a size probe that reads only the file header, and a dp-to-pixel conversion.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.BitmapFactory;

public final class ImageUtils {
	/** Size of the image file, read from its header only. */
	public static ImageSize getImageSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds no bitmap is allocated. The out sizes stay -1 when the file
		// cannot be decoded.
		BitmapFactory.decodeFile(path, options);
		ImageSize size = new ImageSize();
		size.width = options.outWidth;
		size.height = options.outHeight;
		return size;
	}

	public static int dpToPx(float dp, Context context) {
		// Example: 48 dp at density 2.0 gives 96 px, rounded to the nearest pixel.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
