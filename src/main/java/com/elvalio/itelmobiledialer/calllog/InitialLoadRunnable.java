/*
 * When run, starts loader 0 with the fragment as its callbacks; initLoader reuses a loader 0 that
 * already exists instead of restarting it.
 */
package com.elvalio.itelmobiledialer.calllog;

/**
 * Starts the all-logs page's loader.
 */
final class InitialLoadRunnable implements Runnable {
    final CallLogFragment fragment;

    InitialLoadRunnable(CallLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.getLoaderManager().initLoader(0, null, fragment);
    }
}
