/*
 * Base class for the number row's action buttons. Each click finds the row through the button's
 * parent, strips the row's number to digits and asks the details fragment to send it under this
 * listener's key, which subclasses replace.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

// A number row's SMS button: sends its command key with the row's digits on the dialer channel.
class SmsClickListener implements View.OnClickListener {
	final ShowDetailsFragment.NumberAdapter adapter;
	final String key;

	SmsClickListener(ShowDetailsFragment.NumberAdapter adapter) {
		this(adapter, "startsms");
	}

	SmsClickListener(ShowDetailsFragment.NumberAdapter adapter, String key) {
		this.adapter = adapter;
		this.key = key;
	}

	@Override
	public void onClick(View v) {
		// The button sits in the row, whose tag holds the row's number.
		ShowDetailsFragment.ViewHolder row = (ShowDetailsFragment.ViewHolder) ((View) v.getParent()).getTag();
		adapter.fragment.sendIntent(key, row.number.replaceAll("\\D", ""));
	}
}
