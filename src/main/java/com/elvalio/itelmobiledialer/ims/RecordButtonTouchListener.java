/*
 * Starts recording on finger down and stops on up or cancel, but only when the fragment's recorder
 * is not null.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.MotionEvent;
import android.view.View;

// Press and hold to record a clip; letting go ends it
final class RecordButtonTouchListener implements View.OnTouchListener {
	private final SoundRecorderFragment fragment;

	RecordButtonTouchListener(SoundRecorderFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			fragment.startRecording();
		else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && fragment.recorder != null)
			fragment.stopRecording();
		// Consuming every event, down included, keeps the later up and cancel events coming to
		// this listener.
		return true;
	}
}
