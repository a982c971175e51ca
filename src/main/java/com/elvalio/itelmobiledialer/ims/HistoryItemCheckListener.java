/*
 * Keeps the fragment's two selection lists in step with one row's check box: group rows are keyed
 * by group id in selectedGroups, and one-to-one rows by number in selectedNumbers.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.CompoundButton;

import java.util.ArrayList;

// A history row's tick: its group id, or its number for a one-to-one chat, joins or leaves the selection
final class HistoryItemCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final ImsHistoryFragment fragment;
	private final String groupId;
	private final String number;

	HistoryItemCheckListener(ImsHistoryFragment.HistoryAdapter adapter, String groupId, String number) {
		this.fragment = adapter.fragment;
		this.groupId = groupId;
		this.number = number;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		ArrayList<String> selection = groupId == null ? fragment.selectedNumbers : fragment.selectedGroups;
		String key = groupId == null ? number : groupId;
		// Removing before adding keeps the key in the list at most once, even when the callback
		// repeats for the same state, and an uncheck only removes it.
		selection.remove(key);
		if (checked)
			selection.add(key);
	}
}
