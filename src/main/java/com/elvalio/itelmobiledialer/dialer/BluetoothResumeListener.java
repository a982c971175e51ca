/*
 * Handles the headset proxy exactly as BluetoothEnableListener does, because both of its callbacks
 * are final and cannot be changed here.
 */
package com.elvalio.itelmobiledialer.dialer;

// The headset profile asked for when a pending Bluetooth request is resumed; it acts as the button's
final class BluetoothResumeListener extends BluetoothEnableListener
{
	BluetoothResumeListener(CallFrameGUIActivity activity)
	{
		super(activity);
	}
}
