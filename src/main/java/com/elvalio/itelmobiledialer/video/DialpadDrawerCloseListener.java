/*
 * Restores the dialpad handle's open icon and clears the keypad button's highlight whenever the
 * drawer reports closing, by drag or by code. It writes the activity's package-visible view
 * fields, so those must be set before the drawer can close.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

/**
 * However the dialpad drawer closes, the handle shows the open icon again and the keypad button is
 * released, matching the keypad-button path.
 */
final class DialpadDrawerCloseListener implements MultiDirectionSlidingDrawer.OnDrawerCloseListener {
	final VideoCallFrameActivity activity;

	DialpadDrawerCloseListener(VideoCallFrameActivity callActivity) {
		activity = callActivity;
	}

	@Override
	public final void onDrawerClosed() {
		activity.dialpadHandle.setImageResource(R.drawable.ic_callframe_dtmfpad_open);
		activity.keypadButton.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
	}
}
