/*
 * A tap on the history's new-group button starts the people picker through the static
 * ImsHistoryFragment.openPeopleSelection, passing the fragment that owns the button.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

// The history's new-group button: the people are picked first
final class CreateGroupClickListener implements View.OnClickListener {
	private final ImsHistoryFragment fragment;

	CreateGroupClickListener(ImsHistoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		ImsHistoryFragment.openPeopleSelection(fragment);
	}
}
