/*
 * Passes each tap on its view to the static PresenceStatusFragment.pickProfileImage with the
 * owning fragment.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ProfileImageClickListener implements View.OnClickListener {
	private final PresenceStatusFragment fragment;

	ProfileImageClickListener(PresenceStatusFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		PresenceStatusFragment.pickProfileImage(fragment);
	}
}
