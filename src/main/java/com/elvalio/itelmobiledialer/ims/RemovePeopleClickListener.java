/*
 * Closes the options panel and opens IMSPeopleSelectionActivity with the group's members as the
 * "members" extra, so the picker lists only them.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

// Remove people: picks among the group's members (1002)
final class RemovePeopleClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	RemovePeopleClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.optionsLayout.setVisibility(View.GONE);
		// The picked numbers come back in the result under "selectednumbers".
		activity.startActivityForResult(new Intent(activity, IMSPeopleSelectionActivity.class).putExtra("members", activity.groupMembers), 1002);
	}
}
