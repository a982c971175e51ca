/*
 * One cursor loader shared by three call-log pages. Each constructor fixes the page and its call
 * types. loadInBackground reads that page's counter to size the query. deliverResult writes the
 * cursor and its count into the page's fields before the framework passes it on. The registered
 * observer turns any change notification on the cursor into a fresh load.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;

/**
 * Loads the newest pages of one call-log page's rows (all types, VOIP types 0-2, or call-through
 * type 3), hands the cursor and its row count to that page before delivering it, and loads again
 * whenever the call logs change.
 */
final class CallLogLoader extends CursorLoader {
    /**
     * Always a CallLogFragment, CallLogFragment2 or CallLogListFragment; the casts in both methods
     * rely on this.
     */
    private final Object page;
    /**
     * An empty array means no type filter.
     */
    private final int[] types;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    CallLogLoader(CallLogFragment fragment, Context context) {
        this(context, fragment);
    }

    CallLogLoader(CallLogFragment2 fragment, Context context) {
        this(context, fragment, 0, 1, 2);
    }

    CallLogLoader(CallLogListFragment fragment, Context context) {
        this(context, fragment, 3);
    }

    private CallLogLoader(Context context, Object page, int... types) {
        super(context);
        this.page = page;
        this.types = types;
    }

    @Override
    public Cursor loadInBackground() {
        // The counter is the number of 50-row pages to load; e.g. 2 gives LIMIT 100.
        int pages = page instanceof CallLogFragment ? ((CallLogFragment) page).loadCount
                : page instanceof CallLogFragment2 ? ((CallLogFragment2) page).pageNumber
                : ((CallLogListFragment) page).loaderGeneration;
        Cursor cursor = CallLogDatabase.getInstance(getContext()).getCallLogs(pages, types);
        // Calling getCount fills the cursor window here, on the background thread, instead of on
        // first use in the UI.
        cursor.getCount();
        // A change notified on the cursor's Uri calls onChange on this observer, which forces a
        // reload.
        cursor.registerContentObserver(observer);
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A null cursor or a reset loader leaves the page's fields untouched.
        if (cursor != null && !isReset()) {
            if (page instanceof CallLogFragment) {
                ((CallLogFragment) page).cursor = cursor;
                ((CallLogFragment) page).itemCount = cursor.getCount();
            } else if (page instanceof CallLogFragment2) {
                ((CallLogFragment2) page).cursor = cursor;
                ((CallLogFragment2) page).currentCount = cursor.getCount();
            } else {
                ((CallLogListFragment) page).cursor = cursor;
                ((CallLogListFragment) page).cursorCount = cursor.getCount();
            }
        }
        // Always called, so the LoaderManager still gets every result.
        super.deliverResult(cursor);
    }
}
