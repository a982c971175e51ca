/*
 * Sets the keypad drawer's handle icon to the open image whenever the drawer closes, so the handle
 * always offers the opposite action.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

// The closed keypad drawer shows the open icon on its handle
final class DialpadCloseListener implements MultiDirectionSlidingDrawer.OnDrawerCloseListener
{
	final CallFrameGUIActivity activity;

	DialpadCloseListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDrawerClosed()
	{
		activity.handleImage.setImageResource(R.drawable.ic_callframe_dtmfpad_open);
	}
}
