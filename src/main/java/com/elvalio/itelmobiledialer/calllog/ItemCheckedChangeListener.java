/*
 * Updates the fragment's selectedIds from a row's checkbox, reading the row id from the holder
 * tagged on the box.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.widget.CompoundButton;

/**
 * Keeps the all-logs page's selection in step with a row's box; the box's tag is its row holder.
 * Unticking a row also unticks select-all, so the delete button takes only the rows still ticked.
 */
final class ItemCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final CallLogFragment.CallLogAdapter adapter;

    ItemCheckedChangeListener(CallLogFragment.CallLogAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onCheckedChanged(CompoundButton box, boolean isChecked) {
        Long id = ((CallLogFragment.CallLogViewHolder) box.getTag()).callId;
        // Removing first means a tick leaves the id in once and an untick leaves it out, whatever
        // the earlier state was.
        adapter.fragment.selectedIds.remove(id);
        if (isChecked) {
            adapter.fragment.selectedIds.add(id);
        } else {
            // The select-all box no longer matches once any row is unticked.
            adapter.fragment.selectAllBox.setChecked(false);
        }
    }
}
