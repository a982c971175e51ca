/*
 * Broadcast receiver on the details page that makes the number list's adapter redraw its rows each
 * time the broadcast arrives.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// The registration changed: redraw the number rows, whose badge and buttons follow it.
final class DialpadReceiver extends BroadcastReceiver {
	final ShowDetailsFragment fragment;

	DialpadReceiver(ShowDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		BaseAdapter adapter = (BaseAdapter) fragment.numberList.getAdapter();
		// The list may have no adapter yet; in that case there is nothing to redraw.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
