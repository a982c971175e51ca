/*
 * Behaves exactly like HideControlsTask; a TimerTask can be scheduled only once, so each delay
 * needs a fresh task.
 */
package com.elvalio.itelmobiledialer.video;

/**
 * The hide that scheduleHide pushes back: the same as the first one.
 */
final class ScheduledHideTask extends HideControlsTask {
	ScheduledHideTask(VideoCallFrameActivity activity) {
		super(activity);
	}
}
