/*
 * On a broadcast, logs the intent's "video_crashed" text, then calls releaseWifiLock and endCall
 * on the activity, in that order. The receiver keeps only the activity it was built with.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * A video failure ("video_crashed" names it) ends the call: reject to the dialer, and the screen closes.
 */
final class kill_receiver extends BroadcastReceiver {
	final VideoCallFrameActivity activity;

	kill_receiver(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.w(VideoCallFrameActivity.logTag, "video failed: " + intent.getStringExtra("video_crashed"));
		activity.releaseWifiLock();
		activity.endCall();
	}
}
