/*
 * Static foreground flag and last-resume time set by lifecycle calls; refresh and notifyResumed
 * equal activityResumed, and activityLeft equals activityPaused.
 */
package com.elvalio.itelmobiledialer.util;

/** Whether one of the app's screens is in front, as the screens report it. */
public final class AppSession {

	public static volatile boolean inForeground;
	public static volatile long lastResumed;

	private AppSession() {
	}

	public static void activityResumed() {
		inForeground = true;
		lastResumed = System.currentTimeMillis();
	}

	public static void refresh() {
		activityResumed();
	}

	public static void notifyResumed() {
		activityResumed();
	}

	public static void activityPaused() {
		inForeground = false;
	}

	public static void activityLeft() {
		activityPaused();
	}
}
