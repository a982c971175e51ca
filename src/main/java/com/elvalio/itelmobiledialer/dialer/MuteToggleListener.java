/*
 * Passes each checked state of the mute button to the call activity's toggleMute, whether it comes
 * from a tap or from setChecked in code.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

// The call screen's mute button
final class MuteToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final CallFrameGUIActivity activity;

	MuteToggleListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked)
	{
		activity.toggleMute(checked);
	}
}
