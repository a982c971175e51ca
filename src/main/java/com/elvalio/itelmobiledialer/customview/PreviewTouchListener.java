/*
 * A touch listener on the preview surface. DOWN records where the finger and the view start. MOVE
 * becomes a drag once past the touch slop and moves the view, held inside the parent. UP without a
 * drag switches the activity's preview size.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

/**
 * Drags the camera preview within the call screen; a tap switches it between its medium and small size.
 * The touch stays with the preview, so it does not toggle the controls.
 */
public class PreviewTouchListener implements View.OnTouchListener {
	private final VideoCallFrameActivity activity;
	private final SurfaceView preview;
	private final RelativeLayout parent;
	private final int touchSlop;
	private float downX, downY, startX, startY;
	private boolean dragging;

	public PreviewTouchListener(Context context, VideoCallFrameActivity activity, SurfaceView preview, RelativeLayout parent) {
		this.activity = activity;
		this.preview = preview;
		this.parent = parent;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Worked out for every event, but only MOVE uses it, measured from the DOWN position.
		float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			startX = preview.getX();
			startY = preview.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// |= keeps the drag going once the slop is crossed, even if the finger comes back near
			// the start.
			dragging |= Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop;
			if (dragging) {
				// Held to 0..parent width minus preview width; e.g. a 1080-wide parent and a
				// 300-wide preview allow x from 0 to 780.
				preview.setX(Math.max(0, Math.min(parent.getWidth() - preview.getWidth(), startX + dx)));
				preview.setY(Math.max(0, Math.min(parent.getHeight() - preview.getHeight(), startY + dy)));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				// Any value other than "MEDIUM", null included, switches to medium.
				if ("MEDIUM".equals(activity.previewSize)) {
					activity.setPreviewSmall();
				} else {
					activity.setPreviewMedium();
				}
			}
			break;
		}
		// Returning true consumes every event, so the parent never receives them.
		return true;
	}
}
