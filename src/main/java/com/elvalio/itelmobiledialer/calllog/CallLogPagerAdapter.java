package com.elvalio.itelmobiledialer.calllog;

import android.support.v4.app.Fragment;
import android.support.v4.app.aa;
import android.support.v4.app.q;

import java.util.ArrayList;

/**
 * The call-log pages, in list order.
 */
final class CallLogPagerAdapter extends aa {
    private final ArrayList<Fragment> fragments;

    CallLogPagerAdapter(q fragmentManager, ArrayList<Fragment> fragments) {
        super(fragmentManager);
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
