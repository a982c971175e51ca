/*
 * Sets the keypad drawer's handle icon to the close image whenever the drawer opens, so the handle
 * always offers the opposite action.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

// The open keypad drawer shows the close icon on its handle
final class DialpadOpenListener implements MultiDirectionSlidingDrawer.OnDrawerOpenListener
{
	final CallFrameGUIActivity activity;

	DialpadOpenListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDrawerOpened()
	{
		activity.handleImage.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
	}
}
