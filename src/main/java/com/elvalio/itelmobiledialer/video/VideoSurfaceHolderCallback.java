/*
 * Ties playback to the life of the remote-video surface. When the surface is created, the primary
 * player starts on a new RenderingSurface over the holder. When it is destroyed, the receiving
 * controller stops first, then the player is stopped and released; any exception is only printed.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.player.RenderingSurface;

/**
 * The remote-video surface: once it exists the other party's video plays on it (primary player); when
 * it goes, playback and the player stop.
 */
final class VideoSurfaceHolderCallback implements SurfaceHolder.Callback {
	final VideoCallFrameActivity activity;

	VideoSurfaceHolderCallback(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		// true selects the primary player; open_Decoder_receiver passes false to the same method.
		activity.startPlaying(new RenderingSurface(holder), true);
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		try {
			if (activity.playbackController != null) {
				// The receive thread is joined first, so it is normally no longer feeding frames
				// when the decoder below stops.
				activity.playbackController.stopPlayback();
			}
			if (activity.videoPlayer != null) {
				activity.videoPlayer.stop();
				activity.videoPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
