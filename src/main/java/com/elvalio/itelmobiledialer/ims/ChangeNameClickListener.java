/*
 * Hides the options panel, then shows a GroupNameDialog whose OK passes the typed name to
 * changeGroupName and closes it, while cancel only closes it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

// Change group name: asks for the name in a dialog
final class ChangeNameClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	ChangeNameClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.optionsLayout.setVisibility(View.GONE);
		final SendMessageActivity.GroupNameDialog dialog = new SendMessageActivity.GroupNameDialog();
		dialog.setOkListener(ok -> {
			activity.changeGroupName(dialog.getGroupName());
			dialog.dismiss();
		}).setCancelListener(cancel -> dialog.dismiss());
		// The dialog is shown with a fresh transaction under the tag "groupname", and show commits
		// that transaction itself.
		dialog.show(activity.getSupportFragmentManager().beginTransaction(), "groupname");
	}
}
