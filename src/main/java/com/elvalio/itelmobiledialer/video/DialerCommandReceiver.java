/*
 * Acts only on a "from_dialer" extra equal to "ended" and ignores other broadcasts. Playback stops
 * first when a controller exists, then the Wi-Fi lock is released and closing the screen is
 * scheduled.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The dialer's call states: when the call has ended (the other party hung up, or it failed), playback
 * stops, the Wi-Fi lock goes and the screen closes.
 */
final class DialerCommandReceiver extends BroadcastReceiver {
	final VideoCallFrameActivity activity;

	DialerCommandReceiver(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if ("ended".equals(intent.getStringExtra("from_dialer"))) {
			if (activity.playbackController != null) {
				activity.playbackController.stopPlayback();
			}
			activity.releaseWifiLock();
			activity.scheduleFinish();
		}
	}
}
