/*
 * Shows the call history pages in a ViewPager, with a row of tabs above it when more than one page
 * is built. onCreate chooses the pages from the SIP configuration, the delete button forwards to
 * the fragment of the current page, and the back key is passed to the parent RootActivity.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityMonitor;
import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

import java.util.ArrayList;

/**
 * 
 * The activity under the CallLog tab, which hosts tabs for displaying all call logs, VOIP call logs and access number call logs.
 */
public class CallLogActivity extends FragmentActivity implements View.OnClickListener {

	TextView allTab;
	TextView voipCallTab;
	TextView accessNumberTab;
	private ViewPager viewPager;
	private Button deleteButton;
	private FragmentPagerAdapter pagerAdapter;
	CallLogFragment2 voipFragment = null;
	CallLogListFragment callThroughFragment = null;
	CallLogFragment allLogsFragment = null;
	
	/**
	 * Pages are kept in the order they are added, and a page's position in this list is the pager
	 * index that onClick maps back to a fragment: 0 is all logs, 1 is VOIP and 2 is call-through
	 * when all three exist.
	 */
	ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	/**
	 * Sets up the layouts, the tabs and the pager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_activity_layout);

		allTab = (TextView) findViewById(R.id.all_tab);
		voipCallTab = (TextView) findViewById(R.id.voip_call_tab);
		accessNumberTab = (TextView) findViewById(R.id.access_number_tab);
		deleteButton = (Button) findViewById(R.id.delete_call_log);
		deleteButton.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		allLogsFragment = new CallLogFragment();
		fragments.add(allLogsFragment);
		// Both checks below use the same VOIP and CALLTHROUGH condition, so the pager holds either
		// one page or three.
		if(SIPProvider.getConfiguration().VOIP && SIPProvider.getConfiguration().CALLTHROUGH){
			voipFragment = new CallLogFragment2();
			fragments.add(voipFragment);
		}
		if(SIPProvider.getConfiguration().VOIP && SIPProvider.getConfiguration().CALLTHROUGH){
			callThroughFragment = new CallLogListFragment();
			fragments.add(callThroughFragment);
		}
		
		pagerAdapter= new CallLogPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);

		
		// With a single page, a plain title is shown instead of the tab row; otherwise the tab row
		// is shown with the first tab marked selected, matching setCurrentItem(0).
		if(fragments.size() == 1){
			findViewById(R.id.call_history).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.calllog_tabs).setVisibility(View.VISIBLE);
			allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
			allTab.setTextColor(getResources().getColor(R.color.white));
		}
		// The page change listener only matters when tabs are visible; with one page the tab row
		// is hidden again.
		if(SIPProvider.getConfiguration().VOIP && SIPProvider.getConfiguration().CALLTHROUGH){
			viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
		}
		else{
			findViewById(R.id.calllog_tabs).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		ActivityMonitor.getInstance(this).onActivityResumed();
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.delete_call_log:
			int currentItem = viewPager.getCurrentItem();

			// Page 0 normally holds the all-logs fragment, which enters or leaves its selection
			// mode; page 2 holds the call-through list, which uses its own edit mode.
			if (currentItem == 0) {
				if(allLogsFragment != null){
					allLogsFragment.toggleSelectionMode();
				}
				else{
					voipFragment.toggleSelectionMode();
				}
				
			} else if (currentItem == 1) {
				voipFragment.toggleSelectionMode();
			} else {
				callThroughFragment.toggleEditMode();
			}
			break;
		case R.id.all_tab:
			viewPager.setCurrentItem(0);
			break;
		case R.id.access_number_tab:
			viewPager.setCurrentItem(2);
			break;
		case R.id.voip_call_tab:
			viewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		// The activity runs inside a parent RootActivity, which decides what back does; returning
		// true stops the default back handling, while other keys return false.
		case KeyEvent.KEYCODE_BACK:
			((RootActivity) getParent()).handleBackPressed();
			return true;
		}
		return false;
	}
}
