/*
 * A long-press listener that asks the adapter's fragment to toggle selection mode.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

/**
 * A long press on an all-logs row toggles selection mode.
 */
final class ItemLongClickListener implements View.OnLongClickListener {
    final CallLogFragment.CallLogAdapter adapter;

    ItemLongClickListener(CallLogFragment.CallLogAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final boolean onLongClick(View view) {
        adapter.fragment.toggleSelectionMode();
        // Returning true consumes the press, so no click follows it.
        return true;
    }
}
