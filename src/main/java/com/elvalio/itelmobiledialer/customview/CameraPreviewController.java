/*
 * Drives the legacy Camera API during a video call. The call order is openCamera, setPreviewSize,
 * setPreviewDisplay, setEncoder if wanted, then startPreview; stopPreview releases the camera.
 * Each preview frame is rotated and converted, handed to the encoder, and its buffer queued again.
 * switchCamera repeats the whole setup on the other camera, and on failure broadcasts a kill with
 * the camera id.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.io.IOException;

/**
 * The phone's camera in a video call: its preview on the small view, and its NV21 frames turned upright
 * into the encoder's format and handed to the encoder.
 */
public class CameraPreviewController implements Camera.PreviewCallback {
	/**
	 * Static and volatile, so any thread can ask whether some instance holds a camera.
	 */
	private static volatile boolean cameraOpen;

	private final Context context;
	private Camera camera;
	private int id, width, height;
	// clockwise turn of the camera's frames that makes them upright
	private int rotation;
	private SurfaceHolder display;
	private Encoder encoder;

	public CameraPreviewController(Context context) {
		this.context = context;
	}

	public static boolean isCameraOpen() {
		return cameraOpen;
	}

	public static boolean isCameraAvailable(int id) {
		// Ids run from 0 to count-1; e.g. id 1 on a device with one camera gives false.
		return id < Camera.getNumberOfCameras();
	}

	// Opens the camera for a display in that orientation (Configuration.ORIENTATION_*)
	public boolean openCamera(int id, int orientation) {
		try {
			// Camera.open throws RuntimeException when the camera is busy or missing, and that
			// maps to false.
			camera = Camera.open(id);
		} catch (RuntimeException e) {
			return false;
		}
		// Set before turn, which reads the camera info by this id.
		this.id = id;
		cameraOpen = true;
		// A landscape display counts as turned 90 degrees; any other orientation counts as 0.
		turn(orientation == Configuration.ORIENTATION_LANDSCAPE ? 90 : 0);
		return true;
	}

	public boolean setPreviewSize(int w, int h) {
		Camera.Parameters parameters = camera.getParameters();
		for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
			if (s.width == w && s.height == h) {
				parameters.setPreviewSize(w, h);
				// The callback buffers and the converter work on NV21. A size the camera does not
				// offer leaves the parameters untouched and returns false.
				parameters.setPreviewFormat(ImageFormat.NV21);
				camera.setParameters(parameters);
				width = w;
				height = h;
				return true;
			}
		}
		return false;
	}

	public void setEncoder(Encoder encoder) {
		this.encoder = encoder;
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		display = holder;
		camera.setPreviewDisplay(holder);
	}

	public void startPreview() {
		// NV21 takes 12 bits per pixel, so a 640×480 frame needs 640*480*3/2 = 460800 bytes. Two
		// buffers let the camera fill one while the other is being encoded.
		camera.addCallbackBuffer(new byte[width * height * 3 / 2]);
		camera.addCallbackBuffer(new byte[width * height * 3 / 2]);
		camera.setPreviewCallbackWithBuffer(this);
		camera.startPreview();
	}

	// Stops the preview and lets the camera go
	public void stopPreview() {
		if (camera != null) {
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		cameraOpen = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (encoder != null) {
			encoder.encode(ColorFormatAndRotationHandler.convert(data, rotation));
		}
		// The buffer must go back; without it the camera runs out of buffers and stops delivering
		// frames.
		camera.addCallbackBuffer(data);
	}

	// displayRotation is a Surface.ROTATION_* value
	public void updateRotation(int displayRotation, int frameWidth, int frameHeight) {
		if (camera != null) {
			// A Surface.ROTATION_0 to 3 value times 90 gives 0, 90, 180 or 270 degrees.
			turn(displayRotation * 90);
		}
	}

	// The other camera (ids 0 and 1) with the same size, display and encoder
	public void switchCamera(int frameWidth, int frameHeight, int orientation) {
		stopPreview();
		// Flips the activity's shared id between 0 and 1, so it must already hold 0 or 1.
		VideoCallFrameActivity.cameraId = 1 - VideoCallFrameActivity.cameraId;
		try {
			// Failing to open the camera or to get the same size ends the call through the catch
			// below.
			if (!openCamera(VideoCallFrameActivity.cameraId, orientation) || !setPreviewSize(frameWidth, frameHeight)) {
				throw new IOException("camera " + VideoCallFrameActivity.cameraId);
			}
			// Reuses the holder recorded by the earlier setPreviewDisplay.
			setPreviewDisplay(display);
			startPreview();
		} catch (IOException e) {
			VideoCallFrameActivity.broadcastKill(context, e.getMessage());
		}
	}

	// Display orientation and frame rotation for a display turned by degrees
	private void turn(int degrees) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(id, info);
		boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Example: a back camera with orientation 90 and the display at 0 gives (90 - 0 + 360) %
		// 360 = 90. A front camera with orientation 270 and the display at 90 gives (270 + 90) %
		// 360 = 0. The +360 keeps the back-camera result from going negative.
		rotation = (front ? info.orientation + degrees : info.orientation - degrees + 360) % 360;
		// the front camera's preview is mirrored
		camera.setDisplayOrientation(front ? (360 - rotation) % 360 : rotation);
	}
}
