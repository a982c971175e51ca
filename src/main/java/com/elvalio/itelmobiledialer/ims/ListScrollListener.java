/*
 * Pauses the activity's imageLoader while the list is flinging and resumes it on idle or touch
 * scrolling, while onScroll does nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.AbsListView;

// Thumbnails wait while the chat flings
final class ListScrollListener implements AbsListView.OnScrollListener {
	private final SendMessageActivity activity;

	ListScrollListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		activity.imageLoader.setPauseWork(state == SCROLL_STATE_FLING);
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
	}
}
