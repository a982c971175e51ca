/*
 * Acts only at the end of the hide animation, setting both layouts INVISIBLE so they keep their
 * space, and so the visibility check in HideControlsTask skips further hides.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.View;
import android.view.animation.Animation;

/**
 * At the end of a hide animation the controls and the duration bar are INVISIBLE (toggleControls shows
 * them again from that state).
 */
final class SlideDownAnimationListener implements Animation.AnimationListener {
	final VideoCallFrameActivity activity;

	SlideDownAnimationListener(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		activity.controlsLayout.setVisibility(View.INVISIBLE);
		activity.durationLayout.setVisibility(View.INVISIBLE);
	}
}
