/*
 * On each broadcast it receives, refreshes the history fragment, and when the intent carries
 * "image_updated" it first removes that value from photoCache so the row's picture is loaded
 * again.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// News from the dialer reloads the history; a new picture of a number is fetched again
final class MessageRefreshReceiver extends BroadcastReceiver {
	private final ImsHistoryFragment fragment;

	MessageRefreshReceiver(ImsHistoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("image_updated"))
			fragment.photoCache.remove(intent.getStringExtra("image_updated"));
		fragment.refresh();
	}
}
