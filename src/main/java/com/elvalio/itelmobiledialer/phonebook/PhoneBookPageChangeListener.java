/*
 * Keeps the three tab headers of PhoneBookFrargment in step with the selected pager page. The
 * selected tab gets its selected background and white text, and the other two get their plain
 * backgrounds and black text. Page 0 selects the left tab and page 2 the right tab; page 1 selects
 * the middle tab when the config's IM is true and the right tab otherwise. When a page scroll
 * settles, the listener hides a visible scroll_text view in the fragment's root, the id
 * ContactsListFragment uses for its floating letter.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class PhoneBookPageChangeListener implements ViewPager.OnPageChangeListener {
    final PhoneBookFrargment fragment;

    PhoneBookPageChangeListener(PhoneBookFrargment phoneBookFrargment) {
        this.fragment = phoneBookFrargment;
    }

    public final void onPageScrolled(int position, float positionOffset, int offsetPixels) {
    }

    /**
     * Positions other than 0, 1 and 2 leave the tabs unchanged.
     */
    public final void onPageSelected(int position) {
        switch (position) {
            case 0:
                fragment.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                fragment.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                fragment.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                fragment.leftTab.setTextColor(fragment.getResources().getColor(R.color.white));
                fragment.middleTab.setTextColor(fragment.getResources().getColor(R.color.black));
                fragment.rightTab.setTextColor(fragment.getResources().getColor(R.color.black));
                break;

            case 1:
                // With IM false, page 1 gets the same styling as page 2.
                if (SIPProvider.getConfig().IM) {
                    fragment.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                    fragment.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                    fragment.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                    fragment.leftTab.setTextColor(fragment.getResources().getColor(R.color.black));
                    fragment.middleTab.setTextColor(fragment.getResources().getColor(R.color.white));
                    fragment.rightTab.setTextColor(fragment.getResources().getColor(R.color.black));
                } else {
                    fragment.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                    fragment.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                    fragment.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);

                    fragment.leftTab.setTextColor(fragment.getResources().getColor(R.color.black));
                    fragment.middleTab.setTextColor(fragment.getResources().getColor(R.color.black));
                    fragment.rightTab.setTextColor(fragment.getResources().getColor(R.color.white));
                }
                break;
            case 2:
                fragment.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                fragment.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                fragment.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);

                fragment.leftTab.setTextColor(fragment.getResources().getColor(R.color.black));
                fragment.middleTab.setTextColor(fragment.getResources().getColor(R.color.black));
                fragment.rightTab.setTextColor(fragment.getResources().getColor(R.color.white));

                break;
        }
    }

    public final void onPageScrollStateChanged(int state) {
        // Acts only once the pager is idle, not while it is being dragged or settling.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            View scrollText = fragment.rootView.findViewById(R.id.scroll_text);
            // The lookup returns null when no view with that id is in the root's tree.
            if(scrollText != null) {
                if (scrollText.getVisibility() == View.VISIBLE) {
                    scrollText.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
