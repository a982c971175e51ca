/*
 * Reuses the incoming bar's progress and label handling and only changes the gain target to the
 * outgoing (microphone) gain.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.media.MediaControl;

// The outgoing-audio (microphone) gain bar
final class OutControlChangeListener extends InControlChangeListener
{
	OutControlChangeListener(CallFrameGUIActivity activity)
	{
		super(activity);
	}

	@Override
	void setGain(int level)
	{
		MediaControl.setOutGain(level);
	}
}
