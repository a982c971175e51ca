/*
 * Records the latest scroll state for the adapter to read through getScrollState, and refreshes
 * the adapter when a fling ends so rows bound during it are bound again.
 */
package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/** Keeps a list's scroll state; rows bound during a fling skip photos, so they are rebound after it. */
public class EndlessScrollListener implements AbsListView.OnScrollListener {

	private final BaseAdapter adapter;
	private int scrollState = SCROLL_STATE_IDLE;

	public EndlessScrollListener(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	public int getScrollState() {
		return scrollState;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		// Compared before overwriting; a fling turning into touch scrolling also counts as leaving
		// it.
		boolean leftFling = scrollState == SCROLL_STATE_FLING && state != SCROLL_STATE_FLING;
		scrollState = state;
		if (leftFling)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
