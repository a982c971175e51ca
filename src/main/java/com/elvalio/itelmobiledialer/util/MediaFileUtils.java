/*
 * Creates a uniquely named empty file for a captured photo in the shared Pictures directory,
 * stamped with GMT time rather than local time.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Files for captured media. */
public final class MediaFileUtils {

	private MediaFileUtils() {
	}

	/** An empty JPEG_<time>_....jpg in the public Pictures folder, for the camera to write. */
	public static File createImageFile() throws IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// createTempFile adds random characters after the prefix, so two calls in one second still
		// differ; mkdirs' result is ignored, and a missing folder makes this throw IOException.
		return File.createTempFile("JPEG_" + sdf.format(new Date()) + "_", ".jpg", dir);
	}
}
