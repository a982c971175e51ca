/*
 * Sets pause work on the fragment's imageLoader exactly when the scroll state is fling, so idle or
 * touch scrolling resumes it, and onScroll does nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.AbsListView;

// Pictures wait while the members list flings
final class MembersScrollListener implements AbsListView.OnScrollListener {
	private final GroupMembersFragment fragment;

	MembersScrollListener(GroupMembersFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		fragment.imageLoader.setPauseWork(state == SCROLL_STATE_FLING);
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
	}
}
