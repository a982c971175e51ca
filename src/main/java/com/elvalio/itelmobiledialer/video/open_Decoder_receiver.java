/*
 * On a broadcast, restarts playback on the video view by calling startPlaying with false, where
 * VideoSurfaceHolderCallback passes true. The surface is wrapped again from the view's current
 * holder rather than kept from an earlier one.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.video.player.RenderingSurface;

/**
 * The primary player's decoder failed: playback goes on with the second player on the same surface.
 */
final class open_Decoder_receiver extends BroadcastReceiver {
	final VideoCallFrameActivity activity;

	open_Decoder_receiver(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		activity.startPlaying(new RenderingSurface(activity.videoSurface.getHolder()), false);
	}
}
