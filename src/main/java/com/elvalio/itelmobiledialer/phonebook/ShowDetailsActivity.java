/*
 * Wraps ShowDetailsFragment as a full-screen activity for layouts without a details pane, handing
 * it the launching intent's extras as its arguments.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/** One contact's details on a screen of their own: ShowDetailsFragment with the intent's "name" and "_id". */
public class ShowDetailsActivity extends FragmentActivity {
	// Read by ShowDetailsClickListener, the activity form of the fragment's RowClickListener.
	String phoneNumber;
	View optionsLayout;
	View detailsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			ShowDetailsFragment details = new ShowDetailsFragment();
			details.setArguments(getIntent().getExtras());
			// android.R.id.content is the activity's root view, so no layout file is needed.
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, details, null).commit();
		}
	}

	final class ShowDetailsListener {
		final ShowDetailsActivity activity = ShowDetailsActivity.this;
	}

	static final class ShowDetailsRowTag {
		String number;
	}
}
