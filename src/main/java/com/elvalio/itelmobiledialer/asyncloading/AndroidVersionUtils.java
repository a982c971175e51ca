/*
 * Tells whether the device runs API 11 (Honeycomb) or later, by comparing SDK_INT.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.os.Build;

public final class AndroidVersionUtils {
	/** True from Honeycomb on, where a plain BitmapDrawable is used. */
	public static boolean isRecentVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
