/*
 * Keeps the adapter's fragment and the item position fixed at construction, and on a tap reports
 * that position to the fragment's listener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

// An icon of the share pad goes to the host by its position
final class ShareOptionClickListener implements View.OnClickListener {
	private final MultimediaShareFragment fragment;
	private final int position;

	ShareOptionClickListener(MultimediaShareFragment.MultimediaShareAdapter adapter, int position) {
		this.fragment = adapter.fragment;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		fragment.listener.onOptionClicked(position);
	}
}
