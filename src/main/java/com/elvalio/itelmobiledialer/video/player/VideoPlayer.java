/*
 * Decodes whole frames handed in on the playback controller's thread, while stop and release come
 * from elsewhere, so all three are synchronized. The decoder is made lazily on the first frame
 * through the subclass's createDecoder, using the size and surface set before. Any failure sets
 * done and calls the subclass's failed once, after which frames are ignored.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the other party's frames (an H.264 access unit in Annex B, or an H.263 picture) with a
 * MediaCodec decoder onto the rendering surface; without a surface the decoder works in buffer mode.
 */
public abstract class VideoPlayer {
	final String mime;
	final Context context;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private MediaCodec decoder;
	private RenderingSurface surface;
	private int width, height;
	private boolean done;

	// codec 264 is H.264, any other H.263
	VideoPlayer(int codec, Context context) {
		// Any other value gives video/3gpp.
		mime = codec == 264 ? "video/avc" : "video/3gpp";
		this.context = context;
	}

	public void setFrameSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Takes effect only if set before the first decode, when the decoder is configured.
	 */
	public void setRenderingSurface(RenderingSurface surface) {
		this.surface = surface;
	}

	abstract MediaCodec createDecoder() throws IOException;

	// The decoder failed: this player takes no more frames
	abstract void failed(Exception e);

	// One whole frame from the playback controller
	public synchronized void decode(byte[] frame, long timeUs) {
		if (done) {
			return;
		}
		try {
			if (decoder == null) {
				decoder = createDecoder();
				decoder.configure(MediaFormat.createVideoFormat(mime, width, height),
						surface == null ? null : surface.surface, null, 0);
				decoder.start();
			}
			// Waits up to 10 ms; without a free input buffer the frame is dropped.
			int i = decoder.dequeueInputBuffer(10000);
			if (i >= 0) {
				ByteBuffer b = decoder.getInputBuffer(i);
				b.clear();
				b.put(frame);
				decoder.queueInputBuffer(i, 0, frame.length, timeUs, 0);
			}
			// Drains every ready output without waiting. Negative results such as a format change
			// are skipped, and output is rendered only when there is a real surface.
			while ((i = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (i >= 0) {
					decoder.releaseOutputBuffer(i, surface != null && surface.surface != null);
				}
			}
		} catch (IOException | RuntimeException e) {
			// done is set before failed, so later decodes return at once.
			done = true;
			failed(e);
		}
	}

	public synchronized void stop() {
		// Setting done keeps later decodes from reaching a stopped decoder.
		done = true;
		if (decoder != null) {
			decoder.stop();
		}
	}

	public synchronized void release() {
		if (decoder != null) {
			decoder.release();
			decoder = null;
		}
	}
}
