/*
 * Clears both selection lists, then, if the select-all box is checked, walks every row of the
 * fragment's cursor adding its groupid, or its number when groupid is null, and finally asks the
 * adapter to redraw.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.view.View;

// Select all in the history: ticks every loaded conversation, or none
final class SelectAllClickListener implements View.OnClickListener {
	private final ImsHistoryFragment fragment;

	SelectAllClickListener(ImsHistoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment.selectedNumbers.clear();
		fragment.selectedGroups.clear();
		Cursor cursor = fragment.cursor;
		// With the box unchecked the loop never runs, leaving both lists empty, which is how
		// unticking clears everything.
		for (int i = 0; fragment.selectAllCheckBox.isChecked() && cursor.moveToPosition(i); i++) {
			String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
			if (groupId != null)
				fragment.selectedGroups.add(groupId);
			else
				fragment.selectedNumbers.add(cursor.getString(cursor.getColumnIndex("number")));
		}
		fragment.adapter.notifyDataSetChanged();
	}
}
