/*
 * Acts only when the show animation ends, passing the activity's shared timer and hide task to
 * scheduleHide, so the countdown starts once the controls are fully shown.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.animation.Animation;

/**
 * Controls shown again hide themselves 5 s later.
 */
final class SlideUpAnimationListener implements Animation.AnimationListener {
	final VideoCallFrameActivity activity;

	SlideUpAnimationListener(VideoCallFrameActivity activity) {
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
		activity.scheduleHide(activity.hideTimer, activity.hideTask);
	}
}
