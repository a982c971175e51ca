/*
 * Wraps the Surface a SurfaceHolder has at construction; VideoPlayer reads the field when it
 * configures its decoder and when it releases output.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Where the other party's video is drawn: the video view's Surface (null while the view has none).
 */
public class RenderingSurface {
	final Surface surface;

	public RenderingSurface(SurfaceHolder holder) {
		// Read once, so a surface the holder gets later is not seen.
		surface = holder.getSurface();
	}
}
