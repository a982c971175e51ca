/*
 * Hosts a two-page ViewPager: page 0 is the history fragment and page 1 the presence status
 * fragment. A TabPageChangeListener bound to this activity reports page changes back, and those
 * calls decide whether the delete control shows. Tab taps move the pager, and any other view
 * routed to onClick enters selection mode on the history page.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

// The IM tab: the chat history and the own presence status, as pages of a pager under the tabs
public class IMSFragmentActivity extends FragmentActivity {
	TextView leftTab;
	TextView middleTab;
	TextView rightTab;
	/**
	 * Both pages are created as fields, so getItem hands out the same instances each time the
	 * pager asks.
	 */
	ImsHistoryFragment firstPage = new ImsHistoryFragment();
	PresenceStatusFragment secondPage = new PresenceStatusFragment();
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_fragment_activity);
		leftTab = (TextView) findViewById(R.id.leftTab);
		middleTab = (TextView) findViewById(R.id.middleTab);
		rightTab = (TextView) findViewById(R.id.rightTab);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Any position other than 0 gives the status page, and getCount limits positions
				// to 0 and 1.
				return position == 0 ? firstPage : secondPage;
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
		viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
	}

	// The tabs open their pages; the delete control toggles the history's selection mode
	public void onClick(View view) {
		// Views are told apart by identity against the stored tabs, and every other view falls
		// through to selection mode.
		if (view == leftTab)
			viewPager.setCurrentItem(0);
		else if (view == middleTab)
			viewPager.setCurrentItem(1);
		else
			firstPage.enterSelectionMode();
	}

	void onHistoryDeleted() {
		firstPage.refresh();
	}

	// Only the history page has something to delete
	void onLeftOrMiddleTabSelected() {
		// Reads the pager's current item, so it must run after the page change has taken effect;
		// INVISIBLE keeps the control's space in the layout.
		findViewById(R.id.delete_ims_log).setVisibility(viewPager.getCurrentItem() == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	void onRightTabSelected() {
		findViewById(R.id.delete_ims_log).setVisibility(View.INVISIBLE);
	}
}
