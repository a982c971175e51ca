/*
 * Broadcast receiver that copies the dialer's shared info text and SIP registration flag into the
 * money-transfer activity's header.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

// The registration changed: redraws the account line and the registration icon
final class DialpadReceiver extends BroadcastReceiver
{
	final MoneyTransferActivity activity;

	DialpadReceiver(MoneyTransferActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Both are read from the static fields when the broadcast arrives, not from the intent.
		activity.setInfoText(ITelMobileDialerGUI.infoText);
		activity.setRegistrationStatus(SIPProvider.registered);
	}
}
