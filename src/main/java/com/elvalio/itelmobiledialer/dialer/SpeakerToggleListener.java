/*
 * Passes each checked state of the speaker button to the call activity's toggleSpeaker, whether it
 * comes from a tap or from setChecked in code.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

// The call screen's speaker button
final class SpeakerToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final CallFrameGUIActivity activity;

	SpeakerToggleListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked)
	{
		activity.toggleSpeaker(checked);
	}
}
