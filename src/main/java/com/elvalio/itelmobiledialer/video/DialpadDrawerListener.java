/*
 * Reacts to the call screen's dialpad drawer opening by swapping the handle to its close icon and
 * marking the keypad button pressed, using view fields of the activity.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class DialpadDrawerListener implements MultiDirectionSlidingDrawer.OnDrawerOpenListener {
	final VideoCallFrameActivity activity;
	
	DialpadDrawerListener(VideoCallFrameActivity callActivity) {
		activity = callActivity;
	}
	
	@Override
	public final void onDrawerOpened() {
		activity.dialpadHandle.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
		activity.keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);
	}
}
