/*
 * Decodes with whichever decoder MediaCodec picks for the MIME type. On its first failure it
 * broadcasts through VideoCallFrameActivity.broadcastOpenDecoder with only the context; the
 * exception itself is not passed on.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.media.MediaCodec;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

import java.io.IOException;

/**
 * The phone's default decoder for the codec; when it fails the call screen switches to the second player.
 */
public class PrimaryVideoPlayer extends VideoPlayer {

	public PrimaryVideoPlayer(int codec, Context context) {
		super(codec, context);
	}

	@Override
	MediaCodec createDecoder() throws IOException {
		return MediaCodec.createDecoderByType(mime);
	}

	@Override
	void failed(Exception e) {
		VideoCallFrameActivity.broadcastOpenDecoder(context);
	}
}
