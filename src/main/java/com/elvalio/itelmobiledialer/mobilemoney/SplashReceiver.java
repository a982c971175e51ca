/*
 * Broadcast receiver that finishes the money-transfer activity whenever its broadcast arrives,
 * whatever the intent holds.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The splash screen is back: this screen closes
final class SplashReceiver extends BroadcastReceiver
{
	final MoneyTransferActivity activity;

	SplashReceiver(MoneyTransferActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		activity.finish();
	}
}
