/*
 * Static text helpers: a duration formatter with a seconds and a minutes overload, an avatar size
 * in pixels, and a join wrapper.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/** Call durations as text, and small text helpers of the chat screen. */
public final class DurationFormatter {

	private DurationFormatter() {
	}

	/** Seconds as M:SS, or H:MM:SS from an hour on. */
	public static String format(long seconds) {
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** mininsec 1: the duration is in seconds; 0: in minutes. */
	public static String format(long duration, int mininsec) {
		return format(mininsec != 0 ? duration : duration * 60);
	}

	/** Size in pixels of the chat avatars (48 dp). */
	public static int getAvatarSize(Context context) {
		// Adding 0.5 before the cast rounds to nearest, e.g. density 1.5 gives 72.
		return (int) (48 * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static String join(String separator, String[] parts) {
		return TextUtils.join(separator, parts);
	}
}
