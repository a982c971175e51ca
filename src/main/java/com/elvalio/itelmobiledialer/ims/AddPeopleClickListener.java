/*
 * Opens the people picker from the chat screen's options menu. The result comes back through
 * onActivityResult under request code 1001.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

// Add people: picks them (1001); a one-to-one chat becomes a new group, so it asks for a name
final class AddPeopleClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	AddPeopleClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// The options panel is hidden first so it is not left open under the picker. showgroupname
		// is true only when the chat is not already a group.
		activity.optionsLayout.setVisibility(View.GONE);
		activity.startActivityForResult(new Intent(activity, IMSPeopleSelectionActivity.class)
				.putExtra("showgroupname", !SendMessageActivity.isGroup), 1001);
	}
}
