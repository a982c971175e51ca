/*
 * Applies a gain bar's position to the media gain and to the matching label, with setGain as the
 * one step a subclass replaces.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.media.MediaControl;

// The incoming-audio gain bar: level = progress + 1 sets the gain and moves the green label
class InControlChangeListener implements SeekBar.OnSeekBarChangeListener
{
	final CallFrameGUIActivity activity;

	InControlChangeListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	void setGain(int level)
	{
		MediaControl.setInGain(level);
	}

	@Override
	public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		// This runs for user drags and for setProgress calls alike, since fromUser is never
		// checked. Resetting before highlighting leaves only one label marked.
		setGain(progress + 1);
		activity.resetControlLabel(bar);
		activity.highlightControlLabel(bar, progress + 1);
	}

	@Override
	public final void onStartTrackingTouch(SeekBar bar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar bar)
	{
	}
}
