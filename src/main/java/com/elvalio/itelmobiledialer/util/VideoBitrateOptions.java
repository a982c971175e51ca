/*
 * Display names only; the array position is the stored index, so reordering changes saved
 * settings.
 */
package com.elvalio.itelmobiledialer.util;

/** Names of the video quality settings; the preference video_bitrate stores the index (0 and 1 capture 640x480). */
public final class VideoBitrateOptions {

	public static final String[] names = {"High", "Medium", "Low"};

	private VideoBitrateOptions() {
	}
}
