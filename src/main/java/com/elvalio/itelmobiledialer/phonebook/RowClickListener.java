/*
 * Tapping a number row makes that number the details fragment's current number and reveals the
 * option buttons that act on it.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

// A number row was tapped: the option buttons (call, SMS, IM) now act on its digits.
final class RowClickListener implements View.OnClickListener {
	final ShowDetailsFragment.NumberAdapter adapter;

	RowClickListener(ShowDetailsFragment.NumberAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		// Non-digits are removed, so "+44 20-7" becomes "44207".
		adapter.fragment.number = ((ShowDetailsFragment.ViewHolder) v.getTag()).number.replaceAll("\\D", "");
		adapter.fragment.optionsLayout.setVisibility(View.VISIBLE);
	}
}
