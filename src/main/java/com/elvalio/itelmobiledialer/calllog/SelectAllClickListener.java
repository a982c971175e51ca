/*
 * The select-all box handler: it rebuilds selectedIds from the fragment's cursor, then redraws the
 * rows.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;

/**
 * The all-logs page's select-all box: ticking selects every loaded row, unticking clears the
 * selection.
 */
final class SelectAllClickListener implements View.OnClickListener {
    final CallLogFragment fragment;

    SelectAllClickListener(CallLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Cursor cursor = fragment.cursor;
        // Cleared first, so an untick leaves nothing selected and a tick leaves no stale ids.
        fragment.selectedIds.clear();
        if (((CheckBox) view).isChecked()) {
            // Walks every loaded row and leaves the cursor after the last one.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                fragment.selectedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
            }
        }
        // Rebinding lets each row's box show the new selection.
        fragment.adapter.notifyDataSetChanged();
    }
}
