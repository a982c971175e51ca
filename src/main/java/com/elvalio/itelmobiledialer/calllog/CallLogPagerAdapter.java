/*
 * A pager adapter over a list the caller supplies: position n returns the nth fragment, and the
 * count is the list size.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The call-log pages, in list order.
 */
final class CallLogPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments;

    CallLogPagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
        super(fragmentManager);
        // The list is held as given, so getItem and getCount see the caller's list at the time of
        // each call.
        this.fragments = fragments;
    }

    @Override
    public final Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public final int getCount() {
        return fragments.size();
    }
}
