/*
 * Fills a call log row's name and number texts for one phone number. It looks the name up through
 * ContactLookup only the first time and reads later calls from the adapter's numberNames cache.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class NameLookupRunnable implements Runnable {

	final CallLogListFragment.CallLogAdapter adapter;
	final String number;
	final CallLogListFragment.ViewHolder holder;

	NameLookupRunnable(CallLogListFragment.CallLogAdapter adapter, String number, CallLogListFragment.ViewHolder holder) {
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
	}

	@Override
	public final void run() {
		String name = null;
		if (!adapter.numberNames.containsKey(this.number)) {
			name = ContactLookup.getContactName(this.adapter.getFragment().getActivity(), this.number);
			this.adapter.numberNames.put(this.number, name);
		} else {
			name = this.adapter.numberNames.get(this.number);
		}

		// With no contact name, the number moves to the name line and the unknown string takes the
		// number line.
		if (name == null || name.equals("")) {
			this.holder.nameText.setText(this.number);
			this.holder.numberText.setText(this.adapter.getFragment().getString(R.string.unknown));
		} else {
			this.holder.nameText.setText(name);
			this.holder.numberText.setText(this.number);
		}
	}
}
