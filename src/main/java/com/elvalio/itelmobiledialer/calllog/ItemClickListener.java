/*
 * A click listener bound to one row's number; a tap hands that number to the fragment's
 * passNumberToRoot.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

/**
 * A tap on an all-logs row calls its number.
 */
final class ItemClickListener implements View.OnClickListener {
    final CallLogFragment.CallLogAdapter adapter;
    final String number;

    ItemClickListener(CallLogFragment.CallLogAdapter adapter, String number,
                      CallLogFragment.CallLogViewHolder holder) {
        this.adapter = adapter;
        // The number is fixed when the listener is built, so a row bound to another number needs a
        // new listener.
        this.number = number;
    }

    @Override
    public final void onClick(View view) {
        adapter.fragment.passNumberToRoot(number);
    }
}
