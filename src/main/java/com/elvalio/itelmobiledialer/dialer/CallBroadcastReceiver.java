/*
 * Updates the call screen from the dialer's call-state broadcasts, with the from_dialer extra
 * choosing the status text, timer, quality bar or closing of the screen. A missing or unknown
 * state leaves the screen unchanged.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

// The call screen's receiver of the dialer's call states (from_dialer = ringing, connected, tick, ended)
final class CallBroadcastReceiver extends BroadcastReceiver
{
	final CallFrameGUIActivity activity;

	CallBroadcastReceiver(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String state = intent.getStringExtra("from_dialer");
		if ("ringing".equals(state))
		{
			activity.statusText.setText(R.string.ringing);
		}
		else if ("connected".equals(state))
		{
			activity.showOutgoingCallUI();
			activity.statusText.setText(R.string.connected);
			activity.timerText.setText("00:00");
			activity.qualityBar.setVisibility(View.VISIBLE);
		}
		else if ("tick".equals(state))
		{
			activity.timerText.setText(intent.getStringExtra("duration"));
			// the link quality is read once every ticksPerQualityReading ticks
			if (++activity.tickCount >= activity.ticksPerQualityReading)
			{
				activity.tickCount = 0;
				activity.updateLinkQuality();
			}
		}
		else if ("ended".equals(state))
		{
			activity.statusText.setText(R.string.call_ended);
			activity.scheduleFinish();
		}
	}
}
