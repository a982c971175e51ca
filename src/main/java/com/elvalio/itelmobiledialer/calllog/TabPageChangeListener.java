/*
 * Keeps the call-log activity's three tabs in step with its ViewPager. onPageSelected restyles the
 * tab buttons for the page now shown. onPageScrollStateChanged ends selection or edit mode on the
 * page fragments as a swipe starts, settles and stops. It holds only the activity and reads its
 * tab and fragment fields, so those must be set before the pager sends events.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.support.v4.view.ViewPager;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

final class TabPageChangeListener implements ViewPager.OnPageChangeListener {
    final CallLogActivity activity;

    TabPageChangeListener(CallLogActivity activity) {
        this.activity = activity;
    }

    /**
     * The idle state (the end of every page change) ends selection on the all-logs and voip
     * fragments. Dragging ends edit mode on the voip fragment; settling ends it
     * on the call-through fragment. Other states do nothing.
     */
    @Override
    public final void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                // allLogsFragment may still be null here and is skipped then; its
                // exitSelectionMode does nothing when no selection is active, so calling it at
                // every idle costs little.
                if (activity.allLogsFragment != null) {
                    activity.allLogsFragment.exitSelectionMode();
                }
                activity.voipFragment.endSelectionMode();
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                activity.voipFragment.endSelectionMode();
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                activity.callThroughFragment.exitEditMode();
                break;
        }

    }

    /**
     * Scroll progress needs no handling; the method is here because the interface requires it.
     */
    @Override
    public final void onPageScrolled(int arg0, float arg1, int offsetPixels) {
    }

    @Override
    public final void onPageSelected(int page) {
        // Pages 0, 1 and 2 map to the all, voip and access-number tabs. The selected tab gets its
        // _selected background and white text, and the other two get their plain background and
        // black text. Any other index changes nothing.
        switch (page) {
            case 0: {
                activity.allTab
                        .setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                activity.voipCallTab
                        .setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                activity.accessNumberTab
                        .setBackgroundResource(R.drawable.viewpager_tab_background_right);
                activity.allTab.setTextColor(activity.getResources().getColor(
                        R.color.white));
                activity.voipCallTab.setTextColor(activity.getResources()
                        .getColor(R.color.black));
                activity.accessNumberTab.setTextColor(activity.getResources()
                        .getColor(R.color.black));
            }
            break;
            // Page 1: only the middle tab is highlighted, and the left and right tabs go back to
            // their plain backgrounds.
            case 1: {
                activity.allTab
                        .setBackgroundResource(R.drawable.viewpager_tab_background_left);
                activity.voipCallTab
                        .setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                activity.accessNumberTab
                        .setBackgroundResource(R.drawable.viewpager_tab_background_right);
                activity.allTab.setTextColor(activity.getResources().getColor(
                        R.color.black));
                activity.voipCallTab.setTextColor(activity.getResources()
                        .getColor(R.color.white));
                activity.accessNumberTab.setTextColor(activity.getResources()
                        .getColor(R.color.black));
            }
            break;
            case 2: {
                activity.allTab
                        .setBackgroundResource(R.drawable.viewpager_tab_background_left);
                activity.voipCallTab
                        .setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                activity.accessNumberTab
                        .setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
                activity.allTab.setTextColor(activity.getResources().getColor(
                        R.color.black));
                activity.voipCallTab.setTextColor(activity.getResources()
                        .getColor(R.color.black));
                activity.accessNumberTab.setTextColor(activity.getResources()
                        .getColor(R.color.white));
            }
            break;
            default:
                break;
        }

    }
}
