/*
 * Keeps the activity's three tab labels in step with its ViewPager. Selecting a page gives that
 * page's tab the selected background and white text and gives the other two plain backgrounds and
 * black text. It then tells the activity which side was chosen. Scroll state changes also refresh
 * the first or second page.
 */
package com.elvalio.itelmobiledialer.ims;

import android.support.v4.view.ViewPager;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class TabPageChangeListener implements ViewPager.OnPageChangeListener {
	
	final IMSFragmentActivity activity;
	
	TabPageChangeListener(IMSFragmentActivity activity)
	{
		this.activity=activity;
	}
	
	@Override
	public final void onPageScrollStateChanged(int state) {
		// A scroll state, not a page; settling refreshes nothing.
		switch (state) {

		// Idle refreshes the first page and the start of a drag refreshes the second, whichever
		// page is showing.
		case ViewPager.SCROLL_STATE_IDLE: {
			activity.firstPage.refresh();
			break;
		}		
		
		case ViewPager.SCROLL_STATE_DRAGGING: {
			activity.secondPage.refresh();
			break;
		}
		
		}
	}

	/**
	 * Scroll progress is ignored; only state changes and selections act.
	 */
	@Override
	public final void onPageScrolled(int index, float offset, int offsetPixels) 
	{
		
	}

	@Override
	public final void onPageSelected(int position) 
	{
		// Pages 0 and 1 both lead to onLeftOrMiddleTabSelected and page 2 to onRightTabSelected;
		// any other position changes nothing.
		switch (position) {
		case 0: {

			// Each case sets all three backgrounds and text colours, so no styling from an earlier
			// selection survives.
			activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
			activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

			// Colours are read from the activity's resources on each selection rather than cached.
			activity.leftTab.setTextColor(activity.getResources().getColor(android.R.color.white));
			activity.middleTab.setTextColor(activity.getResources().getColor(android.R.color.black));
			activity.rightTab.setTextColor(activity.getResources().getColor(android.R.color.black));

			activity.onLeftOrMiddleTabSelected();
			break;
		}
		
		
		case 1: {
			activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
			activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

			activity.leftTab.setTextColor(activity.getResources().getColor(android.R.color.black));
			activity.middleTab.setTextColor(activity.getResources().getColor(android.R.color.white));
			activity.rightTab.setTextColor(activity.getResources().getColor(android.R.color.black));

			activity.onLeftOrMiddleTabSelected();
			break;
		}
		
			
		case 2: {
			
			activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);

			activity.leftTab.setTextColor(activity.getResources().getColor(android.R.color.black));
			activity.middleTab.setTextColor(activity.getResources().getColor(android.R.color.black));
			activity.rightTab.setTextColor(activity.getResources().getColor(android.R.color.white));
			
			activity.onRightTabSelected();
			break;
		}
		
		
		}
		
	}

}
