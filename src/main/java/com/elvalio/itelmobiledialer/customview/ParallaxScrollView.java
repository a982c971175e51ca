/*
 * A ScrollView that, on every scroll change, moves the image it was given down by half the
 * vertical scroll offset.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * A ScrollView whose parallax image moves at half the scroll speed.
 */
public class ParallaxScrollView extends ScrollView {
	private ImageView parallaxImage;

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParallaxImage(ImageView image) {
		parallaxImage = image;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (parallaxImage != null) {
			// Example: scrolled 200 px, the image is shifted down by 100 px, so on screen it rises
			// at half the content's speed.
			parallaxImage.setTranslationY(t / 2f);
		}
	}
}
