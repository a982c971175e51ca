/*
 * Tapping a friend row broadcasts the stored number under "startims" on the dialer GUI action
 * through LocalBroadcastManager, so only receivers inside this app see it; the number goes out as
 * stored, without stripping non-digits.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

// Opens the chat with the friend: "startims" on the dialer channel, as the details screen's IM button.
final class FriendClickListener implements View.OnClickListener {
	final String number;

	FriendClickListener(ImsFriendsFragment.FriendAdapter adapter, String number) {
		this.number = number;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("startims", number);
		LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
	}
}
