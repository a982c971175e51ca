/*
 * Tells whether the device runs API 8 (Froyo) or later, by comparing SDK_INT.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.os.Build;

public final class StorageUtils {
	/** True when Environment.getExternalStoragePublicDirectory exists (API 8 on). */
	public static boolean hasPublicStorage() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}
