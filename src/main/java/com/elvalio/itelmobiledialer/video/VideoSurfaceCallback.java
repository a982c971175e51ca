/*
 * Ties camera preview and encoder setup to the lifecycle of the preview surface. When the surface
 * is created, it opens and sizes a camera if none is open, builds an encoder through the activity,
 * attaches the encoder and surface to the camera controller and starts the preview. When the
 * surface is destroyed, it stops the preview and stops and releases the encoder. Every failure
 * ends in broadcastKill with a short reason tag. The activity's controller and encoder fields,
 * plus its static camera id, orientation and preview view, carry the state shared between these
 * callbacks.
 */
package com.elvalio.itelmobiledialer.video;

import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraPreviewController;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class VideoSurfaceCallback implements SurfaceHolder.Callback {

    /**
     * Activity whose controller and encoder fields this callback reads and replaces.
     */
    final VideoCallFrameActivity activity;

    VideoSurfaceCallback(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Log.i("encodingCallback", "surfaceCreated");
        // Setup is skipped when a controller exists and a camera is open, so a recreated surface
        // reuses that camera and preview size, but a new encoder is still built below.
        if (activity.cameraController == null || !CameraPreviewController.isCameraOpen()) {
            activity.cameraController = new CameraPreviewController(activity.getApplicationContext());
            // Prefer camera 1 when present; otherwise fall back to camera 0 and hide the switch button
            if (CameraPreviewController.isCameraAvailable(1)) {
                VideoCallFrameActivity.cameraId = 1;
            } else {
                VideoCallFrameActivity.cameraId = 0;
                activity.findViewById(R.id.cameraSwitchButton).setVisibility(View.GONE);
            }
            // Each early return here means no encoder is created for a camera that failed to open
            // or size.
            if (!activity.cameraController.openCamera(VideoCallFrameActivity.cameraId, VideoCallFrameActivity.orientation)) {
                Log.e("Camera", "Failed to open camera");
                VideoCallFrameActivity.broadcastKill(activity, "camera");
                return;
            }

            if (!activity.cameraController.setPreviewSize(activity.frameWidth, activity.frameHeight)) {
                Log.e("Camera", "Failed to access camera");
                VideoCallFrameActivity.broadcastKill(activity, "camera");
                return;
            }
        }
        activity.encoder = activity.createEncoder();
        if (activity.encoder == null) {
            Log.e("VideoCallFrameActivity", "Encoder is null! Exiting...");
            Toast.makeText(activity.getApplicationContext(), "Video not available! Encoder is null.", Toast.LENGTH_LONG).show();
            VideoCallFrameActivity.broadcastKill(activity, "encoder");

        } else {
            Log.d("VideoCallFrameActivity", "encodingCallback surfaceCreated");
            try {
                // The encoder is attached before the display and startPreview, so the preview
                // never starts without it.
                activity.cameraController.setEncoder(activity.encoder);
                activity.cameraController.setPreviewDisplay(holder);
                activity.cameraController.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
                VideoCallFrameActivity.broadcastKill(activity, "camera");
            }
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("VideoCallFrameActivity", "encodingCallback surfaceChanged");
        // Format and size are ignored; only the static preview view is raised above other
        // surfaces.
        VideoCallFrameActivity.cameraPreview.setZOrderOnTop(true);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        Log.w("VideoCallFrameActivity", "encodingCallback surfaceDestroyed");
        try {
            // Null checks cover the case where surfaceCreated returned early or never built these
            // objects.
            if (activity.cameraController != null) {
                activity.cameraController.stopPreview();
            }

            if (activity.encoder != null) {
                activity.encoder.stop();
                activity.encoder.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An empty tag is passed because the failing step is not known here.
            VideoCallFrameActivity.broadcastKill(activity, "");
        }
    }
}
