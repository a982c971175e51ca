/*
 * Passes each checked state of the Bluetooth button to the call activity's toggleBluetooth,
 * whether it comes from a tap or from setChecked in code.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

// The call screen's bluetooth button
final class BluetoothToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final CallFrameGUIActivity activity;

	BluetoothToggleListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked)
	{
		activity.toggleBluetooth(checked);
	}
}
