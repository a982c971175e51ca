/*
 * A Runnable that sets the info view's text to the status fixed at construction; since it touches
 * a view, it must run on the UI thread.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.TextView;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

// The header's account and balance line
final class StatusUpdater implements Runnable {
	private final SendMessageActivity activity;
	private final String status;

	StatusUpdater(SendMessageActivity activity, String status) {
		this.activity = activity;
		this.status = status;
	}

	@Override
	public void run() {
		((TextView) activity.findViewById(R.id.info)).setText(status);
	}
}
