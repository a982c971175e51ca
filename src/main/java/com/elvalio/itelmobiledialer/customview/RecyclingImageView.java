/*
 * An ImageView subclass that adds only a context constructor.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.widget.ImageView;

/**
 * The ImageView that shows ImageWorker's drawables.
 */
public class RecyclingImageView extends ImageView {
	public RecyclingImageView(Context context) {
		super(context);
	}
}
