/*
 * Hosts the phone book and receives contact choices through ContactSelectedListener. Whether
 * details show in place or in a separate activity depends only on whether the inflated layout
 * contains the details fragment.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

/**
 * The phone-book tab: PhoneBookFrargment, and beside it the details pane where the layout has one
 * (two-pane); otherwise a chosen contact opens ShowDetailsActivity.
 */
public class PhoneBookActivity extends FragmentActivity implements ContactSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonebook_activity);
	}

	@Override
	public void onContactSelected(Bundle data) {
		// The same bundle goes to either target, so the pane and the activity read the same keys.
		ShowDetailsFragment details = (ShowDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment);
		if (details != null)
			details.showDetails(data);
		else
			startActivity(new Intent(this, ShowDetailsActivity.class).putExtras(data));
	}
}
