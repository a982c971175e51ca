/*
 * A TimerTask runs off the main thread, so the UI work is posted to the activity's main handler.
 * The slide-out starts only while the controls are visible, so a repeat run does nothing; the
 * slide-down listener then hides them.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.View;

import java.util.TimerTask;

/**
 * Runs on the timer's thread: on the main thread, visible controls and the duration bar slide out.
 */
class HideControlsTask extends TimerTask {
	final VideoCallFrameActivity activity;

	HideControlsTask(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (activity.controlsLayout.getVisibility() == View.VISIBLE) {
					activity.controlsLayout.startAnimation(activity.buttonsSlideDown);
					activity.durationLayout.startAnimation(activity.durationSlideUp);
				}
			}
		});
	}
}
