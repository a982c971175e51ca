/*
 * Builds the tabbed phone book. Each tab header moves the ViewPager to its page, and the IM switch
 * from SIPProvider's config decides whether the friends tab and page exist. When a list page
 * reports a click through ContactClickedListener, the other pages that have been created clear
 * their selection, so only one row stays highlighted.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

/**
 * The phone book: a pager of the contacts, the IM friends (when IM is on) and the favourites,
 * with a tab header for each page.
 */
public final class PhoneBookFrargment extends Fragment implements ContactClickedListener, View.OnClickListener {
	TextView leftTab, middleTab, rightTab;
	View rootView;
	private ViewPager pager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.phonebook_main, container, false);
		leftTab = (TextView) rootView.findViewById(R.id.contacts_tab);
		middleTab = (TextView) rootView.findViewById(R.id.friends_tab);
		rightTab = (TextView) rootView.findViewById(R.id.favorites_tab);
		leftTab.setOnClickListener(this);
		middleTab.setOnClickListener(this);
		rightTab.setOnClickListener(this);
		// Read once per view creation and captured by the adapter, so both the page count and the
		// page order follow it.
		final boolean im = SIPProvider.getConfig().IM;
		middleTab.setVisibility(im ? View.VISIBLE : View.GONE);

		pager = (ViewPager) rootView.findViewById(R.id.viewPager);
		pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				if (position == 0)
					return new ContactsListFragment();
				// With IM, positions 0, 1 and 2 give contacts, friends and favourites; without it,
				// position 1 gives favourites.
				return im && position == 1 ? new ImsFriendsFragment() : new ShowFavoriteFragment();
			}

			@Override
			public int getCount() {
				return im ? 3 : 2;
			}
		});
		pager.setOnPageChangeListener(new PhoneBookPageChangeListener(this));
		return rootView;
	}

	@Override
	public void onClick(View v) {
		pager.setCurrentItem(v == leftTab ? 0 : v == middleTab ? 1 : 2);
	}

	@Override
	public void onContactClicked(Fragment source) {
		for (int i = 0; i < 3; i++) {
			// FragmentPagerAdapter tags each page it adds as "android:switcher:<pager
			// id>:<position>", so pages never created come back null; looping to 3 covers both
			// page counts.
			Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i);
			// The clicked page keeps its own selection, and a page without a view has nothing to
			// clear.
			if (page == null || page == source || page.getView() == null)
				continue;
			if (page instanceof ContactsListFragment)
				((ContactsListFragment) page).clearSelection();
			else if (page instanceof ShowFavoriteFragment)
				((ShowFavoriteFragment) page).clearSelection();
		}
	}
}
