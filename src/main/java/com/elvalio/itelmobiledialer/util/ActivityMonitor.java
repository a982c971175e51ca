/*
 * One shared instance that forwards resume notices to AppSession's static state; the context
 * argument is not used.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/** Instance form of AppSession's lifecycle notices. */
public final class ActivityMonitor {

	private static final ActivityMonitor instance = new ActivityMonitor();

	public static ActivityMonitor getInstance(Context context) {
		return instance;
	}

	public void onActivityResumed() {
		AppSession.activityResumed();
	}
}
