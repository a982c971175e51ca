/*
 * Counts cameras through the legacy Camera API; any camera, front or back, is enough.
 */
package com.elvalio.itelmobiledialer.video;

import android.hardware.Camera;

// Whether this device can make video calls: it needs a camera.
public final class VideoSupport {

	private VideoSupport() {
	}

	public static boolean isSupported() {
		return Camera.getNumberOfCameras() > 0;
	}
}
