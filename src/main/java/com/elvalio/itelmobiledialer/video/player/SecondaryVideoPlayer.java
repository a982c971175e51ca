/*
 * Picks the first software-only decoder listed for the MIME type. When decoding fails, it
 * broadcasts the exception's text through VideoCallFrameActivity.broadcastKill.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

import java.io.IOException;
import java.util.Arrays;

/**
 * The fallback: the same decoding on the phone's software-only decoder for the codec. When it fails too,
 * or there is none, the call ends.
 */
public class SecondaryVideoPlayer extends VideoPlayer {

	public SecondaryVideoPlayer(int codec, Context context) {
		super(codec, context);
	}

	@Override
	MediaCodec createDecoder() throws IOException {
		// isSoftwareOnly needs API level 29. With no match, the IOException below reaches decode's
		// catch, which calls failed.
		for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
			if (!codec.isEncoder() && codec.isSoftwareOnly() && Arrays.asList(codec.getSupportedTypes()).contains(mime)) {
				return MediaCodec.createByCodecName(codec.getName());
			}
		}
		throw new IOException("no software decoder for " + mime);
	}

	@Override
	void failed(Exception e) {
		VideoCallFrameActivity.broadcastKill(context, String.valueOf(e));
	}
}
