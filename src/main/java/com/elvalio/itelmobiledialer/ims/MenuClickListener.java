/*
 * Holds no state of its own, and every tap on the view it is set on calls the activity's
 * toggleOptions.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class MenuClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	MenuClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.toggleOptions();
	}
}
