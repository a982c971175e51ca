/*
 * A BitmapDrawable that adds nothing of its own; only its type sets it apart from a plain
 * BitmapDrawable.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * The drawable ImageWorker uses where AndroidVersionUtils.isRecentVersion() is false.
 */
public class LegacyBitmapDrawable extends BitmapDrawable {
	public LegacyBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}
}
