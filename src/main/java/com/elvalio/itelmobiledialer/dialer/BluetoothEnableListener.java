/*
 * Handles the headset profile proxy for the call screen, keeping it on the activity while the
 * service is connected and clearing it when the service disconnects.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

// The headset profile asked for by the Bluetooth button: a connected headset starts Bluetooth audio,
// none unchecks the button
class BluetoothEnableListener implements BluetoothProfile.ServiceListener
{
	final CallFrameGUIActivity activity;

	BluetoothEnableListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(int profile, BluetoothProfile proxy)
	{
		if (profile != BluetoothProfile.HEADSET)
			return;
		activity.bluetoothHeadset = (BluetoothHeadset)proxy;
		// An empty device list means there is no headset to route audio to, so the button is put
		// back to unchecked and nothing is sent.
		if (proxy.getConnectedDevices().isEmpty())
		{
			activity.bluetoothButton.setChecked(false);
			return;
		}
		Toast.makeText(activity, activity.getString(R.string.bluetooth_on), Toast.LENGTH_LONG).show();
		// This is the from_call command start_bluetooth that ITelMobileDialerGUI.callControl turns
		// into a Bluetooth SCO start.
		activity.sendDialerIntent("from_call", "start_bluetooth");
	}

	@Override
	public final void onServiceDisconnected(int profile)
	{
		activity.bluetoothHeadset = null;
	}
}
