/*
 * Passes each checked state of the sound button to the call activity's toggleSound, whether it
 * comes from a tap or from setChecked in code.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

// The call screen's sound button
final class SoundToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final CallFrameGUIActivity activity;

	SoundToggleListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked)
	{
		activity.toggleSound(checked);
	}
}
